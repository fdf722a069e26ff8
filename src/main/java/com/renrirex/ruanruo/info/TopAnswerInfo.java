/*
 * Carries one answer's id, its author's summary, its text and its content kind, through plain
 * getters and setters; instances can go through Java serialization together with the question row
 * they belong to.
 */
package com.renrirex.ruanruo.info;

import java.io.Serializable;

/**
 * One of the top answers shown under a question row. mime: 1 picture, 2 link, 3 place.
 */
public class TopAnswerInfo implements Serializable {
	private long answerId;
	private long userId;
	private String nickName;
	private String portrait;
	private int gender;
	private String content;
	/**
	 * Starts at 0, which is none of the kinds listed for this class, until setMime is called.
	 */
	private int mime;

	public long getAnswerId() {
		return answerId;
	}

	public void setAnswerId(long answerId) {
		this.answerId = answerId;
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getMime() {
		return mime;
	}

	public void setMime(int mime) {
		this.mime = mime;
	}
}
