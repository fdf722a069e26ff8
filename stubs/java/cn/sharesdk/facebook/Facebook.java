// Stand-in for ShareSDK (cn.sharesdk.facebook): the app uses only its share params.
package cn.sharesdk.facebook;

import cn.sharesdk.framework.Platform;

public class Facebook {

    public static class ShareParams extends Platform.ShareParams {
        private int shareType;

        /** Kept with the params; every share here is sent as plain text. */
        public void setShareType(int shareType) {
            this.shareType = shareType;
        }
    }
}
