package com.renrirex.ruanruo.info;

/**
 * An event topic and whether the current user follows it.
 */
public class TopicInfo {
	private long topicId;
	private String name;
	private int activityCount;
	private boolean followed;

	public long getTopicId() {
		return topicId;
	}

	public String getName() {
		return name;
	}

	public int getActivityCount() {
		return activityCount;
	}

	public boolean isFollowed() {
		return followed;
	}

	public void setFollowed(boolean followed) {
		this.followed = followed;
	}
}
