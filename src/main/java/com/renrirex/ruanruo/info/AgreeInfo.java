/*
 * Holds a read-only record of one agreeing user: ids, profile, coordinates, creation time and
 * region codes. It has no setters.
 */
package com.renrirex.ruanruo.info;

/**
 * One user who agreed with an answer or an evaluation.
 */
public class AgreeInfo {
	private long agreeId;
	private long userId;
	private String nickName;
	private String portrait;
	private int gender;
	private double lng;
	private double lat;
	private long createTime;
	/**
	 * Province and city are int codes, not names.
	 */
	private int province;
	private int city;

	public long getAgreeId() {
		return agreeId;
	}

	public long getUserId() {
		return userId;
	}

	public String getNickName() {
		return nickName;
	}

	public String getPortrait() {
		return portrait;
	}

	public int getGender() {
		return gender;
	}

	public double getLng() {
		return lng;
	}

	public double getLat() {
		return lat;
	}

	public long getCreateTime() {
		return createTime;
	}

	public int getProvince() {
		return province;
	}

	public int getCity() {
		return city;
	}
}
