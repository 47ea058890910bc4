/*
 * Holds the outcome of one social service step as plain settable fields: a status that starts as
 * SUCCESS until a setter changes it, the social network's own error code and message, and the
 * platform's error code and message.
 */
package org.elteren.social.common.type;

/**
 * Encapsulates the {@link SocialService} result.
 *
 */
public class SocialServiceExecutionResult {
	// ResponseStatus.SUCCESS / ResponseStatus.FAIL
	private ResponseStatus responseStatus = ResponseStatus.SUCCESS;

	// Social network response message and error code
	private String providerMessage;
	/**
	 * Filled from the provider's reply, such as Facebook's error_code parameter or Google's error
	 * parameter, and stays null for errors raised by the platform itself.
	 */
	private String providerErrorCode;
	// System Platform error code
	private String systemErrorCode;
	// System Platform error message
	private String systemMessage;

	public ResponseStatus getResponseStatus() {
		return responseStatus;
	}

	public void setResponseStatus(ResponseStatus responseStatus) {
		this.responseStatus = responseStatus;
	}

	public String getProviderErrorCode() {
		return providerErrorCode;
	}

	public void setProviderErrorCode(String providerErrorCode) {
		this.providerErrorCode = providerErrorCode;
	}

	public String getProviderMessage() {
		return providerMessage;
	}

	/**
	 * The argument is kept as the provider message; for Facebook it holds text like "reason
	 * (description)".
	 */
	public void setProviderMessage(String description) {
		this.providerMessage = description;
	}

	public String getSystemErrorCode() {
		return systemErrorCode;
	}

	public void setSystemErrorCode(String systemErrorCode) {
		this.systemErrorCode = systemErrorCode;
	}

	public String getSystemMessage() {
		return systemMessage;
	}

	/**
	 * Pairs with systemErrorCode, for example code "2503" with the message "could not retrive the
	 * access token".
	 */
	public void setSystemMessage(String errorMessage) {
		this.systemMessage = errorMessage;
	}

}
