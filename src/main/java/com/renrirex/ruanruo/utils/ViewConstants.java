/*
 * Holds int codes that tell view kinds and request purposes apart; the values from 0 to 9 run in
 * order, while the three from 10001 to 10003 form a separate group.
 */
package com.renrirex.ruanruo.utils;

public final class ViewConstants {

    public static final int PHONE_CONTACTS = 0;//联系人
    public static final int DELETE_MEMBER = 1;//删除活动参加者
    public static final int ALTER_EVENT = 2;//修改活动内容
    public static final int ADD_EVENT_IMG = 3;//添加活动图片
    public static final int ALL_EVENT_COMMENT = 4;//用于全局活动评论
    public static final int ALL_EVENT_IMAGE = 5;//用于全局活动图片
    public static final int ADD_MEMBER_VIEW = 6;//视图添加活动参加者
    public static final int APPROVE = 7;//赞
    public static final int AUTHENTICATION = 8;//认证
    public static final int ATTENTION = 9;//关注
    public static final int FORHEAD = 10001;//头像
    public static final int FORLOC = 10002;//位置
    public static final int FORIMAGE = 10003;

}
