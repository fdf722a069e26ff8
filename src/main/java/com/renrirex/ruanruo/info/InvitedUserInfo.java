/*
 * Holds a Serializable user invited to answer: id, nickname, portrait and gender, each with a
 * plain getter and setter.
 */
package com.renrirex.ruanruo.info;

import java.io.Serializable;

/**
 * A user invited to answer a question.
 */
public class InvitedUserInfo implements Serializable {
	private long userId;
	private String nickName;
	private String portrait;
	/**
	 * Gender is a raw int, and the Strings start null.
	 */
	private int gender;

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
}
