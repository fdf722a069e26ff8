/*
 * Holds a user's profile, contact details, call-window settings, verification data, login token
 * and last known coordinates as one serializable bean. Most fields have getter and setter pairs,
 * but the fields from talentStatus down have getters only. clone returns a copy that shares
 * nothing mutable with the original, because every field is a primitive or a String.
 */
package com.renrirex.ruanruo.info;

import java.io.Serializable;

/**
 * A user profile; also the cached profile of the current user.
 */
public class UserInfo implements Serializable, Cloneable {
	private long userId;
	private String nickName;
	private String portrait;
	private String surface;
	private String album;
	private int gender;
	private long birthday;
	private int province;
	private int city;
	private int marital;
	private int stature;
	private int weight;
	private int zodiak;
	private int nation;
	private int education;
	private String description;
	private String hobby;
	private String adept;
	private String hometown;
	private String job;
	private String corp;
	private String school;
	private String religion;
	private String bloodType;
	private String qq;
	private String mm;
	private int setting;
	private int disturb;
	private int callTime;
	/**
	 * callBegin and callEnd are kept apart from the four hour and minute fields, and each setter
	 * writes only its own field, so code that changes one form of the window must update the other
	 * itself.
	 */
	private String callBegin;
	private String callEnd;
	private int callBeginHour;
	private int callBeginMin;
	private int callEndHour;
	private int callEndMin;
	/**
	 * This field and every field below it have no setter, so in this class only clone copies them;
	 * a newly built instance holds 0, 0.0 or null in them until something writes the fields
	 * directly.
	 */
	private int talentStatus;
	private int answerCount;
	private int evaluateCount;
	private String realName;
	private String idCard;
	private String idPhoto;
	/**
	 * The token travels with the profile, so any clone or serialized copy of the current user's
	 * profile carries it too.
	 */
	private String token;
	private long lastLoginTime;
	/**
	 * lng comes before lat here, which is the reverse of the order Location.distanceBetween takes,
	 * so check the order when passing them on.
	 */
	private double lng;
	private double lat;

	/**
	 * Object.clone copies each field as it stands; with only primitives and immutable Strings
	 * here, changing the copy through its setters never affects the original.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// This cannot be reached while the class implements Cloneable; wrapping the exception
			// keeps clone free of a checked exception for its callers.
			throw new AssertionError(e);
		}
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

	public String getSurface() {
		return surface;
	}

	public void setSurface(String surface) {
		this.surface = surface;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public long getBirthday() {
		return birthday;
	}

	public void setBirthday(long birthday) {
		this.birthday = birthday;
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

	public int getMarital() {
		return marital;
	}

	public void setMarital(int marital) {
		this.marital = marital;
	}

	public int getStature() {
		return stature;
	}

	public void setStature(int stature) {
		this.stature = stature;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getZodiak() {
		return zodiak;
	}

	public void setZodiak(int zodiak) {
		this.zodiak = zodiak;
	}

	public int getNation() {
		return nation;
	}

	public void setNation(int nation) {
		this.nation = nation;
	}

	public int getEducation() {
		return education;
	}

	public void setEducation(int education) {
		this.education = education;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getHobby() {
		return hobby;
	}

	public void setHobby(String hobby) {
		this.hobby = hobby;
	}

	public String getAdept() {
		return adept;
	}

	public void setAdept(String adept) {
		this.adept = adept;
	}

	public String getHometown() {
		return hometown;
	}

	public void setHometown(String hometown) {
		this.hometown = hometown;
	}

	public String getJob() {
		return job;
	}

	public void setJob(String job) {
		this.job = job;
	}

	public String getCorp() {
		return corp;
	}

	public void setCorp(String corp) {
		this.corp = corp;
	}

	public String getSchool() {
		return school;
	}

	public void setSchool(String school) {
		this.school = school;
	}

	public String getReligion() {
		return religion;
	}

	public void setReligion(String religion) {
		this.religion = religion;
	}

	public String getBloodType() {
		return bloodType;
	}

	public void setBloodType(String bloodType) {
		this.bloodType = bloodType;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getMm() {
		return mm;
	}

	public void setMm(String mm) {
		this.mm = mm;
	}

	public int getSetting() {
		return setting;
	}

	public void setSetting(int setting) {
		this.setting = setting;
	}

	public int getDisturb() {
		return disturb;
	}

	public void setDisturb(int disturb) {
		this.disturb = disturb;
	}

	public int getCallTime() {
		return callTime;
	}

	public void setCallTime(int callTime) {
		this.callTime = callTime;
	}

	public String getCallBegin() {
		return callBegin;
	}

	public void setCallBegin(String callBegin) {
		this.callBegin = callBegin;
	}

	public String getCallEnd() {
		return callEnd;
	}

	public void setCallEnd(String callEnd) {
		this.callEnd = callEnd;
	}

	public int getCallBeginHour() {
		return callBeginHour;
	}

	public void setCallBeginHour(int callBeginHour) {
		this.callBeginHour = callBeginHour;
	}

	public int getCallBeginMin() {
		return callBeginMin;
	}

	public void setCallBeginMin(int callBeginMin) {
		this.callBeginMin = callBeginMin;
	}

	public int getCallEndHour() {
		return callEndHour;
	}

	public void setCallEndHour(int callEndHour) {
		this.callEndHour = callEndHour;
	}

	public int getCallEndMin() {
		return callEndMin;
	}

	public void setCallEndMin(int callEndMin) {
		this.callEndMin = callEndMin;
	}

	public int getTalentStatus() {
		return talentStatus;
	}

	public int getAnswerCount() {
		return answerCount;
	}

	public int getEvaluateCount() {
		return evaluateCount;
	}

	public String getRealName() {
		return realName;
	}

	public String getIdCard() {
		return idCard;
	}

	public String getIdPhoto() {
		return idPhoto;
	}

	public String getToken() {
		return token;
	}

	public long getLastLoginTime() {
		return lastLoginTime;
	}

	public double getLng() {
		return lng;
	}

	public double getLat() {
		return lat;
	}
}
