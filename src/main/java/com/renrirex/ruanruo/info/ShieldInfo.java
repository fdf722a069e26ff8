/*
 * Carries one blocked user's summary (id, name, portrait, region codes, gender) and a block flag,
 * as a plain bean of getter and setter pairs with no logic.
 */
package com.renrirex.ruanruo.info;

/**
 * A user on the block list; state tells whether the block is still on.
 */
public class ShieldInfo {
	private long userId;
	private String nickName;
	private String portrait;
	private int province;
	private int city;
	private int gender;
	/**
	 * Defaults to false, so a newly built instance reads as not blocked until setState(true) is
	 * called.
	 */
	private boolean state;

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

	public int getProvince() {
		return province;
	}

	public void setProvince(int province) {
		this.province = province;
	}

	public int getCity() {
		return city;
	}

	public void setCity(int city) {
		this.city = city;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public boolean isState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}
}
