// Stand-in for ShareSDK (cn.sharesdk.tencent.qzone): the name of this share target.
package cn.sharesdk.tencent.qzone;

public class QZone {
    public static final String NAME = "QZone";
}
