package org.elteren.social.config;

/**
 * Represents LiveDoor OpenID settings of the application.
 *
 */
public class LiveDoorConfig {

	private String callBackUrl;

	/**
	 * Allocate configuration object.
	 *
	 * @param callBackUrl
	 */
	public LiveDoorConfig(String callBackUrl) {
		this.callBackUrl = callBackUrl;
	}

	/**
	 * get call back url of the application.
	 * @return
	 */
	public String getCallBackUrl() {
		return callBackUrl;
	}

}
