// Stand-in for the Umeng analytics SDK (com.umeng.analytics). Nothing is sent, so there is
// nothing to encrypt; the call is accepted and records nothing.
package com.umeng.analytics;

public class AnalyticsConfig {

    public static void enableEncrypt(boolean enable) {
    }
}
