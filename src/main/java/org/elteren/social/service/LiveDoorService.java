/*
 * Runs a LiveDoor OpenID login on top of the inherited OpenID support. getAuthorizationUrl asks
 * the base class for an authentication URL found by discovery at the LiveDoor site and records
 * SUCCESS or FAIL 2504. getLoginUserInfo copies the attribute-exchange values from the verified
 * callback, held in the inherited callBackVerificationResult and callBackIdentifier, into a cached
 * LiveDoorUser.
 */
package org.elteren.social.service;

import javax.servlet.http.HttpServletRequest;

import org.elteren.social.common.type.ResponseStatus;
import org.elteren.social.common.type.SocialEntityType;
import org.elteren.social.config.LiveDoorConfig;
import org.elteren.social.entity.LiveDoorUser;
import org.openid4java.OpenIDException;

/**
 * Social Service implementation for LiveDoor social network.
 *
 */
public class LiveDoorService extends OpenIdSocialService {

	private LiveDoorConfig liveDoorConfig;
	private String discoveryUrl = "http://livedoor.com";
	private LiveDoorUser liveDoorUser;

	/**
	 * allocates new livedoor service object.
	 *
	 * @param liveDoorConfig
	 * @param currentDomain - current base domain for the caller
	 */
	public LiveDoorService(LiveDoorConfig liveDoorConfig, String currentDomain) {
		super(currentDomain);
		this.liveDoorConfig = liveDoorConfig;
	}

	@Override
	public String getAuthorizationUrl() {
		// On a discovery failure the empty string is returned, not null.
		String url = "";
		try {
			url = super.getOpenIdAuthUrl(discoveryUrl);
			storeServiceExecutionResultStatus(ResponseStatus.SUCCESS);
		} catch (OpenIDException e) {
			storeServiceExecutionResultStatus(ResponseStatus.FAIL, "2504", "could not generate authorization url", null, null);
			e.printStackTrace();
		}
		return url;
	}

	@Override
	protected void storePrepairedClientRedirectUrl(HttpServletRequest request) {
		clientRedirectUrl = super.getPrepairedClientCallBackUrl(instanceId, liveDoorConfig.getCallBackUrl(), SocialEntityType.LIVEDOOR);
	}

	@Override
	public LiveDoorUser getLoginUserInfo() {
		// The user is built once and only after a successful status; the values are read from the
		// "ext1" attribute-exchange parameters of the callback.
		if (liveDoorUser == null && isServiceExecutionResultSuccess()) {
			liveDoorUser = new LiveDoorUser();
			liveDoorUser.setEmail(callBackVerificationResult.getAuthResponse().getParameterValue("openid.ext1.value.email"));
			liveDoorUser.setFirstName(callBackVerificationResult.getAuthResponse().getParameterValue("openid.ext1.value.first"));
			liveDoorUser.setLastName(callBackVerificationResult.getAuthResponse().getParameterValue("openid.ext1.value.last"));
			liveDoorUser.setId(callBackVerificationResult.getAuthResponse().getParameterValue("openid.ext1.value.user_id"));
			liveDoorUser.setIdentifier(callBackIdentifier.getIdentifier());
		}
		// Runs on every call, even when nothing was built and liveDoorUser is still null, and its
		// result replaces the cached field.
		liveDoorUser = (LiveDoorUser) super.getPreparedDefaultObject(liveDoorUser);
		return liveDoorUser;
	}

	@Override
	public SocialEntityType getSocialEntityType() {
		return SocialEntityType.LIVEDOOR;
	}
}
