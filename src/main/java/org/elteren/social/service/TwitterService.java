/*
 * Runs a Twitter OAuth login through twitter4j. getAuthorizationUrl gets a request token for a
 * numbered callback URL and stores this instance in the shared instance map. When the callback
 * arrives, extractAuthCallBackInfo trades that request token and the verifier for an access token,
 * and getLoginUserInfo then reads the profile. The twitter and requestToken fields set in the
 * first step are used by the later ones, so getAuthorizationUrl must run first on the same
 * instance. Each step records its outcome in the inherited result, and the profile is fetched only
 * while that result is SUCCESS.
 */
package org.elteren.social.service;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.elteren.social.common.type.ResponseStatus;
import org.elteren.social.common.type.SocialEntityType;
import org.elteren.social.config.TwitterConfig;
import org.elteren.social.entity.TwitterUser;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/** 
 * This is a service to provide the login information using Twitter.
 * 
 */
public class TwitterService extends OAuthSocialService{

	private TwitterConfig twitterConfig;
	private RequestToken requestToken;
	private Twitter twitter;
	private TwitterUser twitterUser;

	private String accessToken;
	private String accessTokenSecret;


	public TwitterService(TwitterConfig twitterConfig,String currentDomain) {
		super(currentDomain);
		this.twitterConfig=twitterConfig;
	}

	@Override
	public String getAuthorizationUrl() {

		String authUrl="";
		try {

			// The numeric id has no "@", so isValidInstanceId rejects it and putInstance records
			// it as a pending login. That entry is dropped after the timeout unless the callback
			// replaces it with the provider@user-id form.
			instanceId=String.valueOf(SocialService.ServiceInstancesUtil.getNextId());
			String callBackUrl=super.getDynamicSocilServicecallBackUrl(instanceId, SocialEntityType.TWITTER);

			// set twitter auth object
			twitter = new TwitterFactory().getInstance();
			twitter.setOAuthConsumer(twitterConfig.getConsumerKey(), twitterConfig.getConsumerSecret());

			// get request token
			requestToken = twitter.getOAuthRequestToken(callBackUrl);
			// The instance is stored only after the request token is obtained; on TwitterException
			// nothing is stored and an empty string is returned.
			authUrl = requestToken.getAuthorizationURL();

			// store this instance.
			ServiceInstancesUtil.putInstance(instanceId, this);

			storeServiceExecutionResultStatus
			(ResponseStatus.SUCCESS);

		} catch (TwitterException e) {
			storeServiceExecutionResultStatus
			(ResponseStatus.FAIL,"2504","could not generate authorization url",null,null);
			e.printStackTrace();
		}
		return authUrl;
	}

	@Override
	protected void extractSocialCallbackResult(HttpServletRequest request) {

		extractAuthCallBackInfo(request);
	}

	@Override
	protected void storePrepairedClientRedirectUrl(HttpServletRequest request) {

		// getServiceInstance calls this after updateInstanceIdWithUniqueId, so instanceId is
		// already the unique form whenever a user id was read.
		clientRedirectUrl=super.getPrepairedClientCallBackUrl(instanceId, twitterConfig.getCallBackUrl(),SocialEntityType.TWITTER);

	}

	@Override
	public TwitterUser getLoginUserInfo() {

		// The profile is fetched at most once. On failure it is reset to null and the status set
		// to FAIL, so later calls return null without retrying.
		if(twitterUser==null && isServiceExecutionResultSuccess()){

			twitterUser=new TwitterUser();
			try {

				// Only the name and numeric id come from verifyCredentials, so email stays null.
				twitterUser.setEmail(null);
				twitterUser.setFullName(twitter.verifyCredentials().getName());
				twitterUser.setId(String.valueOf(twitter.verifyCredentials().getId()));

				storeServiceExecutionResultStatus
				(ResponseStatus.SUCCESS);

			} catch (TwitterException e) {
				storeServiceExecutionResultStatus
				(ResponseStatus.FAIL,"2501","could not retrive user profile details",
						String.valueOf(e.getErrorCode()),e.getErrorMessage());
				twitterUser=null;

				e.printStackTrace();
			}
		}
		return twitterUser;
	}

	@Override
	public SocialEntityType getSocialEntityType() {
		return SocialEntityType.TWITTER;
	}

	/**
	 * This is method to process user consent either accept or reject  
	 * 
	 * @param request
	 */
	private void extractAuthCallBackInfo(HttpServletRequest request) {

		AccessToken token;
		String verifier = request.getParameter("oauth_verifier");
		try {

			// A missing or blank verifier records FAIL 2502 without calling Twitter.
			if(StringUtils.isNotBlank(verifier)){
				token = twitter.getOAuthAccessToken(requestToken, verifier);
				this.accessToken = token.getToken();
				this.accessTokenSecret = token.getTokenSecret();

				storeServiceExecutionResultStatus
				(ResponseStatus.SUCCESS);
			}else{
				storeServiceExecutionResultStatus
				(ResponseStatus.FAIL,"2502","could not retrive access code",null,null);
			}
		} catch (TwitterException e) {
			String errorCode=String.valueOf(e.getErrorCode());
			String errorDescription=e.getErrorMessage();
			storeServiceExecutionResultStatus
			(ResponseStatus.FAIL,"2502","could not retrive access code",errorCode,errorDescription );
			e.printStackTrace();
		}
	}
}
