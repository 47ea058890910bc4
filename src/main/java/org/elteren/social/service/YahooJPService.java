/*
 * Runs a Yahoo JP OpenID login. getAuthorizationUrl passes the fixed discovery URL to the parent's
 * getOpenIdAuthUrl, which registers this instance and keeps the discovery information. After the
 * parent verifies the callback, getLoginUserInfo builds the user from the verified identifier and
 * the attribute-exchange values in the auth response.
 */
package org.elteren.social.service;

import javax.servlet.http.HttpServletRequest;

import org.elteren.social.common.type.ResponseStatus;
import org.elteren.social.common.type.SocialEntityType;
import org.elteren.social.config.YahooJPConfig;
import org.elteren.social.entity.YahooJPUser;
import org.openid4java.OpenIDException;

/** 
 * This is a service to provide the login information using YahooJP.
 * Domain: http://me.yahoo.co.jp
 * 
 */
public class YahooJPService extends  OpenIdSocialService {

	private String discoveryUrl="http://me.yahoo.co.jp/";
	private YahooJPConfig yahooJpConfig;
	private YahooJPUser yahooUser;

	public YahooJPService(YahooJPConfig yahooJpConfig,String currentDomain) {
		super(currentDomain);
		this.yahooJpConfig=yahooJpConfig;
	}

	@Override
	public String getAuthorizationUrl() {
		String url="";
		try {
			// On OpenIDException the status becomes FAIL 2504 and an empty URL is returned.
			url= super.getOpenIdAuthUrl(discoveryUrl);
			storeServiceExecutionResultStatus
			(ResponseStatus.SUCCESS);
		} catch (OpenIDException e) {
			storeServiceExecutionResultStatus
			(ResponseStatus.FAIL,"2504","could not generate authorization url",null,null);
			e.printStackTrace();
		}
		return url;
	}

	@Override
	protected void storePrepairedClientRedirectUrl(HttpServletRequest request) {

		clientRedirectUrl=super.getPrepairedClientCallBackUrl(instanceId, yahooJpConfig.getCallBackUrl(),SocialEntityType.YAHOOJP);
	}

	@Override
	public YahooJPUser getLoginUserInfo() {

		if(yahooUser==null && isServiceExecutionResultSuccess()){

			yahooUser=new YahooJPUser();
			// The attribute keys match the aliases email, first, last and user_id requested by the
			// parent's fetch request.
			yahooUser.setIdentifier(callBackIdentifier.getIdentifier());
			yahooUser.setEmail(callBackVerificationResult.getAuthResponse().getParameterValue("openid.ext1.value.email"));
			yahooUser.setFirstName(callBackVerificationResult.getAuthResponse().getParameterValue("openid.ext1.value.first"));
			yahooUser.setLastName(callBackVerificationResult.getAuthResponse().getParameterValue("openid.ext1.value.last"));
			yahooUser.setId(callBackVerificationResult.getAuthResponse().getParameterValue("openid.ext1.value.user_id"));
		}
		// This runs on every call, even when yahooUser is null. It copies the identifier into id
		// when user_id was empty and sets a generated full name when none is present.
		yahooUser= (YahooJPUser) super.getPreparedDefaultObject(yahooUser);
		return yahooUser;
	}

	@Override
	public SocialEntityType getSocialEntityType() {

		return SocialEntityType.YAHOOJP;
	}
}
