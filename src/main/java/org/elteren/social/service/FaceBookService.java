/*
 * Runs a Facebook OAuth login in three steps on one object. getAuthorizationUrl gives the object a
 * fresh instance id, registers it under that id and returns the login dialog URL whose callback is
 * built from the id. When the callback arrives, extractSocialCallbackResult exchanges the returned
 * code for an access token, and getLoginUserInfo then reads the Graph "me" endpoint with that
 * token and caches the user it parses. Each step records SUCCESS or FAIL with codes, and the
 * profile lookup only runs while the last recorded status is success. The fields instanceId and
 * accessToken carry state between the steps, so the calls must happen in this order.
 */
package org.elteren.social.service;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.elteren.common.util.HttpRestClient;
import org.elteren.common.util.HttpRestClientResponse;
import org.elteren.social.common.type.ResponseStatus;
import org.elteren.social.common.type.SocialEntityType;
import org.elteren.social.config.FaceBookConfig;
import org.elteren.social.entity.FaceBookUser;

/**
 * Social Service implementation for Facebook social network.
 *
 */
public class FaceBookService extends OAuthSocialService {
	public static final String FB_API_VERSION = "v2.2";

	/**
	 * The angle-bracket markers in both templates are swapped for literal values with
	 * String.replace before the URL is used.
	 */
	private final String loginShowingUrl = "https://www.facebook.com/" + FB_API_VERSION + "/dialog/oauth?client_id=<client-id>&redirect_uri=<redirect-uri>&response_type=code";
	private final String accessTokenUrl = "https://graph.facebook.com/" + FB_API_VERSION + "/oauth/access_token?client_id=<client-id>&redirect_uri=<redirect-uri>&client_secret=<client-secret>&code=<code>";
	private FaceBookConfig faceBookConfig = null;
	private FaceBookUser facebookUser;

	/**
	 * Both stay null until a callback carrying a code arrives; accessToken also stays null when
	 * the exchange fails.
	 */
	private String code = null;
	private String accessToken = null;

	/**
	 * allocates new facebook service object.
	 *
	 * @param faceBookConfig - FaceBook configuration for a valid registered application
	 * @param currentDomain - current base domain for the caller
	 */
	public FaceBookService(FaceBookConfig faceBookConfig, String currentDomain) {
		super(currentDomain);
		this.faceBookConfig = faceBookConfig;
	}

	@Override
	public String getAuthorizationUrl() {
		// Every call draws a new id, so a second call registers the same object again under
		// another id.
		instanceId = String.valueOf(ServiceInstancesUtil.getNextId());
		String callBackUrl = super.getDynamicSocilServicecallBackUrl(instanceId, SocialEntityType.FACEBOOK);

		// replace url dynamic data ;
		String authorizationUrl = loginShowingUrl.replace("<client-id>", faceBookConfig.getClientId());
		authorizationUrl = authorizationUrl.replace("<redirect-uri>", callBackUrl);

		// Registration has to happen before the user returns, because the callback finds this
		// object by the id embedded in its URL.
		ServiceInstancesUtil.putInstance(instanceId, this);
		// Resets the status, so a failure from an earlier attempt does not block the profile
		// lookup in this new flow.
		storeServiceExecutionResultStatus(ResponseStatus.SUCCESS);

		return authorizationUrl;
	}

	private void extractAuthCallBackInfo(HttpServletRequest request) {
		// A code leads to the token exchange; an error leads to FAIL 2502; a callback with neither
		// leaves the status unchanged.
		if (request.getParameter("code") != null) {
			code = request.getParameter("code");
			accessToken = getAccessToken(code);
			if (accessToken != null) {
				storeServiceExecutionResultStatus(ResponseStatus.SUCCESS);
			} else {
				storeServiceExecutionResultStatus(ResponseStatus.FAIL, "2503", "could not retrive the access token", null, null);
			}
		} else if (request.getParameter("error") != null) {
			// error response social network user (resource owner) has not
			// approved access :(

			String errorCode = request.getParameter("error_code");
			String reason = request.getParameter("error_reason");
			String description = request.getParameter("error_description");
			// For example, "user_denied" and "Permissions error" give "user_denied (Permissions
			// error)"; a missing parameter shows up as the text "null".
			String errorDescription = reason + " (" + description + ")";

			storeServiceExecutionResultStatus(ResponseStatus.FAIL, "2502", "could not retrive access code", errorCode, errorDescription);
		}
	}

	private String getAccessToken(String code) {
		// render URL for getting access token from Facebook
		String accessToken = null;
		String url = accessTokenUrl.replace("<client-id>", faceBookConfig.getClientId());
		// OAuth requires this redirect URI to match the one sent with the authorization request,
		// so it is rebuilt from the same instanceId.
		url = url.replace("<redirect-uri>", super.getDynamicSocilServicecallBackUrl(instanceId, SocialEntityType.FACEBOOK));
		url = url.replace("<client-secret>", faceBookConfig.getClientSecret());
		url = url.replace("<code>", code);
		HttpRestClientResponse response = super.getHttpExecutedResult(url, HttpRestClient.HttpRestClientBuilder.MethodType.GET);
		// A null or non-OK response leaves the token null, which the caller records as FAIL 2503.
		if (response != null && response.getResponseStatus() == HttpRestClientResponse.ResponseStatus.OK) {
			// body is of the form access_token=...&expires=...
			try {
				String[] urlParts = response.getResponseBody().split("&");
				// A body like "access_token=abc&expires=5183" has exactly two parts; the part
				// starting with "access_token" splits into ["access_token", "abc"], giving "abc".
				// Any other shape, such as an extra parameter or a second '=' inside the token,
				// leaves the token null.
				if (urlParts.length == 2) {
					for (int index = 0; index < urlParts.length; index++) {
						String fragment = urlParts[index];
						if (fragment.startsWith("access_token")) {
							String[] fragmentParts = fragment.split("=");
							if (fragmentParts.length == 2) {
								//it's access_token
								accessToken = fragmentParts[1];
								break;
							}
						}

					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return accessToken;
	}

	@Override
	protected void extractSocialCallbackResult(HttpServletRequest request) {
		extractAuthCallBackInfo(request);
	}

	@Override
	protected void storePrepairedClientRedirectUrl(HttpServletRequest request) {
		// The redirect URL is built from the configured callback together with this flow's
		// instanceId.
		clientRedirectUrl = super.getPrepairedClientCallBackUrl(instanceId, faceBookConfig.getCallBackUrl(),SocialEntityType.FACEBOOK);
	}

	@Override
	public FaceBookUser getLoginUserInfo() {
		// The profile is fetched at most once per object and only after a successful status; later
		// calls return the cached user.
		if (facebookUser == null && isServiceExecutionResultSuccess()) {
			// we have data to be used
			StringBuilder url = new StringBuilder();
			url.append("https://graph.facebook.com/" + FB_API_VERSION + "/me?");
			url.append("access_token=");
			url.append(accessToken);
			HttpRestClientResponse response = super.getHttpExecutedResult(url.toString(), HttpRestClient.HttpRestClientBuilder.MethodType.GET);
			if (response != null && response.getResponseStatus() == HttpRestClientResponse.ResponseStatus.OK) {
				try {
					// Parsing sets the facebookUser field and records SUCCESS, so the next call
					// returns the cached value.
					return extractFaceBookUserInfo(response.getResponseBody());
				} catch (IOException e) {
					storeServiceExecutionResultStatus(ResponseStatus.FAIL, "2501", "could not retrive user profile details", null, null);
					e.printStackTrace();
				}
			} else {
				// Any HTTP failure, including an expired or missing token, records FAIL 2501.
				storeServiceExecutionResultStatus(ResponseStatus.FAIL, "2501", "required user to login. use 'getAuthorizationUrl' method", null, "error occured while obtaining user details");
			}
		}
		// Null when no profile was fetched, either because the status is FAIL or because the
		// request failed.
		return facebookUser;
	}

	@Override
	public SocialEntityType getSocialEntityType() {
		return SocialEntityType.FACEBOOK;
	}

	private FaceBookUser extractFaceBookUserInfo(String responseBody) {
		JsonParser parser = new JsonParser();
		// The cast fails if the body is not a JSON object; fields missing from the object become
		// "".
		JsonObject obj = (JsonObject) parser.parse(responseBody);
		if (obj != null) {
			facebookUser = new FaceBookUser();
			facebookUser.setEmail((obj.get("email") != null) ?obj.get("email").getAsString():"");
			facebookUser.setFullName((obj.get("name") != null)?obj.get("name").getAsString():"");
			facebookUser.setLocale((obj.get("locale") != null)?obj.get("locale").getAsString():"");
			facebookUser.setId((obj.get("id") != null )?obj.get("id").getAsString():"");
			storeServiceExecutionResultStatus(ResponseStatus.SUCCESS);
		}
		return facebookUser;
	}
}
