/*
 * Holds a mutable Serializable answer to a question with its author, text, time, coordinates,
 * agree state, pictures, link, place, invited user and comments. Several fields have setters but
 * no getters here, so they can only be written through this class. Every setter stores its
 * argument as given, including null.
 */
package com.renrirex.ruanruo.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An answer to a question, with its comments.
 * nickName and content default to the text "null" and the lists to empty ones, because a bare
 * instance is shown as a row.
 */
public class QuestionAnswerInfo implements Serializable {
	private long answerId;
	/**
	 * questionId, commentCount, status and invitedUserInfo have setters but no getters.
	 */
	private long questionId;
	private long userId;
	private String nickName = "null";
	private String portrait;
	private int gender;
	private String content = "null";
	private long createTime;
	/**
	 * Latitude is declared before longitude, and each has its own setter.
	 */
	private double lat;
	private double lng;
	/**
	 * agreeCount and agreed are independent; setAgreed does not adjust the count.
	 */
	private int agreeCount;
	private boolean agreed;
	private int commentCount;
	private int status;
	/**
	 * Pictures are a List here, not an array, and setPics(null) replaces the empty default with
	 * null.
	 */
	private List<String> pics = new ArrayList<String>();
	/**
	 * linkInfo, poiInfo and invitedUserInfo start null until their setters are called.
	 */
	private LinkInfo linkInfo;
	private PoiInfo poiInfo;
	private InvitedUserInfo invitedUserInfo;
	/**
	 * getComments returns this list itself, so adding to it changes the answer; commentCount is
	 * not updated along with it.
	 */
	private List<CommentInfo> comments = new ArrayList<CommentInfo>();

	public long getAnswerId() {
		return answerId;
	}

	public void setAnswerId(long answerId) {
		this.answerId = answerId;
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

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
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

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public List<String> getPics() {
		return pics;
	}

	public void setPics(List<String> pics) {
		this.pics = pics;
	}

	public LinkInfo getLinkInfo() {
		return linkInfo;
	}

	public void setLinkInfo(LinkInfo linkInfo) {
		this.linkInfo = linkInfo;
	}

	public PoiInfo getPoiInfo() {
		return poiInfo;
	}

	public void setPoiInfo(PoiInfo poiInfo) {
		this.poiInfo = poiInfo;
	}

	public void setInvitedUserInfo(InvitedUserInfo invitedUserInfo) {
		this.invitedUserInfo = invitedUserInfo;
	}

	public List<CommentInfo> getComments() {
		return comments;
	}

	public void setComments(List<CommentInfo> comments) {
		this.comments = comments;
	}
}
