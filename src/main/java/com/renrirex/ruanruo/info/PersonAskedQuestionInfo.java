package com.renrirex.ruanruo.info;

/**
 * A question in a user's list of asked questions; the list adapter shows it as a RenriRexInfo.
 */
public class PersonAskedQuestionInfo extends RenriRexInfo {

	public void setUserId(long userId) {
		setUserid(userId);
	}
}
