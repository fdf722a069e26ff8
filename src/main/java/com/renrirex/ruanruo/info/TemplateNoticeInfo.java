/*
 * Plain holder for a template notice's link, picture, text and URL strings.
 */
package com.renrirex.ruanruo.info;

public class TemplateNoticeInfo {
    public String link;
    public String pic;
    public String text;
    public String url;
}
