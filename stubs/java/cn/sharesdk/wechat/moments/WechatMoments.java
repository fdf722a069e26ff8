// Stand-in for ShareSDK (cn.sharesdk.wechat.moments): the name of this share target.
package cn.sharesdk.wechat.moments;

public class WechatMoments {
    public static final String NAME = "WechatMoments";
}
