/*
 * Holds one answer from a user's list of answers: its ids, text, pictures, link and place, agree
 * state, the answering profile, and a nested Question record. Only the agree fields and the
 * profile fields have setters; the rest, and the nested question, are read-only here.
 */
package com.renrirex.ruanruo.info;

/**
 * An answer in a user's list of answers, with the question it answers.
 * link and poi are JSON text.
 */
public class PersonAnsweredQuestionInfo {
	private long answerId;
	private long questionId;
	private String content;
	private long createTime;
	/**
	 * pics starts null here, unlike the empty array in EvaluateInfo, so callers must check it.
	 */
	private String[] pics;
	private String link;
	private String poi;
	/**
	 * agreeCount and agreed are set separately, and neither setter changes the other.
	 */
	private int agreeCount;
	private boolean agreed;
	/**
	 * This userId is separate from questionInfo's userId, and the two can hold different users.
	 */
	private long userId;
	private String portrait;
	private int gender;
	private String nickName;
	/**
	 * This has no setter and stays null unless it is filled from outside this class, so callers
	 * must check before reading its content.
	 */
	private Question questionInfo;

	/**
	 * The question an answer belongs to; link and poi are JSON text.
	 */
	public static class Question {
		/**
		 * The nested record has no setters, and every field keeps the value it was filled with.
		 */
		private long userId;
		private String content;
		private String[] pics;
		private String link;
		private String poi;

		public long getUserId() {
			return userId;
		}

		public String getContent() {
			return content;
		}

		public String[] getPics() {
			return pics;
		}

		public String getLink() {
			return link;
		}

		public String getPoi() {
			return poi;
		}
	}

	public long getAnswerId() {
		return answerId;
	}

	public long getQuestionId() {
		return questionId;
	}

	public String getContent() {
		return content;
	}

	public long getCreateTime() {
		return createTime;
	}

	public String[] getPics() {
		return pics;
	}

	public String getLink() {
		return link;
	}

	public String getPoi() {
		return poi;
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

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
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

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public Question getQuestionInfo() {
		return questionInfo;
	}
}
