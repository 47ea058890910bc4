package org.elteren.social.config;

/**
 * Represents Google OAuth credentials that assigned to the application.
 *
 */
public class GoogleConfig {

	private String clientId;
	private String clientSecret;
	private String callBackUrl;

	/**
	 * Allocate configuration object.
	 *
	 * @param clientId
	 * @param clientSecret
	 * @param callBackUrl
	 */
	public GoogleConfig(String clientId, String clientSecret, String callBackUrl) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.callBackUrl = callBackUrl;
	}

	/**
	 * get client id provided my provider.
	 * @return
	 */
	public String getClientId() {
		return clientId;
	}

	/**
	 * get client secret provided by provider.
	 * @return
	 */
	public String getClientSecret() {
		return clientSecret;
	}

	/**
	 * get call back url of the application.
	 * @return
	 */
	public String getCallBackUrl() {
		return callBackUrl;
	}

	/**
	 * set the requested call back url
	 * @param callBackUrl
	 */
	public void setCallBackUrl(String callBackUrl) {
		this.callBackUrl = callBackUrl;
	}

}
