package org.elteren.social.config;

/**
 * Represents Twitter OAuth credentials that assigned to the application.
 *
 */
public class TwitterConfig {

	private String consumerKey;
	private String consumerSecret;
	private String callBackUrl;

	/**
	 * Allocate configuration object.
	 *
	 * @param consumerKey
	 * @param consumerSecret
	 * @param callBackUrl
	 */
	public TwitterConfig(String consumerKey, String consumerSecret, String callBackUrl) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.callBackUrl = callBackUrl;
	}

	/**
	 * get consumer key provided by provider.
	 * @return
	 */
	public String getConsumerKey() {
		return consumerKey;
	}

	/**
	 * get consumer secret provided by provider.
	 * @return
	 */
	public String getConsumerSecret() {
		return consumerSecret;
	}

	/**
	 * get call back url of the application.
	 * @return
	 */
	public String getCallBackUrl() {
		return callBackUrl;
	}

}
