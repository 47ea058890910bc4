package org.elteren.social.config;

/**
 * Represents Yahoo! JAPAN OpenID settings of the application.
 *
 */
public class YahooJPConfig {

	private String callBackUrl;

	/**
	 * Allocate configuration object.
	 *
	 * @param callBackUrl
	 */
	public YahooJPConfig(String callBackUrl) {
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
