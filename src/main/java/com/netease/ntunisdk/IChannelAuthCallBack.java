package com.netease.ntunisdk;

public interface IChannelAuthCallBack {

	/**
	 * Called with the channel token (empty when none came) and its code, 1 success, 0 failure.
	 */
	void authCallBack(String token, int code);

}
