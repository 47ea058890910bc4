/*
 * Runs whole logins the way a browser does: an HttpClient that follows every redirect talks to
 * Example on a free port and to the providers of ProviderStubs. A login loads the provider's form
 * page, then requests the same url again with the typed fields and a decision appended. The chain
 * of redirects passes the provider and the call-back controller and ends at /done. The instance_id
 * in the /done url names the SocialService that each test then fetches from the registry to check
 * its status and user. The stub providers are started once per JVM, and the Example server is
 * stopped after all tests.
 */
package org.elteren.social.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.elteren.social.common.type.ResponseStatus;
import org.elteren.social.common.type.SocialServiceExecutionResult;
import org.elteren.social.entity.SocialOpenIdUser;
import org.elteren.social.entity.SocialUser;
import org.elteren.social.service.SocialService;
import org.elteren.social.stubs.ProviderStubs;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Logins through the example's Jetty and the stand-in providers, as a browser runs them.
 */
class LoginFlowTest {

	/**
	 * Redirect.ALWAYS also follows a redirect from https to http, which NORMAL would refuse;
	 * logins go from the https provider pages back to the http example site.
	 */
	private static final HttpClient BROWSER = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build();
	private static Server example;
	private static String site;

	@BeforeAll
	static void start() throws Exception {
		// Reads the javax.net.ssl.trustStore and trustStorePassword system properties, so both
		// must be set for the JVM that runs these tests.
		ProviderStubs.start();
		example = Example.start(0);
		// Example.start(0) binds a free port; the real one is only known from the first connector.
		site = "http://localhost:" + ((ServerConnector) example.getConnectors()[0]).getLocalPort() + "/";
	}

	@AfterAll
	static void stop() throws Exception {
		// Only the example site stops; ProviderStubs has no stop, and a later start returns at
		// once because its started flag is still set.
		example.stop();
	}

	static HttpResponse<String> get(String url) throws Exception {
		return BROWSER.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Starts a login, fills the provider's form with the given fields and returns the page it ends on.
	 */
	static HttpResponse<String> login(String provider, String form) throws Exception {
		HttpResponse<String> loginPage = get(site + "login?provider=" + provider);
		assertTrue(loginPage.body().contains("<form"), loginPage.body());
		// loginPage.uri() is the url of the form page after all redirects and already carries the
		// provider's own query, so the typed fields follow with "&". For example
		// ...dialog/oauth?client_id=...&redirect_uri=...&id=1001&decision=allow.
		return get(loginPage.uri() + "&" + form);
	}

	static String instanceId(HttpResponse<String> done) {
		assertEquals("/done", done.uri().getPath(), done.body());
		// getQuery gives the decoded query. Its first parameter must be instance_id and another
		// must follow it: "instance_id=google@1001-x&state=s" gives "google@1001-x". In any other
		// form the regex does not match and the whole query comes back.
		return done.uri().getQuery().replaceFirst("^instance_id=([^&]*)&.*", "$1");
	}

	/**
	 * Logs the account in twice and returns the first login's page, after checking that its instance id
	 * names the provider and the account, and that the second login got another one.
	 */
	static HttpResponse<String> loginTwice(String provider, String form, String accountId) throws Exception {
		HttpResponse<String> done = login(provider, form);
		// Instance ids are expected to read provider@account-suffix, e.g. facebook@1001-....
		assertTrue(instanceId(done).startsWith(provider + "@" + accountId + "-"), instanceId(done));
		// A second login of the same account has to get a new id, so it does not reuse the first
		// login's registry entry.
		assertNotEquals(instanceId(done), instanceId(login(provider, form)));
		return done;
	}

	/**
	 * An empty unquoted CsvSource value becomes null. So for Twitter, whose verify_credentials
	 * reply here holds only id and name, email and locale are expected as null.
	 */
	@ParameterizedTest
	@CsvSource({ "facebook, ann@example.com, en_US", "google, ann@example.com, en_US", "twitter, ," })
	void typedAccountIsTheLoginUser(String provider, String email, String locale) throws Exception {
		// The same form goes to all three providers; each uses only the fields it knows.
		SocialService service = SocialService.getServiceInstance(instanceId(loginTwice(provider, "id=1001&name=Ann+Lee&email=ann%40example.com&locale=en_US&decision=allow", "1001")));
		assertEquals(ResponseStatus.SUCCESS, service.checkStatus().getResponseStatus());
		SocialUser user = service.getLoginUserInfo();
		assertEquals("1001", user.getId());
		assertEquals("Ann Lee", user.getFullName());
		assertEquals(email, user.getEmail());
		assertEquals(locale, user.getLocale());
	}

	@ParameterizedTest
	@CsvSource({ "yahoo_jp, http://me.yahoo.co.jp/id/u7", "mixi, https://mixi.jp/id/u7", "livedoor, http://livedoor.com/id/u7" })
	void typedOpenIdAccountIsTheLoginUser(String provider, String identifier) throws Exception {
		HttpResponse<String> done = loginTwice(provider, "user_id=u7&first=Chie&last=Sato&email=chie%40example.jp&decision=allow", "u7");
		// The response before /done is the controller's call-back that redirected there; its path
		// shows the call-back url the library gave the OpenID provider.
		String callBack = done.previousResponse().get().uri().getPath();
		assertTrue(callBack.startsWith("/social/callback/" + provider + "/"), callBack);

		SocialService service = SocialService.getServiceInstance(instanceId(done));
		assertEquals(ResponseStatus.SUCCESS, service.checkStatus().getResponseStatus());
		SocialOpenIdUser user = service.getLoginUserInfo();
		assertEquals("u7", user.getId());
		assertEquals("chie@example.jp", user.getEmail());
		assertEquals("Chie", user.getFirstName());
		assertEquals("Sato", user.getLastName());
		// The claimed identifier that ProviderStubs builds from the site and the typed user_id,
		// which is why mixi, reached over https, expects an https identifier.
		assertEquals(identifier, user.getIdentifier());
	}

	@Test
	void profileWithoutEmailOrLocale() throws Exception {
		// Nothing is typed for email or locale, so the provider's profile leaves both fields out;
		// the library is expected to give empty strings rather than null.
		SocialUser user = SocialService.getServiceInstance(instanceId(login("google", "id=1002&name=Bo+Kim&decision=allow"))).getLoginUserInfo();
		assertEquals("Bo Kim", user.getFullName());
		assertEquals("", user.getEmail());
		assertEquals("", user.getLocale());
	}

	/**
	 * Empty CSV values are null. The Facebook provider code and message come from the error_code,
	 * error_reason and error_description of its deny redirect, and Google's from
	 * error=access_denied. The system code is 2502 for the OAuth providers and 2505 for the OpenID
	 * ones.
	 */
	@ParameterizedTest
	@CsvSource({ "facebook, 2502, 200, user_denied (Permissions error)", "google, 2502, access_denied, access_denied", "twitter, 2502, ,",
			"yahoo_jp, 2505, ,", "mixi, 2505, ,", "livedoor, 2505, ," })
	void deniedLoginFails(String provider, String systemCode, String providerCode, String providerMessage) throws Exception {
		HttpResponse<String> done = login(provider, "decision=deny");
		SocialServiceExecutionResult result = SocialService.getServiceInstance(instanceId(done)).checkStatus();
		assertEquals(ResponseStatus.FAIL, result.getResponseStatus());
		assertEquals(systemCode, result.getSystemErrorCode());
		assertEquals(providerCode, result.getProviderErrorCode());
		assertEquals(providerMessage, result.getProviderMessage());
		// A denied login is expected to leave no user.
		assertNull(SocialService.getServiceInstance(instanceId(done)).getLoginUserInfo());
	}

	@Test
	void forgedCodeGivesNoUser() throws Exception {
		HttpResponse<String> loginPage = get(site + "login?provider=facebook");
		// Takes the call-back url from the redirect_uri of the Facebook page without filling its
		// form, then calls it with a code never issued, which the token endpoint refuses; 2503 is
		// the system code then expected.
		String callBack = loginPage.uri().getQuery().replaceFirst(".*redirect_uri=([^&]*).*", "$1");
		SocialServiceExecutionResult result = SocialService.getServiceInstance(instanceId(get(callBack + "?code=forged"))).checkStatus();
		assertEquals(ResponseStatus.FAIL, result.getResponseStatus());
		assertEquals("2503", result.getSystemErrorCode());
	}

	@ParameterizedTest
	@ValueSource(strings = { "social/callback/google?code=any", "social/callback/facebook/unknown?code=any" })
	void callBackWithoutKnownInstanceIdDoesNothing(String callBack) throws Exception {
		// One url has no instance id in its path and the other names one that is not registered;
		// both are expected to get a plain 200 with an empty body.
		HttpResponse<String> response = get(site + callBack);
		assertEquals(200, response.statusCode());
		assertEquals("", response.body());
	}
}
