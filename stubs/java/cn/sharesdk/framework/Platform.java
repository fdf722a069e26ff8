// Stand-in for ShareSDK (cn.sharesdk.framework): a named share target. share() hands the title,
// text and link to Android's ACTION_SEND chooser and tells the listener the share is done once
// the chooser has started (onError when nothing can take it).
package cn.sharesdk.framework;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.HashMap;

public class Platform {
    private static final int ACTION_SHARE = 9;

    public static class ShareParams {
        private String title;
        private String text;
        private String url;
        private String titleUrl;
        private String siteUrl;
        private String imageUrl;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public void setSiteUrl(String siteUrl) {
            this.siteUrl = siteUrl;
        }

        /** Kept with the params; a plain-text send has no room for a remote picture. */
        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        private String link() {
            if (!TextUtils.isEmpty(url)) return url;
            if (!TextUtils.isEmpty(titleUrl)) return titleUrl;
            return siteUrl;
        }
    }

    private final Context context;
    private final String name;
    private PlatformActionListener listener;

    Platform(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void share(ShareParams params) {
        String text = params.text == null ? "" : params.text;
        String link = params.link();
        if (!TextUtils.isEmpty(link) && !text.contains(link)) text = text.length() == 0 ? link : text + " " + link;

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (params.title != null) send.putExtra(Intent.EXTRA_SUBJECT, params.title);
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(send, params.title);
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            if (listener != null) listener.onError(this, ACTION_SHARE, e);
            return;
        }
        // onCancel is never called here, even when the user backs out of the chooser, whereas
        // ShareSDK reports a cancelled share through onCancel; the result map passed to onComplete
        // is always empty.
        if (listener != null) listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
    }
}
