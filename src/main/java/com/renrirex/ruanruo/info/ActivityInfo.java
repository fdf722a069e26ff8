/*
 * Holds a Serializable event with its organiser's profile, times, place, pictures, counters and
 * lists of member users and evaluations. Only memberCount, evaluateCount, views, join and
 * userInfos have setters, so these are the only values that can change after parsing. removeEvent
 * returns a filtered copy of a member list that suits setUserInfos.
 */
package com.renrirex.ruanruo.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An event with its organiser, members and comments.
 * poi holds PoiInfo JSON text. Not Parcelable, so putExtra stays unambiguous.
 */
public class ActivityInfo implements Serializable {
	private long activityId;
	private long userId;
	/**
	 * nickName starts as the text "null" and topic and description as empty strings, so they are
	 * never null before being filled; portrait and signature start null.
	 */
	private String nickName = "null";
	private String portrait;
	private int gender;
	private String signature;
	private int talentStatus;
	private String topic = "";
	private long beginTime;
	private long endTime;
	private long createTime;
	private String poi;
	private double lng;
	private double lat;
	private String description = "";
	/**
	 * Both picture arrays start null, so callers must check before reading their length.
	 */
	private String[] pics;
	private String[] album;
	private int personCount;
	private int memberCount;
	private int evaluateCount;
	private int views;
	/**
	 * Kept as a long, so a number with leading zeros or a plus sign cannot be held as typed.
	 */
	private long mobile;
	private boolean join;
	private boolean finished;
	/**
	 * Both lists start null rather than empty.
	 */
	private List<UserInfo> userInfos;
	private List<EvaluateInfo> evaluateInfos;

	/**
	 * Returns a new list holding the users of the given list except the one with that id.
	 */
	public List<UserInfo> removeEvent(List<UserInfo> users, long userId) {
		// Neither the given list nor this object's userInfos is changed; a null list gives an
		// empty result. Every entry with a matching id is dropped and order is kept, so users with
		// ids 5, 7, 5 and userId 5 give a list holding only 7.
		List<UserInfo> rest = new ArrayList<UserInfo>();
		if (users != null) {
			for (UserInfo u : users) {
				if (u.getUserId() != userId) {
					rest.add(u);
				}
			}
		}
		return rest;
	}

	public long getActivityId() {
		return activityId;
	}

	public long getUserId() {
		return userId;
	}

	public String getNickName() {
		return nickName;
	}

	public String getPortrait() {
		return portrait;
	}

	public int getGender() {
		return gender;
	}

	public String getSignature() {
		return signature;
	}

	public int getTalentStatus() {
		return talentStatus;
	}

	public String getTopic() {
		return topic;
	}

	public long getBeginTime() {
		return beginTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public long getCreateTime() {
		return createTime;
	}

	public String getPoi() {
		return poi;
	}

	public double getLng() {
		return lng;
	}

	public double getLat() {
		return lat;
	}

	public String getDescription() {
		return description;
	}

	public String[] getPics() {
		return pics;
	}

	public String[] getAlbum() {
		return album;
	}

	public int getPersonCount() {
		return personCount;
	}

	public int getMemberCount() {
		return memberCount;
	}

	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}

	public int getEvaluateCount() {
		return evaluateCount;
	}

	public void setEvaluateCount(int evaluateCount) {
		this.evaluateCount = evaluateCount;
	}

	public int getViews() {
		return views;
	}

	public void setViews(int views) {
		this.views = views;
	}

	public long getMobile() {
		return mobile;
	}

	public boolean isJoin() {
		return join;
	}

	public void setJoin(boolean join) {
		this.join = join;
	}

	public boolean isFinished() {
		return finished;
	}

	public List<UserInfo> getUserInfos() {
		return userInfos;
	}

	public void setUserInfos(List<UserInfo> userInfos) {
		this.userInfos = userInfos;
	}

	public List<EvaluateInfo> getEvaluateInfos() {
		return evaluateInfos;
	}
}
