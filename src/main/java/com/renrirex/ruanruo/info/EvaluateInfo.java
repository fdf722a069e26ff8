/*
 * Holds a mutable Serializable evaluation: author profile, text, time, coordinates, agree state
 * and pictures. Every field except talentStatus has a setter.
 */
package com.renrirex.ruanruo.info;

import java.io.Serializable;

/**
 * An evaluation of a user or a comment on an event.
 */
public class EvaluateInfo implements Serializable {
	private long evaluateId;
	private long userId;
	/**
	 * Starts as the text "null" and pictures as an empty array, so a bare instance has no null
	 * name or picture array.
	 */
	private String nickName = "null";
	private String portrait;
	private int gender;
	/**
	 * This has no setter, so it keeps whatever value was present when the object was filled.
	 */
	private int talentStatus;
	private String content;
	private long createTime;
	private double lng;
	private double lat;
	/**
	 * agreeCount and agreed are set separately: setAgreed(true) leaves agreeCount unchanged, so a
	 * caller toggling an agree must update both.
	 */
	private int agreeCount;
	private boolean agreed;
	/**
	 * This array stays non-null unless setPics(null) is called.
	 */
	private String[] pics = new String[0];

	public long getEvaluateId() {
		return evaluateId;
	}

	public void setEvaluateId(long evaluateId) {
		this.evaluateId = evaluateId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public int getTalentStatus() {
		return talentStatus;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public int getAgreeCount() {
		return agreeCount;
	}

	public void setAgreeCount(int agreeCount) {
		this.agreeCount = agreeCount;
	}

	public boolean isAgreed() {
		return agreed;
	}

	public void setAgreed(boolean agreed) {
		this.agreed = agreed;
	}

	public String[] getPics() {
		return pics;
	}

	public void setPics(String[] pics) {
		this.pics = pics;
	}
}
