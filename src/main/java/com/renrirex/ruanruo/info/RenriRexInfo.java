/*
 * Serializable bean describing one posted question together with its author, location, counts,
 * pictures, invited users, top answers, link, place and topic. The no-argument constructor gives
 * every reference field a placeholder, so no reference field starts as null. The full constructor
 * takes every value except talentStatus, which only its setter assigns. Accessors store and return
 * the objects they are given directly, so the lists handed out stay linked to this instance.
 */
package com.renrirex.ruanruo.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RenriRexInfo implements Serializable {
	
	
	 private boolean anonymous;
	 private String portrait ;
	 private String nickName ;
	 private long userId ;
	 private long questionId ;
	 private int gender ;
	 private double lat ;
	 private double lng ;
	 private long createTime ;
	 private String content ;
	 private List<String> pics ;
	 private int answerCount ;
	 private int sameAskCount ;
	 private boolean isSameAsk ;
	 private int questionCategory ;
	 private int activeSeconds ;
	 private List<InvitedUserInfo> invitedUsers ;
	 private List<TopAnswerInfo> topAnswers;
	 private LinkInfo link;
	 private PoiInfo poi;
	 /**
	  * Neither constructor assigns this field, so it stays 0 until setTalentStatus is called.
	  */
	 private int talentStatus;
	 private int visibility ;
	 private String topic;

	@Override
	public String toString() {
		// Prints every field except talentStatus; the lists and nested objects print through their
		// own toString.
		return "RenriRexInfo [" +
				"anonymous=" + anonymous +
				", portrait=" + portrait +
				", nickName=" + nickName +
				", userId=" + userId +
				", questionId=" + questionId +
				", gender=" + gender +
				", lat=" + lat +
				", lng=" + lng +
				", createTime=" + createTime +
				", content=" + content +
				", pics=" + pics +
				", answerCount=" + answerCount +
				", activeSeconds=" + activeSeconds +
				", sameAskCount=" + sameAskCount +
				", isSameAsk=" + isSameAsk +
				", questionCategory=" + questionCategory +
				", invitedUsers=" + invitedUsers +
				", topAnswers=" + topAnswers +
				", link=" + link +
				", poi=" + poi +
				", visibility=" + visibility +
				", topic=" + topic +
				"]";
	}

	public int getTalentStatus() {
		return talentStatus;
	}

	/**
	 * Stores any int exactly as given and checks no range, even though the parameter name sounds
	 * boolean.
	 */
	public void setTalentStatus(int isTalent) {
		this.talentStatus = isTalent;
	}

	public RenriRexInfo() {
		super();
		this.anonymous = false;
		// Text fields default to the four-letter string "null" rather than a null reference, so a
		// null check alone cannot tell a default from real text. Topic is the exception and starts
		// as an empty string.
		this.portrait = "null";
		this.nickName = "null";
		this.userId =0;
		this.questionId = 0;
		// Gender defaults to 1, while every other numeric field starts at 0.
		this.gender = 1;
		this.lat = 0;
		this.lng = 0;
		this.createTime = 0;
		this.content = "null";
		// Fresh empty lists and empty LinkInfo and PoiInfo objects let callers read them or add to
		// them without null checks.
		this.pics = new ArrayList<>();
		this.answerCount = 0;
		this.sameAskCount = 0;
		this.isSameAsk = false;
		this.questionCategory = 0;
		this.activeSeconds = 0;
		this.invitedUsers = new ArrayList<>();
		this.topAnswers = new ArrayList<>();
		this.link = new LinkInfo();
		this.poi = new PoiInfo();
		this.visibility = 0;
		this.topic = "";

	}


	/**
	 * Copies no collection and checks no argument, so nulls and shared lists are kept exactly as
	 * passed. talentStatus has no parameter here and stays 0.
	 */
	public RenriRexInfo(boolean anonymous, String portrait, String nickname, long userid, long questionid, int gender,
					 double lat, double lng, long createtime, String content, List<String> pics, int answercount,
					 int sameAskCount, boolean isSameAsk, int questionCategory, int activeseconds,
					 List<InvitedUserInfo> invitedusers, List<TopAnswerInfo> topAnswers, LinkInfo link,
					 PoiInfo poi, int visibility, String topic) {
		super();
		this.anonymous = anonymous;
		this.portrait = portrait;
		this.nickName = nickname;
		this.userId = userid;
		this.questionId = questionid;
		this.gender = gender;
		this.lat = lat;
		this.lng = lng;
		this.createTime = createtime;
		this.content = content;
		// Keeps the caller's own list, so later edits to that list show up in this object.
		this.pics = pics;
		this.answerCount = answercount;
		this.sameAskCount = sameAskCount;
		this.isSameAsk = isSameAsk;
		this.questionCategory = questionCategory;
		this.activeSeconds = activeseconds;
		this.invitedUsers = invitedusers;
		this.topAnswers = topAnswers;
		this.link = link;
		this.poi =poi;
		this.visibility = visibility;
		this.topic = topic;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public boolean isAnonymous() {
		return anonymous;
	}

	public void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	/**
	 * Reads and writes the userId field, but because the accessors are spelled getUserid and
	 * setUserid, bean tools that match by name see a property called userid.
	 */
	public long getUserid() {
		return userId;
	}

	public void setUserid(long userid) {
		this.userId = userid;
	}

	public long getQuestionId() {
		return questionId;
	}

	public void setQuestionId(long questionId) {
		this.questionId = questionId;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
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


	public int getSameAskCount() {
		return sameAskCount;
	}

	public void setSameAskCount(int sameAskCount) {
		this.sameAskCount = sameAskCount;
	}

	/**
	 * Because the getter is named isSameAsk, bean introspection exposes this flag as a property
	 * named sameAsk.
	 */
	public boolean isSameAsk() {
		return isSameAsk;
	}

	public void setSameAsk(boolean isSameAsk) {
		this.isSameAsk = isSameAsk;
	}

	public int getQuestionCategory() {
		return questionCategory;
	}

	public void setQuestionCategory(int questionCategory) {
		this.questionCategory = questionCategory;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createtime) {
		this.createTime = createtime;
	}

	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Returns the stored list itself, so adding or removing through it changes this object.
	 */
	public List<String> getPics() {
		return pics;
	}

	public void setPics(List<String> pics) {
		this.pics = pics;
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

	public List<InvitedUserInfo> getInvitedUsers() {
		return invitedUsers;
	}

	public void setInvitedUsers(List<InvitedUserInfo> invitedUsers) {
		this.invitedUsers = invitedUsers;
	}

	public List<TopAnswerInfo> getTopAnswers() {
		return topAnswers;
	}

	public void setTopAnswers(List<TopAnswerInfo> topAnswers) {
		this.topAnswers = topAnswers;
	}

	public PoiInfo getPoi() {
		return poi;
	}

	public void setPoi(PoiInfo poi) {
		this.poi = poi;
	}

	public LinkInfo getLink() {
		return link;
	}

	public void setLink(LinkInfo link) {
		this.link = link;
	}

	public int getVisibility() {
		return visibility;
	}

	public void setVisibility(int visibility) {
		this.visibility = visibility;
	}
}
