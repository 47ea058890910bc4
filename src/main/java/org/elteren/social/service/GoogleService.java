/*
 * Runs a Google OAuth 2 login with the Google API client library. getAuthorizationUrl registers
 * this object under a fresh id and sends that id as the state parameter together with a fixed
 * callback URL; the code that comes back is exchanged for a token response kept in the response
 * field; getLoginUserInfo uses that token to read the userinfo endpoint into a cached GoogleUser.
 * Each step records SUCCESS or FAIL, and the user lookup only runs after a success. The flow
 * object is rebuilt from googleConfig each time it is needed, never kept in a field.
 */
package org.elteren.social.service;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.elteren.social.common.type.ResponseStatus;
import org.elteren.social.common.type.SocialEntityType;
import org.elteren.social.config.GoogleConfig;
import org.elteren.social.entity.GoogleUser;

/**
 * Social Service implementation for Google social network.
 *
 */
public class GoogleService extends OAuthSocialService {

	private GoogleConfig googleConfig;
	/**
	 * Set by the code exchange and used later to build the credential for the profile request;
	 * null until the exchange succeeds.
	 */
	private GoogleTokenResponse response;
	private GoogleUser googleUser;

	/**
	 * These scopes ask for the user's profile and email address, which are the fields read in
	 * extractUserInfoFromJson.
	 */
	private static final List<String> SCOPES = Arrays.asList("https://www.googleapis.com/auth/userinfo.profile", "https://www.googleapis.com/auth/userinfo.email");

	/**
	 * allocates new google service object.
	 *
	 * @param googleConfig - Google configuration for a valid registered application
	 * @param currentDomain - current base domain for the caller
	 */
	public GoogleService(GoogleConfig googleConfig, String currentDomain) {
		super(currentDomain);
		this.googleConfig = googleConfig;
	}

	@Override
	public String getAuthorizationUrl() {
		instanceId = String.valueOf(ServiceInstancesUtil.getNextId());
		// The callback URL carries no id, so the id travels in state; this is why the controller
		// reads the "state" parameter when the path has only two parts.
		String callBackUrl = super.getFixedSocilServicecallBackUrl(SocialEntityType.GOOGLE);
		GoogleAuthorizationCodeFlow flow = getGoogleAuthorizationCodeFlow();
		// The state value comes back unchanged on the callback, which is how this instance is
		// found again.
		String authUrl = flow.newAuthorizationUrl().setState(instanceId).setRedirectUri(callBackUrl).build();
		ServiceInstancesUtil.putInstance(instanceId, this);
		storeServiceExecutionResultStatus(ResponseStatus.SUCCESS);
		return authUrl;
	}

	@Override
	protected void extractSocialCallbackResult(HttpServletRequest request) {
		extractCallBackInfo(request);
	}

	@Override
	protected void storePrepairedClientRedirectUrl(HttpServletRequest request) {
		clientRedirectUrl = super.getPrepairedClientCallBackUrl(instanceId,  googleConfig.getCallBackUrl(), SocialEntityType.GOOGLE);
	}

	@Override
	public GoogleUser getLoginUserInfo() {
		try {
			if (googleUser == null && super.isServiceExecutionResultSuccess()) {
				// Wraps the stored token response in a credential that the request factory uses to
				// sign the userinfo request.
				Credential credential = getGoogleAuthorizationCodeFlow().createAndStoreCredential(response, null);
				HttpRequestFactory requestFactory = new NetHttpTransport().createRequestFactory(credential);

				GenericUrl url = new GenericUrl("https://www.googleapis.com/oauth2/v1/userinfo");
				HttpRequest request = requestFactory.buildGetRequest(url);
				// This is a GET with no body; the header only sets the declared content type.
				request.getHeaders().setContentType("application/json");
				String jsonInfo = request.execute().parseAsString();
				googleUser = extractUserInfoFromJson(jsonInfo);
			}
			// Returns the cached user, or null when the status is not success and nothing was
			// fetched.
			return googleUser;
		} catch (IOException e) {
			storeServiceExecutionResultStatus(ResponseStatus.FAIL, "2501", "could not retrive user profile details", null, null);
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public SocialEntityType getSocialEntityType() {
		return SocialEntityType.GOOGLE;
	}

	private GoogleUser extractUserInfoFromJson(String jsonData) {
		// A blank body returns null and leaves the status as it was.
		if (StringUtils.isNotBlank(jsonData)) {
			JsonParser parser = new JsonParser();
			JsonObject obj = (JsonObject) parser.parse(jsonData);
			GoogleUser googleUser = new GoogleUser();
			// Gson returns null for a missing key but JsonNull.INSTANCE for an explicit JSON null,
			// and calling getAsString on JsonNull throws, so both cases are mapped to "".
			googleUser.setEmail((obj.get("email") != null && obj.get("email") != JsonNull.INSTANCE)?obj.get("email").getAsString():"");
			googleUser.setFullName((obj.get("name") != null && obj.get("name") != JsonNull.INSTANCE)?obj.get("name").getAsString():"");
			googleUser.setId((obj.get("id") != null && obj.get("id") != JsonNull.INSTANCE)?obj.get("id").getAsString():"");
			googleUser.setLocale((obj.get("locale") != null && obj.get("locale") != JsonNull.INSTANCE)?obj.get("locale").getAsString():"");
			storeServiceExecutionResultStatus(ResponseStatus.SUCCESS);
			return googleUser;
		}
		return null;
	}

	/**
	 * A new transport and JSON factory are built on every call; the secrets are registered as the
	 * "installed" client type.
	 */
	private GoogleAuthorizationCodeFlow getGoogleAuthorizationCodeFlow() {
		HttpTransport httpTransport = new NetHttpTransport();
		JacksonFactory jsonFactory = new JacksonFactory();
		GoogleClientSecrets.Details details = new GoogleClientSecrets.Details();
		details.setClientId(googleConfig.getClientId());
		details.setClientSecret(googleConfig.getClientSecret());
		GoogleClientSecrets clientSecrets = new GoogleClientSecrets();
		clientSecrets.setInstalled(details);
		// Offline access asks Google for a refresh token as well, and the forced approval prompt
		// shows the consent screen on every login.
		return new GoogleAuthorizationCodeFlow.Builder(httpTransport, jsonFactory, clientSecrets, SCOPES).setAccessType("offline").setApprovalPrompt("force").build();
	}

	private void extractCallBackInfo(HttpServletRequest request) {
		String authCode = request.getParameter("code");
		// A missing code records FAIL 2502 with Google's error parameter, such as "access_denied",
		// as both provider code and message.
		if (StringUtils.isBlank(authCode)) {
			String errorCode = request.getParameter("error");
			storeServiceExecutionResultStatus(ResponseStatus.FAIL, "2502", "could not retrive access code", errorCode, errorCode);
		} else {
			exchangeAccessCodeForRequestToken(authCode);
		}
	}

	private void exchangeAccessCodeForRequestToken(String authCode) {
		String callBackUrl = super.getFixedSocilServicecallBackUrl(SocialEntityType.GOOGLE);
		// auth code
		GoogleAuthorizationCodeTokenRequest tokenRequest = getGoogleAuthorizationCodeFlow().newTokenRequest(authCode);
		// Google rejects the exchange unless this redirect URI matches the one used in
		// getAuthorizationUrl, so both use the same fixed URL.
		tokenRequest.setRedirectUri(callBackUrl);
		try {
			response = tokenRequest.execute();
			storeServiceExecutionResultStatus(ResponseStatus.SUCCESS);
		} catch (IOException e) {
			// The response field keeps its previous value, but the FAIL status stops
			// getLoginUserInfo from using it.
			storeServiceExecutionResultStatus(ResponseStatus.FAIL, "2503", "could not retrive the access token", null, null);
			e.printStackTrace();
		}
	}
}
