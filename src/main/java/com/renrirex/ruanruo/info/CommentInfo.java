/*
 * Holds a mutable Serializable comment on an answer: its ids, author profile, text, and the id,
 * name and gender of the user it replies to.
 */
package com.renrirex.ruanruo.info;

import java.io.Serializable;

/**
 * A comment on an answer; commentedUserId 0 means it replies to the answer itself.
 */
public class CommentInfo implements Serializable {
	private long commentId;
	private long answerId;
	/**
	 * This field has a setter but no getter, so through this class it can only be written.
	 */
	private long parentCommentId;
	private long userId;
	/**
	 * nickName, portrait, content and commentedNickName start null until set.
	 */
	private String nickName;
	private int gender;
	private String portrait;
	private String content;
	/**
	 * The name and gender of the replied-to user are kept beside the id, so a reply can name its
	 * target from this object alone; setting the id does not fill the other two.
	 */
	private long commentedUserId;
	private String commentedNickName;
	/**
	 * This is a raw int like gender, and nothing here restricts its range.
	 */
	private int commentedGender;

	public long getCommentId() {
		return commentId;
	}

	public void setCommentId(long commentId) {
		this.commentId = commentId;
	}

	public long getAnswerId() {
		return answerId;
	}

	public void setAnswerId(long answerId) {
		this.answerId = answerId;
	}

	public void setParentCommentId(long parentCommentId) {
		this.parentCommentId = parentCommentId;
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

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getCommentedUserId() {
		return commentedUserId;
	}

	public void setCommentedUserId(long commentedUserId) {
		this.commentedUserId = commentedUserId;
	}

	public String getCommentedNickName() {
		return commentedNickName;
	}

	public void setCommentedNickName(String commentedNickName) {
		this.commentedNickName = commentedNickName;
	}

	public int getCommentedGender() {
		return commentedGender;
	}

	public void setCommentedGender(int commentedGender) {
		this.commentedGender = commentedGender;
	}
}
