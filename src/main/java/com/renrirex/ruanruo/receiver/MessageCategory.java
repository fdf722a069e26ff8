/*
 * Integer category codes for incoming messages, grouped into numeric bands: private letters,
 * question and answer events, activities, shows and group chats. They are plain int constants
 * rather than an enum, so an unlisted number is not rejected by the type.
 */
package com.renrirex.ruanruo.receiver;

public class MessageCategory {
	
    public static final int LETTER_TEXT = 1;
    public static final int LETTER_PICTURE = 2;
    public static final int LETTER_MAP = 3;
    public static final int LETTER_LINK = 4;
    public static final int LETTER_SHOW = 5;
    /**
     * Letter kinds run from 1 to 5, then jump to 10 for template letters.
     */
    public static final int LETTER_TEMPLATE = 10;
    
    /**
     * Question and answer events use 11 to 17, with 15 unassigned.
     */
    public static final int QUESTION = 11;
    public static final int ANSWER = 12;
	public static final int AGREE_ANSWER = 13;
	public static final int EVALUATE = 14;    
    public static final int COMMENT = 16;
	public static final int AGREE_EVALUATE = 17;
    
    public static final int ACTIVITY_EVALUATE = 30; //活动评论消息
    public static final int ACTIVITY_INVITE = 31; //活动邀请
    public static final int ACTIVITY_ROAR = 32; //活动通知
    public static final int ACTIVITY_FOLLOW = 33;
    public static final int ACTIVITY_RECOMMEND = 34;
    public static final int ACTIVITY_JOIN = 35; //活动参与

	public static final int SHOW_AGREE = 40; //say赞
	public static final int SHOW_EVALUATE = 41; //TALK评论

    /**
     * Integer.MAX_VALUE lies far above every other code here, so it cannot equal any of them.
     */
    public static final int AGREES = Integer.MAX_VALUE;
    
    /**
     * Declared apart from its band, but 37 sits with the activity codes 30 to 35; 36 is
     * unassigned.
     */
    public static final int ACTIVITY_DELETE = 37; //活动.比赛取消状态变更

    //圈圈
    public static final int GROUP_TEMPLATE = 49;
    /**
     * Group codes 50 to 53 follow the same text, picture, map and link order as letter codes 1 to
     * 4, shifted by 49, with the group template at 49.
     */
    public static final int GROUP_TEXT = 50;
    public static final int GROUP_PICTURE = 51;
    public static final int GROUP_MAP = 52;
    public static final int GROUP_LINK = 53;
}
