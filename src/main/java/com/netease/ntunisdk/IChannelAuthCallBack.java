package com.netease.ntunisdk;

public interface IChannelAuthCallBack {

	/**
	 * Called with loginResult and loginPlat for channel auth.
	 */
	void authCallBack(String loginResult, int loginPlat);

}
