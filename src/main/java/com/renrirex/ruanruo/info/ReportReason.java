/*
 * Integer codes used in reports: the reason constants say why something is reported, and the TYPE
 * constants say what kind of item is reported.
 */
package com.renrirex.ruanruo.info;

public class ReportReason {

	//user
	public static final int ADVERTISEMENT = 1; //广告
	public static final int ATTACK = 2; //攻击朋友
	public static final int FALSE_INFORMATION = 3; //虚假信息
	public static final int HARASS = 4; //骚扰我
	public static final int SENSITIVE_INFO = 5; //我的敏感信息
	public static final int PRETEND_ME = 6; //冒充我
	public static final int PORNOGRAPHIC = 7; //色情图片
	public static final int PRIVACY = 8; //侵犯版权
	/**
	 * OTHER is 100, outside the 1 to 8 run of specific reasons.
	 */
	public static final int OTHER = 100; //其他
	
	
	/**
	 * These type codes reuse the numbers 1 to 3 from the reasons and skip 4, so a value has
	 * meaning only together with the set it came from.
	 */
	public static final int TYPE_USER = 1;
	public static final int TYPE_QUESTION = 2;
	public static final int TYPE_ANSWER = 3;
	public static final int TYPE_PICTURE = 5;
}
