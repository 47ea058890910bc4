package org.elteren.social.config;

/**
 * Represents Mixi OpenID settings of the application.
 *
 */
public class MixiConfig {

	private String callBackUrl;

	/**
	 * Allocate configuration object.
	 *
	 * @param callBackUrl
	 */
	public MixiConfig(String callBackUrl) {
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
