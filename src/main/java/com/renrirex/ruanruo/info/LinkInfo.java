/*
 * Serializable holder for a linked page's full URL, title and accompanying pictures.
 */
package com.renrirex.ruanruo.info;

import java.io.Serializable;

public class LinkInfo implements Serializable{
	public String url;   //全路径域名
	public String title; //页面标题
	public String pics; //页面配图
}
