// Stand-in for ShareSDK's one-key share (cn.sharesdk.onekeyshare): show() lists the platforms and
// the custom entry in a dialog. Picking a platform fills its ShareParams, lets the customize
// callback change them and shares through Platform.share (Android's ACTION_SEND chooser); picking
// the custom entry runs its click listener.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class OnekeyShare {
    private static final String[] PLATFORMS = {Wechat.NAME, WechatMoments.NAME, QQ.NAME, QZone.NAME};

    private String title;
    private String titleUrl;
    private String text;
    private String imageUrl;
    private String url;
    private String site;
    private String siteUrl;
    private String customLabel;
    private View.OnClickListener customListener;
    private ShareContentCustomizeCallback customizeCallback;

    /** Nothing here signs in to a platform, so there is no single sign-on to turn off. */
    public void disableSSOWhenAuthorize() {
    }

    /** The entry is listed by its label; the logos have no place in the plain list. */
    public void setCustomerLogo(Bitmap enableLogo, Bitmap disableLogo, String label, View.OnClickListener listener) {
        customLabel = label;
        customListener = listener;
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        customizeCallback = callback;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** Comments go to platforms that post them, which this stand-in does not reach. */
    public void setComment(String comment) {
    }

    /** The site's name titles the share dialog. */
    public void setSite(String site) {
        this.site = site;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public void show(Context context) {
        final int platforms = PLATFORMS.length;
        String[] items = new String[customLabel != null ? platforms + 1 : platforms];
        System.arraycopy(PLATFORMS, 0, items, 0, platforms);
        if (customLabel != null) items[platforms] = customLabel;
        new AlertDialog.Builder(context).setTitle(site).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which < platforms)
                    share(ShareSDK.getPlatform(PLATFORMS[which]));
                else if (customListener != null)
                    customListener.onClick(((AlertDialog) dialog).getListView());
            }
        }).show();
    }

    private void share(Platform platform) {
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(title);
        params.setText(text);
        params.setUrl(url);
        params.setTitleUrl(titleUrl);
        params.setSiteUrl(siteUrl);
        params.setImageUrl(imageUrl);
        if (customizeCallback != null) customizeCallback.onShare(platform, params);
        platform.share(params);
    }
}
