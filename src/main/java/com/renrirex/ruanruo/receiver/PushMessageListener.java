/*
 * Routes each incoming push message by its numeric category into one of five handlers, which store
 * it as a Notice or Letter through MessageDBHelper and broadcast it as JSON so open screens can
 * refresh. When the app is not in the foreground and the alert flag is on, a handler builds an
 * Intent for HomeTabActivity and calls sendNotification, which posts the system notification after
 * a portrait load on ThreadPoolUtils. The alert flag comes from bits of the current user's setting
 * or is forced on, and it also decides whether the shared static ringtone sounds. playIfIdle and
 * stopIfIdle share the class lock, so concurrent receive calls start at most one playback and one
 * watcher thread.
 */
package com.renrirex.ruanruo.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.renrirex.ruanruo.activity.main.HomeTabActivity;
import com.renrirex.ruanruo.activity.message.ChatActivity;
import com.renrirex.ruanruo.activity.message.GroupChatActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.db.MessageDBHelper;
import com.renrirex.ruanruo.info.Letter;
import com.renrirex.ruanruo.info.LinkInfo;
import com.renrirex.ruanruo.info.Notice;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.info.PushMessage;
import com.renrirex.ruanruo.info.TemplateNoticeInfo;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.webservice.ThreadPoolUtils;
import com.dravivan.renrirex.R;

import org.json.JSONException;

public class PushMessageListener {
    /**
     * The ringtone is built once, when the class is first used, from whatever
     * RenrirexContext.appContext holds at that moment, and every later message reuses that one
     * instance.
     */
    private static Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    private static Ringtone ringtone = RingtoneManager.getRingtone(RenrirexContext.appContext, notification);
    private static String TAG = "renrirex-mqtt";
    
    //消息推送接收监听入口
    public static void receive(PushMessage pm) {

        try {
            boolean alert = false;
            // Setting bits gate some categories: 1 for 11, 2 for 12, 4 for private letters, 8 for
            // 14 and 0x10 for 13 and 17. For example, a setting of 0x14 lets 13, 17 and letters
            // alert, while 11 and 12 stay silent. Categories with no case store nothing and leave
            // alert false.
            switch (pm.category) {
                case 11:
                    //邀请看TA通知
                	alert = (RenrirexContext.getPersonInfo().getSetting() & 1) > 0;
                    receiveMessage(pm, alert);
                    break;
                case 13:
                    //新粉丝通知
                	alert = (RenrirexContext.getPersonInfo().getSetting() & 0x10) > 0;
                    receiveMessage(pm, alert);
                    break;
                case 12:
                    //评论了你的晒晒通知
                	alert = (RenrirexContext.getPersonInfo().getSetting() & 2) > 0;
                    receiveMessage(pm, alert);
                    break;
                case 33:
                    //喜欢的活动有更新
                	alert = true;
                    receiveMessage(pm, alert);
                    break;
                case 31:
                    //活动邀请
                	alert = true;
                    receiveMessage(pm, alert);
                    break;
                case 32:
                    //附近有人招呼
                	alert = true;
                    receiveMessage(pm, alert);
                    break;
                case 30:
                    //评价了你发起的活动
                	alert = true;
                    receiveMessage(pm, alert);
                    break;
                case 17:
                    //有新小伙伴加入
                	alert = (RenrirexContext.getPersonInfo().getSetting() & 0x10) > 0;
                    receiveMessage(pm, alert);
                    break;
                case 16:
                    //系统告警消息
                	alert = true;
                    receiveMessage(pm, alert);
                    break;
                case 14:
                    //评了你
                	alert = (RenrirexContext.getPersonInfo().getSetting() & 8) > 0;
                    receiveMessage(pm, alert);
                    break;
                case 35:
                	//加入群组
                	alert = true;
                	receiveGroupJoin(pm,alert);
                	break;
                case 37:
                	//踢出群组
                	receiveGroupDelete(pm);
                	break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 10:
                    //私信
                	alert = (RenrirexContext.getPersonInfo().getSetting() & 4) > 0;
                    receiveLetter(pm, alert);
                    break;
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                	//群私信
                	alert = true;
                    receiveGroupLetter(pm, alert);
                    break;
            }

            // playIfIdle returns true only for the call that actually started playback, so a burst
            // of messages gets one watcher thread. The watcher polls every 100 ms and ignores
            // interrupts, so it keeps looping until playback ends, then calls stopIfIdle.
            if (alert && playIfIdle()) {

                new Thread() {
                    public void run() {
                        while (ringtone.isPlaying()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {

                            }
                        }
                        stopIfIdle();
                    }
                }.start();
            }
        } catch (Exception e) {
            // Every failure, including a JSON parse error inside a handler, ends here and is only
            // logged. Whatever the handler already stored or broadcast stays done, and the
            // ringtone is skipped because the exception jumps past the alert check.
            Log.e(TAG, "process mqtt message error!", e);
        }
    }

    /**
     * Checking and starting under the class lock keeps two receive calls from both seeing an idle
     * ringtone and both starting a watcher.
     */
    private static synchronized boolean playIfIdle() {
        if (ringtone.isPlaying()) {
            return false;
        }
        ringtone.play();
        return true;
    }

    /**
     * stop is called only after playback has ended, and the shared lock keeps a new play from
     * starting between the check and the stop.
     */
    private static synchronized void stopIfIdle() {
        if (!ringtone.isPlaying()) {
            ringtone.stop();
        }
    }

  //解析消息内容，根据消息内容的category字段，按照不同的内容频道显示
    private static void receiveMessage(PushMessage pm, boolean alert ) throws JSONException {
        // Every notice is saved as unread and owned by the current user's id, with its fields
        // copied straight from the payload.
        Notice notice = new Notice();
        notice.setId(pm.id);
        notice.setCategory(pm.category);
        notice.setTime(pm.time);
        notice.setAccount(RenrirexContext.getPersonInfo().getUserId());
        notice.setUnread(1);

        notice.setContent(pm.payload.b);
        notice.setUid(pm.payload.u);
        notice.setName(pm.payload.n);
        notice.setGender(pm.payload.g);
        notice.setPortrait(pm.payload.p);
        notice.setLngLat(pm.payload.l);
        notice.setExtra(pm.payload.e);
        // The notice is stored first and then broadcast on the notice-received action, whether or
        // not any notification follows.
        MessageDBHelper.getInstance().insertNotice(notice);

        Intent messageIntent = new Intent(
        		RenrirexContext.appContext.getResources().getString(R.string.broadcast_notice_received));
        messageIntent.putExtra("notice", RenrirexContext.gson.toJson(notice));
        RenrirexContext.appContext.sendBroadcast(messageIntent);

        //如果当前应用不是前台应用，则在通知栏进行提示
        if(!CommonUtils.isRunningForeground(RenrirexContext.appContext) && alert) {
        	//需要传递的信息
        	Intent target = new Intent();
        	// messagecategory becomes the notification id and the PendingIntent request code, so a
        	// newer notice of the same category replaces the older one on screen.
        	String alertContent = pm.alert;
        	String category="";
        	int messagecategory=0;
        	// Each category that reaches receiveMessage has a case here, so messagecategory always
        	// equals the notice category. The category text is used only as a prefix when pm.alert
        	// is empty.
        	switch (notice.getCategory()) {
            case 17:
            	category="";
            	messagecategory=17;
            	target.putExtra("messagecategory", 17);
                break;
            case 11:
            	category="邀请看TA的晒晒：";
            	messagecategory=11;
            	target.putExtra("messagecategory", 11);
            	break;
            case 13:
            	category="";
            	messagecategory=13;
            	target.putExtra("messagecategory", 13);
                break;
            case 12:
            	category="评论了你的晒晒";
            	messagecategory=12;
            	target.putExtra("messagecategory", 12);
            	break;
            case 33:
            	category="你喜欢的活动更新了";
            	messagecategory=33;
            	target.putExtra("messagecategory", 33);
            	break;
            case 16:
            	category="";
            	messagecategory=16;
            	target.putExtra("messagecategory", 16);
            	break;
            case 31:
            	category="邀请你加入活动";
            	messagecategory=31;
            	target.putExtra("messagecategory", 31);
            	break;
            case 32:
            	category="附近有小伙伴召唤哦";
            	messagecategory=32;
            	target.putExtra("messagecategory", 32);
            	break;
            case 30:
            	category="评价了你的活动";
            	messagecategory=30;
            	target.putExtra("messagecategory", 30);
            	break;
            case 14:
            	category="评价了你：";
            	messagecategory=14;
            	target.putExtra("messagecategory", 14);
            	break;
				default:
					break;
            }
        	if(TextUtils.isEmpty(alertContent)) {
        		// The prefix is joined to the content with no separator: category 12 with content
        		// "ok" gives "评论了你的晒晒ok". Categories 13, 16 and 17 have an empty prefix, so they
        		// show the content alone.
        		alertContent = category+notice.getContent();
        	}
        	target.putExtra("content", alertContent);
            target.putExtra("notice", RenrirexContext.gson.toJson(notice));
            target.putExtra("noticeid",notice.getId());
            target.putExtra("uid", notice.getUid());
            target.putExtra("extra", notice.getExtra());
            // NEW_TASK lets the activity start from the application context through the
            // PendingIntent. CLEAR_TOP reuses an existing HomeTabActivity and removes activities
            // above it, which then gets the extras and fragmentId 2.
            target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
            target.setClass(RenrirexContext.appContext
            		, HomeTabActivity.class);
            target.putExtra("fragmentId",2);
        	//发送通知
            sendNotification(messagecategory, RenrirexContext.appContext, notice.getPortrait(), notice.getName(), alertContent, target);
        }
	}
    
    //解析消息内容，根据消息内容的category字段，按照不同的内容频道显示
    private static void receiveLetter(PushMessage pm, boolean alert) {
        Letter letter = new Letter();
        letter.setAccount(RenrirexContext.getPersonInfo().getUserId());

        letter.setUid(pm.payload.u);
        letter.setName(pm.payload.n);
        letter.setGender(pm.payload.g);
        letter.setPortrait(pm.payload.p);
        letter.setGroupExtra(pm.payload.e);
        letter.setUnread(1);
        // A letter from the user whose chat is open right now is saved as already read.
        if (ChatActivity.chatingTo == letter.getUid()) {
            letter.setUnread(0);
        }

        letter.setId(pm.id);
        letter.setDirection(2);
        letter.setCategory(pm.category);
        letter.setContent(pm.payload.b);
        letter.setTime(pm.time);
        letter.setLngLat(pm.payload.l);
        letter.setGroupExtra(pm.payload.e);

        // The letter is stored and broadcast before the foreground check, so listeners get it even
        // when no notification is posted.
        MessageDBHelper.getInstance().insertLetter(letter);

        Intent letterIntent = new Intent(
        		RenrirexContext.appContext.getResources().getString(R.string.broadcast_letter_received));
        letterIntent.putExtra("letter", RenrirexContext.gson.toJson(letter));
        RenrirexContext.appContext.sendBroadcast(letterIntent);
        
        //如果当前应用不是前台应用，则在通知栏进行提示
        if(!CommonUtils.isRunningForeground(RenrirexContext.appContext) && alert) {
        	Intent target = new Intent();
        	target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	target.setClass(RenrirexContext.appContext
        			, HomeTabActivity.class);
            target.putExtra("fragmentId",2);
        	
        	String alertContent = pm.alert;
        	// The fallback text depends on the letter category: 2 and 5 use fixed tags, while 10,
        	// 3 and 4 parse the content as JSON for its text, name or title. Anything else, such
        	// as 1, shows the raw content. A parse failure throws out to receive, so the letter
        	// stays stored but no notification is posted.
        	if(TextUtils.isEmpty(alertContent)) {
        		if(letter.getCategory() == 2) {
		            alertContent = "[图片]";
		        } else if(letter.getCategory() == 5) {
		        	alertContent = "[晒晒]";
		        } else if(letter.getCategory() == 10) {
		        	TemplateNoticeInfo template = RenrirexContext.gson.fromJson(letter.getContent(), TemplateNoticeInfo.class);
		        	alertContent = template.text;
		    	} else if(letter.getCategory() == 3) {
		    		PoiInfo poi = RenrirexContext.gson.fromJson(letter.getContent(), PoiInfo.class);
		    		alertContent = poi.name;
		    	} else if(letter.getCategory() == 4) {
		    		LinkInfo link = RenrirexContext.gson.fromJson(letter.getContent(), LinkInfo.class);
		    		alertContent = link.title;
		    	} else {
		        	alertContent = letter.getContent();
				}
            }
        	//发送通知
        	target.putExtra("messagecategory", 10);
            target.putExtra("letter", RenrirexContext.gson.toJson(letter));
            sendNotification(10, RenrirexContext.appContext, letter.getPortrait(), letter.getName(), alertContent, target);
        }
	}
    /**
     * Gson fills aId from the payload's extra JSON, and that is the only field receiveGroupDelete
     * reads.
     */
    class GroupDeleteInfo{
    	public long aId;
    }
    
    private static void receiveGroupDelete(PushMessage pm) {
    	//群成员被踢的通知
    	Log.e("踢出通知",pm.toString()+"和H和H");
    	Intent letterIntent = new Intent(
        		RenrirexContext.appContext.getResources().getString(R.string.broadcast_letter_received));
    	// payload.e is read only for the removed group's aId. The group's session and letters are
    	// deleted, then that id is broadcast as a string on the letter-received action.
    	GroupDeleteInfo info = new Gson().fromJson(pm.payload.e,GroupDeleteInfo.class);
    	letterIntent.putExtra("groupdelete", info.aId+"");
    	MessageDBHelper.getInstance().deleteGroupLetterSession(RenrirexContext.getPersonInfo().getUserId(),info.aId);
    	RenrirexContext.appContext.sendBroadcast(letterIntent);
    }
    //加入群组
    private static void receiveGroupJoin(PushMessage pm, boolean alert) {
        Letter letter = new Letter();
        letter.setAccount(RenrirexContext.getPersonInfo().getUserId());

        letter.setUid(pm.payload.u);
        letter.setName(pm.payload.n);
        letter.setGender(pm.payload.g);
        letter.setPortrait(pm.payload.p);
        letter.setUnread(1);

        letter.setId(pm.id);
        letter.setDirection(110);
        letter.setCategory(pm.category);
        letter.setContent(pm.payload.b);
        letter.setTime(pm.time);
        letter.setLngLat(pm.payload.l);
        letter.setGroupExtra(pm.payload.e);

        PushMessage.GroupExtra g = RenrirexContext.gson.fromJson(pm.payload.e,PushMessage.GroupExtra.class);
        letter.setGroupid(g.gid);
        // If the group's chat screen is open, the join is saved as already read.
        if (GroupChatActivity.chatingTo == g.gid) {
            letter.setUnread(0);
        }

        // The parsed GroupExtra is passed along with the letter, so storage gets the group fields
        // as well as the letter row.
        MessageDBHelper.getInstance().insertGroupLetter(letter,g);

        Intent letterIntent = new Intent(
        		RenrirexContext.appContext.getResources().getString(R.string.broadcast_letter_received));
        letterIntent.putExtra("letter", RenrirexContext.gson.toJson(letter));
        RenrirexContext.appContext.sendBroadcast(letterIntent);
        //如果当前应用不是前台应用，则在通知栏进行提示
        if(!CommonUtils.isRunningForeground(RenrirexContext.appContext) && alert) {
        	Intent target = new Intent();
        	target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	target.setClass(RenrirexContext.appContext
        			, HomeTabActivity.class);
            target.putExtra("fragmentId",2);
        	
        	String alertContent = pm.alert;
        	// Only category 35 reaches this method from receive, so the content is never
        	// substituted and the notification shows pm.alert as given.
        	if(TextUtils.isEmpty(alertContent) && letter.getCategory() != 35) {
        		alertContent = letter.getContent();
            }
        	//发送通知
        	target.putExtra("messagecategory", 49);
            target.putExtra("letter", RenrirexContext.gson.toJson(letter));
            // The title and icon come from the group's gt and gp, not the sender's. Sharing id 49
            // with group letters means a join and a group message replace each other.
            sendNotification(49, RenrirexContext.appContext, g.gp, g.gt, alertContent, target);
        }
	}
    //群组私信
    private static void receiveGroupLetter(PushMessage pm, boolean alert) {
        Letter letter = new Letter();
        letter.setAccount(RenrirexContext.getPersonInfo().getUserId());

        letter.setUid(pm.payload.u);
        letter.setName(pm.payload.n);
        letter.setGender(pm.payload.g);
        letter.setPortrait(pm.payload.p);
        letter.setUnread(1);

        letter.setId(pm.id);
        letter.setDirection(2);
        letter.setCategory(pm.category);
        letter.setContent(pm.payload.b);
        letter.setTime(pm.time);
        letter.setLngLat(pm.payload.l);
        letter.setGroupExtra(pm.payload.e);

        // Same group parse as for a join, and a failure here likewise stops the message before it
        // is stored.
        PushMessage.GroupExtra g = RenrirexContext.gson.fromJson(pm.payload.e,PushMessage.GroupExtra.class);
        letter.setGroupid(g.gid);
        if (GroupChatActivity.chatingTo == g.gid) {
            letter.setUnread(0);
        }

        MessageDBHelper.getInstance().insertGroupLetter(letter,g);

        Intent letterIntent = new Intent(
        		RenrirexContext.appContext.getResources().getString(R.string.broadcast_letter_received));
        letterIntent.putExtra("letter", RenrirexContext.gson.toJson(letter));
        RenrirexContext.appContext.sendBroadcast(letterIntent);
        //如果当前应用不是前台应用，则在通知栏进行提示
        if(!CommonUtils.isRunningForeground(RenrirexContext.appContext) && alert) {
        	Intent target = new Intent();
        	target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	target.setClass(RenrirexContext.appContext
        			, HomeTabActivity.class);
            target.putExtra("fragmentId",2);
        	
        	String alertContent = pm.alert;
        	// Fallback per category: 51 uses a fixed tag, while 49, 52 and 53 parse the content as
        	// JSON for its text, name or title. Anything else, such as 50, shows the raw content.
        	// As with private letters, a parse failure leaves the letter stored but no
        	// notification posted.
        	if(TextUtils.isEmpty(alertContent)) {
        		if(letter.getCategory() == 51) {
		            alertContent = "[图片]";
		        } else if(letter.getCategory() == 49) {
		        	TemplateNoticeInfo template = RenrirexContext.gson.fromJson(letter.getContent(), TemplateNoticeInfo.class);
		        	alertContent = template.text;
		    	} else if(letter.getCategory() == 52) {
		    		PoiInfo poi = RenrirexContext.gson.fromJson(letter.getContent(), PoiInfo.class);
		    		alertContent = poi.name;
		    	} else if(letter.getCategory() == 53) {
		    		LinkInfo link = RenrirexContext.gson.fromJson(letter.getContent(), LinkInfo.class);
		    		alertContent = link.title;
		    	} else {
		        	alertContent = letter.getContent();
				}
            }
        	//发送通知
        	target.putExtra("messagecategory", 49);
            target.putExtra("letter", RenrirexContext.gson.toJson(letter));
            sendNotification(49, RenrirexContext.appContext, g.gp, g.gt, alertContent, target);
        }
	}
    /**
     * notifiId serves as both the notification id and the PendingIntent request code, so calls
     * with the same id replace each other. The notification is posted from the pool's one thread, in
     * the order of the calls, only after the portrait load finishes, so it appears after that delay.
     */
    public static void sendNotification(final int notifiId, final Context context, final String portrait,final String title, final String content, Intent target) {
        final NotificationManager manager = (NotificationManager) context
        		.getSystemService(Context.NOTIFICATION_SERVICE);
        // The builder is set up on the caller's thread, but the large icon is added later on the
        // pool thread, just before posting.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_logo_note);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        // The ticker text is the same for every category, including notices and group messages.
        builder.setTicker("点伴：新私信");
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setDefaults(Notification.DEFAULT_LIGHTS); // 设置默认灯光

        // FLAG_UPDATE_CURRENT swaps the extras into an existing PendingIntent with the same
        // request code, so a replaced notification opens with the newest extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                notifiId, target, PendingIntent.FLAG_UPDATE_CURRENT);
        
        builder.setContentIntent(contentIntent);

        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                // The portrait is appended to URL_PICTURE as a plain string, so a null portrait
                // becomes the literal text "null" in the path.
                Bitmap icon = ImageLoader.getInstance().loadSmallPicture(RenrirexApi.URL_PICTURE + portrait, null, 0);
                if(icon != null) {
                    int width = icon.getWidth();
                    int height = icon.getHeight();
                    // 裁剪为居中的正方形
                    if(width != height) {
                        int wh = width > height ? height : width;
                        int retX = (width - wh) / 2;
                        int retY = (height - wh) / 2;
                        icon = Bitmap.createBitmap(icon, retX, retY, wh, wh);
                    }
                    builder.setLargeIcon(icon);
                } else {
                    // When loading returns null, the app logo is used as the large icon, so the
                    // notification is still posted.
                    builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_logo));
                }

                manager.notify(notifiId, builder.getNotification());
            }
        });
    }
    
}
