/*
 * String helpers: checking that a string is made only of digits, and pulling the first web address
 * out of a piece of text as a Uri with a lower-case scheme.
 */
package com.renrirex.ruanruo.utils;

import android.net.Uri;
import android.util.Patterns;

import java.util.regex.Matcher;

public class AllMatchesUtils {
    public static String[] urlSchemes = new String[]{
            "http://",
            "https://",
            "rtsp://"
    };

    /**
     * 判断字符串是否只包含数字
     *
     * @param str
     * @return
     */
    public static boolean checkisMath(String str) {
        //验证规则
        String str1 = "[0-9]*";
        // matches needs the whole string to fit, and [0-9]* also accepts no characters, so ""
        // gives true and "12a" gives false.
        return str.matches(str1);
    }

    public static Uri parseUri(String uri) {
        try {
            Matcher m = Patterns.WEB_URL.matcher(uri);
            if (m.find()) {
                String url = m.group(0);
                boolean schemes = false;
                for (int i = 0; i < urlSchemes.length; i++) {
                    // Compares the prefix ignoring case; when it matches only that way, the prefix
                    // is swapped for the lower-case form.
                    if (!url.regionMatches(true, 0, urlSchemes[i], 0, urlSchemes[i].length())) {
                        continue;
                    } else {
                        schemes = true;
                        if (url.regionMatches(false, 0, urlSchemes[i], 0, urlSchemes[i].length())) {
                            break;
                        } else {
                            url = urlSchemes[i] + url.substring(urlSchemes[i].length());
                            break;
                        }
                    }
                }
                if (!schemes) {
                    url = urlSchemes[0] + url;
                }
                return Uri.parse(url);
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
