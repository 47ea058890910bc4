/*
 * Stand-in sign-in providers for local runs and tests, not the real services: Facebook, Google and
 * Twitter as the library and its OAuth libraries call them, and Yahoo! JAPAN, mixi and livedoor as
 * OpenID 2.0 providers (openid4java's own provider side), on 127.0.0.1:80 and :443, told apart by
 * the Host header. stubs/hosts points the provider hosts here (-Djdk.net.hosts.file) and the build's
 * keytool certificate (-Djavax.net.ssl.trustStore) is both their key and the callers' trust.
 * Each login page is a form where the user types the account and allows or denies; every value
 * returned about the user comes from that form. Codes and tokens are issued per login; an unknown
 * one is refused. No signature or client secret is checked.
 */
package org.elteren.social.stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.openid4java.message.AuthRequest;
import org.openid4java.message.AuthSuccess;
import org.openid4java.message.DirectError;
import org.openid4java.message.Message;
import org.openid4java.message.ParameterList;
import org.openid4java.message.ax.AxMessage;
import org.openid4java.message.ax.FetchRequest;
import org.openid4java.message.ax.FetchResponse;
import org.openid4java.server.ServerManager;

/**
 * Starts the stand-in providers.
 */
public class ProviderStubs {

	private static final String[] OAUTH_FIELDS = { "id", "name", "email", "locale" };
	/** typed at an OpenID login, named as the attributes that the library fetches */
	private static final String[] OPENID_FIELDS = { "user_id", "first", "last", "email" };
	private static final List<String> OPENID_HOSTS = List.of("me.yahoo.co.jp", "mixi.jp", "livedoor.com");
	private static final Pattern OAUTH_HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	/** issued codes and tokens, each to the account typed at its login */
	private static final Map<String, Map<String, String>> GRANTS = new ConcurrentHashMap<>();
	/** an OpenID provider for each endpoint */
	private static final Map<String, ServerManager> OPENID_PROVIDERS = new ConcurrentHashMap<>();
	private static boolean started;

	/**
	 * Starts the stand-ins, then the main class named by the first argument with the other arguments.
	 *
	 * @param args
	 * @throws Throwable
	 */
	public static void main(String[] args) throws Throwable {
		start();
		System.out.println("stand-in providers answer on 127.0.0.1:80 and :443");
		if (args.length > 0) {
			Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
		}
	}

	/**
	 * Starts the stand-ins once in this JVM.
	 *
	 * @throws Exception
	 */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password), password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] { HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https }) {
			server.createContext("/", ProviderStubs::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		started = true;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			Map<String, String> params = params(exchange);
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			params.putAll(oauthHeader(authorization));
			if (OPENID_HOSTS.contains(host)) {
				openId(exchange, params, (exchange instanceof HttpsExchange ? "https://" : "http://") + host);
				return;
			}
			switch (host + exchange.getRequestURI().getPath()) {
			case "www.facebook.com/v2.2/dialog/oauth" -> oauthLogin(exchange, params, "error=access_denied&error_code=200&error_reason=user_denied&error_description=Permissions+error");
			case "graph.facebook.com/v2.2/oauth/access_token" -> exchangeCode(exchange, params.get("code"), token -> "access_token=" + token + "&expires=5183999", "text/plain");
			case "graph.facebook.com/v2.2/me" -> userJson(exchange, GRANTS.get(String.valueOf(params.get("access_token"))), OAUTH_FIELDS);
			case "accounts.google.com/o/oauth2/auth" -> oauthLogin(exchange, params, "error=access_denied");
			case "oauth2.googleapis.com/token" -> exchangeCode(exchange, params.get("code"), token -> "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}", "application/json");
			// The token is only read from a Bearer header; Google's userinfo endpoint also accepts
			// it as an access_token query parameter.
			case "www.googleapis.com/oauth2/v1/userinfo" -> userJson(exchange, GRANTS.get(String.valueOf(authorization).replaceFirst("^Bearer ", "")), OAUTH_FIELDS);
			case "api.twitter.com/oauth/request_token" -> {
				Map<String, String> pending = new HashMap<>();
				pending.put("callback", params.get("oauth_callback"));
				send(exchange, 200, "text/plain", "oauth_token=" + issue(pending) + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
			}
			case "api.twitter.com/oauth/authorize" -> twitterLogin(exchange, params);
			case "api.twitter.com/oauth/access_token" -> {
				Map<String, String> account = GRANTS.remove(String.valueOf(params.get("oauth_token")));
				if (account == null || !String.valueOf(account.get("verifier")).equals(params.get("oauth_verifier"))) {
					send(exchange, 401, "text/plain", "unknown request token or verifier");
				} else {
					send(exchange, 200, "text/plain", "oauth_token=" + issue(account) + "&oauth_token_secret=" + UUID.randomUUID() + "&user_id=" + account.get("id") + "&screen_name=" + encode(account.get("name")));
				}
			}
			// Any token in GRANTS is accepted, a request token as well, and only id and name are
			// returned; Twitter accepts only access tokens here and returns a much fuller user
			// object.
			case "api.twitter.com/1.1/account/verify_credentials.json" -> userJson(exchange, GRANTS.get(String.valueOf(params.get("oauth_token"))), "id", "name");
			default -> send(exchange, 404, "text/plain", "not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	/** Facebook's and Google's login page: allow redirects with a code, deny with the provider's error. */
	private static void oauthLogin(HttpExchange exchange, Map<String, String> params, String denied) throws IOException {
		if (loginPage(exchange, params, OAUTH_FIELDS)) {
			// Redirects to whatever redirect_uri the request names; Facebook and Google only
			// redirect to urls registered for the client, and they refuse a code exchange whose
			// redirect_uri differs from the login's.
			String redirect = withQuery(params.get("redirect_uri"), "allow".equals(params.get("decision")) ? "code=" + issue(pick(params, OAUTH_FIELDS)) : denied);
			redirect(exchange, params.containsKey("state") ? redirect + "&state=" + encode(params.get("state")) : redirect);
		}
	}

	private static void twitterLogin(HttpExchange exchange, Map<String, String> params) throws IOException {
		String requestToken = String.valueOf(params.get("oauth_token"));
		Map<String, String> pending = GRANTS.get(requestToken);
		if (pending == null) {
			send(exchange, 400, "text/plain", "unknown request token");
		} else if (loginPage(exchange, params, OAUTH_FIELDS)) {
			if ("allow".equals(params.get("decision"))) {
				pending.putAll(pick(params, OAUTH_FIELDS));
				pending.put("verifier", UUID.randomUUID().toString());
				redirect(exchange, withQuery(pending.get("callback"), "oauth_token=" + requestToken + "&oauth_verifier=" + pending.get("verifier")));
			} else {
				GRANTS.remove(requestToken);
				redirect(exchange, withQuery(pending.get("callback"), "denied=" + requestToken));
			}
		}
	}

	/**
	 * An OpenID 2.0 provider at site/server: Yadis discovery names it as OP identifier at the site and
	 * as signon service of each claimed identifier site/id/...
	 */
	private static void openId(HttpExchange exchange, Map<String, String> params, String site) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String endpoint = site + "/server";
		if (!path.equals("/server")) {
			String type = path.startsWith("/id/") ? "signon" : "server";
			send(exchange, 200, "application/xrds+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xrds:XRDS xmlns:xrds=\"xri://$xrds\" xmlns=\"xri://$xrd*($v*2.0)\"><XRD version=\"2.0\"><Service><Type>http://specs.openid.net/auth/2.0/" + type + "</Type><URI>" + endpoint + "</URI></Service></XRD></xrds:XRDS>");
			return;
		}
		ServerManager provider = OPENID_PROVIDERS.computeIfAbsent(endpoint, url -> {
			ServerManager manager = new ServerManager();
			manager.setOPEndpointUrl(url);
			return manager;
		});
		Map<String, String> openIdParams = new HashMap<>(params);
		openIdParams.keySet().removeIf(name -> !name.startsWith("openid."));
		ParameterList request = new ParameterList(openIdParams);
		Message reply;
		switch (String.valueOf(params.get("openid.mode"))) {
		case "associate" -> reply = provider.associationResponse(request);
		case "check_authentication" -> reply = provider.verify(request);
		case "checkid_setup" -> {
			if (!loginPage(exchange, params, OPENID_FIELDS)) {
				return;
			}
			if ("allow".equals(params.get("decision"))) {
				String claimedId = site + "/id/" + encode(params.get("user_id"));
				reply = provider.authResponse(request, claimedId, claimedId, true, false);
				if (reply instanceof AuthSuccess success) {
					AuthRequest authRequest = AuthRequest.createAuthRequest(request, provider.getRealmVerifier());
					if (authRequest.hasExtension(AxMessage.OPENID_NS_AX)) {
						success.addExtension(FetchResponse.createFetchResponse((FetchRequest) authRequest.getExtension(AxMessage.OPENID_NS_AX), pick(params, OPENID_FIELDS)));
					}
					provider.sign(success);
				}
			} else {
				reply = provider.authResponse(request, null, null, false);
			}
			redirect(exchange, reply.getDestinationUrl(true));
			return;
		}
		default -> reply = DirectError.createDirectError("unknown openid.mode");
		}
		send(exchange, 200, "text/plain", reply.keyValueFormEncoding());
	}

	/**
	 * Shows the login form until the user has decided: its hidden fields carry the request's parameters.
	 *
	 * @return true when the user has allowed or denied
	 */
	private static boolean loginPage(HttpExchange exchange, Map<String, String> params, String... fields) throws IOException {
		if (params.containsKey("decision")) {
			return true;
		}
		StringBuilder html = new StringBuilder("<html><body><h1>" + escape(exchange.getRequestHeaders().getFirst("Host")) + " (stand-in)</h1><form method='get'>");
		params.forEach((name, value) -> html.append("<input type='hidden' name='" + escape(name) + "' value='" + escape(value) + "'>"));
		for (String field : fields) {
			html.append("<p>" + field + " <input name='" + field + "'></p>");
		}
		html.append("<button name='decision' value='allow'>Allow</button> <button name='decision' value='deny'>Deny</button></form></body></html>");
		send(exchange, 200, "text/html;charset=UTF-8", html.toString());
		return false;
	}

	private static void exchangeCode(HttpExchange exchange, String code, Function<String, String> reply, String type) throws IOException {
		Map<String, String> account = code == null ? null : GRANTS.remove(code);
		if (account == null) {
			send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
		} else {
			send(exchange, 200, type, reply.apply(issue(account)));
		}
	}

	private static void userJson(HttpExchange exchange, Map<String, String> account, String... fields) throws IOException {
		if (account == null) {
			send(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}");
		} else {
			// like the providers, leaves out what the account lacks
			Map<String, String> user = pick(account, fields);
			user.values().removeIf(String::isEmpty);
			send(exchange, 200, "application/json", new Gson().toJson(user));
		}
	}

	private static String issue(Map<String, String> account) {
		String token = UUID.randomUUID().toString();
		GRANTS.put(token, account);
		return token;
	}

	private static Map<String, String> pick(Map<String, String> from, String... fields) {
		Map<String, String> picked = new LinkedHashMap<>();
		for (String field : fields) {
			picked.put(field, from.getOrDefault(field, ""));
		}
		return picked;
	}

	/** the query's and a form body's parameters */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String query : new String[] { exchange.getRequestURI().getRawQuery(), body }) {
			for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
				String[] nameValue = pair.split("=", 2);
				params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	private static Map<String, String> oauthHeader(String authorization) {
		Map<String, String> params = new HashMap<>();
		Matcher matcher = OAUTH_HEADER_PARAM.matcher(authorization == null ? "" : authorization);
		while (matcher.find()) {
			params.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
		}
		return params;
	}

	/** the call-back url with the given parameters added to its query */
	private static String withQuery(String url, String query) {
		return url + (url.contains("?") ? "&" : "?") + query;
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		send(exchange, 302, "text/plain", location);
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (!head) {
				out.write(bytes);
			}
		}
	}
}
