/*
 * Runs a Mixi OpenID login on top of the inherited OpenID support. getAuthorizationUrl asks the
 * base class for an authentication URL found by discovery at the Mixi site and records SUCCESS or
 * FAIL 2504. getLoginUserInfo copies the attribute-exchange values from the verified callback,
 * held in the inherited callBackVerificationResult and callBackIdentifier, into a cached MixiUser.
 */
package org.elteren.social.service;

import javax.servlet.http.HttpServletRequest;

import org.elteren.social.common.type.ResponseStatus;
import org.elteren.social.common.type.SocialEntityType;
import org.elteren.social.config.MixiConfig;
import org.elteren.social.entity.MixiUser;
import org.openid4java.OpenIDException;

/**
 * Social Service implementation for Mixi social network.
 *
 */
public class MixiService extends OpenIdSocialService {
	private MixiConfig mixiConfig;
	private String discoveryUrl = "https://mixi.jp";
	private MixiUser mixiUser;

	/**
	 * allocates new mixi service object.
	 *
	 * @param mixiConfig
	 * @param currentDomain - current base domain for the caller
	 */
	public MixiService(MixiConfig mixiConfig, String currentDomain) {
		super(currentDomain);
		this.mixiConfig = mixiConfig;
	}

	@Override
	protected void storePrepairedClientRedirectUrl(HttpServletRequest request) {
		// The client redirect is built from the configured callback together with this flow's
		// instanceId.
		clientRedirectUrl = super.getPrepairedClientCallBackUrl(instanceId, mixiConfig.getCallBackUrl(), SocialEntityType.MIXI);
	}

	@Override
	public String getAuthorizationUrl() {
		// On a discovery failure the empty string is returned, not null.
		String authUrl = "";
		try {
			authUrl = super.getOpenIdAuthUrl(discoveryUrl);
			storeServiceExecutionResultStatus(ResponseStatus.SUCCESS);
		} catch (OpenIDException e) {
			storeServiceExecutionResultStatus(ResponseStatus.FAIL, "2504", "could not generate authorization url", null, null);
			e.printStackTrace();
		}
		return authUrl;
	}

	@Override
	public MixiUser getLoginUserInfo() {
		// The user is built once and only after a successful status; the values are read from the
		// "ext1" attribute-exchange parameters of the callback.
		if (mixiUser == null && isServiceExecutionResultSuccess()) {
			mixiUser = new MixiUser();
			mixiUser.setEmail(callBackVerificationResult.getAuthResponse().getParameterValue("openid.ext1.value.email"));
			mixiUser.setFirstName(callBackVerificationResult.getAuthResponse().getParameterValue("openid.ext1.value.first"));
			mixiUser.setLastName(callBackVerificationResult.getAuthResponse().getParameterValue("openid.ext1.value.last"));
			mixiUser.setId(callBackVerificationResult.getAuthResponse().getParameterValue("openid.ext1.value.user_id"));
			mixiUser.setIdentifier(callBackIdentifier.getIdentifier());
		}
		// Runs on every call, even when mixiUser is still null, and its result replaces the cached
		// field.
		mixiUser = (MixiUser) getPreparedDefaultObject(mixiUser);
		return mixiUser;
	}

	@Override
	public SocialEntityType getSocialEntityType() {
		return SocialEntityType.MIXI;
	}
}
