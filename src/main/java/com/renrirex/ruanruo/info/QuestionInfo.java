/*
 * Holds one question as a plain bean: who asked it, its text and coordinates, its counters and
 * flags, and the pictures, link, place, invited users and answers attached to it. Fields are read
 * and written through plain accessors with no logic between them. Java serialization of an
 * instance also writes the nested link, place and list elements, so their types must be
 * serializable as well.
 */
package com.renrirex.ruanruo.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A question with its asker, answers, link and place. The lists start empty, never null.
 */
public class QuestionInfo implements Serializable {
	private long questionId;
	private long userId;
	private String nickName;
	private String portrait;
	private int gender;
	private String content;
	/**
	 * Coordinates default to 0.0, which is a real point, so these two fields alone cannot tell an
	 * unset location from that point.
	 */
	private double lat;
	private double lng;
	private long createTime;
	private int answerCount;
	private int activeSeconds;
	private int sameAskCount;
	/**
	 * This flag and sameAskCount are separate fields, and setting one never changes the other.
	 */
	private boolean sameAsk;
	private boolean anonymous;
	private int visibility;
	private List<String> pics = new ArrayList<String>();
	private LinkInfo link;
	private PoiInfo poi;
	private List<InvitedUserInfo> invitedUsers = new ArrayList<InvitedUserInfo>();
	private List<QuestionAnswerInfo> answerQuestionInfos = new ArrayList<QuestionAnswerInfo>();

	public long getQuestionId() {
		return questionId;
	}

	public void setQuestionId(long questionId) {
		this.questionId = questionId;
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

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public int getAnswerCount() {
		return answerCount;
	}

	public void setAnswerCount(int answerCount) {
		this.answerCount = answerCount;
	}

	public int getActiveSeconds() {
		return activeSeconds;
	}

	public void setActiveSeconds(int activeSeconds) {
		this.activeSeconds = activeSeconds;
	}

	public int getSameAskCount() {
		return sameAskCount;
	}

	public void setSameAskCount(int sameAskCount) {
		this.sameAskCount = sameAskCount;
	}

	public boolean isSameAsk() {
		return sameAsk;
	}

	public void setSameAsk(boolean sameAsk) {
		this.sameAsk = sameAsk;
	}

	public void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}

	public void setVisibility(int visibility) {
		this.visibility = visibility;
	}

	public List<String> getPics() {
		return pics;
	}

	/**
	 * The list object passed in is kept as is, not copied, so later changes made by the caller
	 * show up here; passing null replaces the empty default with null.
	 */
	public void setPics(List<String> pics) {
		this.pics = pics;
	}

	public LinkInfo getLink() {
		return link;
	}

	public void setLink(LinkInfo link) {
		this.link = link;
	}

	public PoiInfo getPoi() {
		return poi;
	}

	public void setPoi(PoiInfo poi) {
		this.poi = poi;
	}

	public List<InvitedUserInfo> getInvitedUsers() {
		return invitedUsers;
	}

	public void setInvitedUsers(List<InvitedUserInfo> invitedUsers) {
		this.invitedUsers = invitedUsers;
	}

	public List<QuestionAnswerInfo> getAnswerQuestionInfos() {
		return answerQuestionInfos;
	}

	public void setAnswerQuestionInfos(List<QuestionAnswerInfo> answerQuestionInfos) {
		this.answerQuestionInfos = answerQuestionInfos;
	}
}
