/*
 * Holds a mutable record of one stored notice. NoticeAdapter reads its name, gender, portrait,
 * content, category, time and unread fields to draw a row.
 */
package com.renrirex.ruanruo.info;

/**
 * A notice row of the local message store.
 */
public class Notice {
	private long id;
	private long account;
	private long uid;
	/**
	 * In NoticeAdapter.getCategoryText, codes 11, 12, 14 and 30 to 33 get wording; any other code
	 * shows the content alone.
	 */
	private int category;
	private String name;
	/**
	 * In NoticeAdapter, gender 2 selects the girl default portrait and any other value selects the
	 * boy one.
	 */
	private int gender;
	private String portrait;
	private String content;
	/**
	 * extra is not read by NoticeAdapter.
	 */
	private String extra;
	/**
	 * Any value above 0 shows the red dot in NoticeAdapter.
	 */
	private int unread;
	/**
	 * This is compared with System.currentTimeMillis() through CommonUtils.getCompareTime.
	 */
	private long time;
	private String lngLat;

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

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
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
}
