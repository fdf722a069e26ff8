/*
 * Holds a mutable record of one chat letter or one session row; every field has a plain getter and
 * setter with no checks. It can carry a letter's content, time and place as well as the other
 * party's profile, an unread count and group data.
 */
package com.renrirex.ruanruo.info;

/**
 * A chat letter, or a session row with its last letter.
 * equals and hashCode stay those of Object: the chat adapters key maps by letter instance.
 */
public class Letter {
	private long id;
	/**
	 * account and uid are two separate ids; neither setter checks the other.
	 */
	private long account;
	private long uid;
	private String name;
	private int gender;
	private String portrait;
	/**
	 * For a session row this holds an int count, not a flag, so values above 1 can occur.
	 */
	private int unread;
	/**
	 * Direction, category and status are raw int codes with no meanings defined here.
	 */
	private int direction;
	private int category;
	private String content;
	private long time;
	/**
	 * This is a single String holding both coordinates, unlike the separate doubles in other
	 * records.
	 */
	private String lngLat;
	private int status;
	/**
	 * groupExtra and groupid are independent, and setting one leaves the other as it was.
	 */
	private String groupExtra;
	private long groupid;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getAccount() {
		return account;
	}

	public void setAccount(long account) {
		this.account = account;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getLngLat() {
		return lngLat;
	}

	public void setLngLat(String lngLat) {
		this.lngLat = lngLat;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getGroupExtra() {
		return groupExtra;
	}

	public void setGroupExtra(String groupExtra) {
		this.groupExtra = groupExtra;
	}

	public long getGroupid() {
		return groupid;
	}

	public void setGroupid(long groupid) {
		this.groupid = groupid;
	}
}
