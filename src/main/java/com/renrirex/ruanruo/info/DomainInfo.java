/*
 * Holds a mutable record of a domain: its owner's id and name, its own name, picture and
 * description, status, location and place, invites, contact details, two counters, a visibility
 * code and a followed flag. Each setter stores its argument as given, with no checks.
 */
package com.renrirex.ruanruo.info;

/**
 * A domain and its owner.
 * equals stays that of Object: a changed domain must compare unequal to the cached one.
 */
public class DomainInfo {
	private long domainId;
	private long userId;
	private String nickName;
	private long createTime;
	private String name;
	private String portrait;
	private String description;
	/**
	 * Status and visibility are raw int codes whose meanings are not defined in this class.
	 */
	private int status;
	private double lng;
	private double lat;
	/**
	 * poi and invites are each a single String.
	 */
	private String poi;
	private String invites;
	/**
	 * Kept as a String, unlike the long used for an event's mobile, so leading zeros survive.
	 */
	private String mobile;
	private String address;
	/**
	 * The counters change only through their setters and are not kept in step with any list.
	 */
	private int followerCount;
	private int questionCount;
	private int visibility;
	/**
	 * Defaults to false until setFollowed is called.
	 */
	private boolean followed;

	public long getDomainId() {
		return domainId;
	}

	public void setDomainId(long domainId) {
		this.domainId = domainId;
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

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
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

	public String getPoi() {
		return poi;
	}

	public void setPoi(String poi) {
		this.poi = poi;
	}

	public String getInvites() {
		return invites;
	}

	public void setInvites(String invites) {
		this.invites = invites;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getFollowerCount() {
		return followerCount;
	}

	public void setFollowerCount(int followerCount) {
		this.followerCount = followerCount;
	}

	public int getQuestionCount() {
		return questionCount;
	}

	public void setQuestionCount(int questionCount) {
		this.questionCount = questionCount;
	}

	public int getVisibility() {
		return visibility;
	}

	public void setVisibility(int visibility) {
		this.visibility = visibility;
	}

	public boolean isFollowed() {
		return followed;
	}

	public void setFollowed(boolean followed) {
		this.followed = followed;
	}
}
