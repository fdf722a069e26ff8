// Stand-in for ShareSDK (cn.sharesdk.framework): no share servers are reachable, so every
// platform shares through Android's ACTION_SEND chooser (see Platform).
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    private static Context context;

    public static synchronized void initSDK(Context context) {
        Context app = context.getApplicationContext();
        ShareSDK.context = app != null ? app : context;
    }

    public static synchronized Platform getPlatform(String name) {
        if (context == null) throw new IllegalStateException("ShareSDK.initSDK has not been called");
        return new Platform(context, name);
    }
}
