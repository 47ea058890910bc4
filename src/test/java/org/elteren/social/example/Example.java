package org.elteren.social.example;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.elteren.social.common.type.SocialEntityType;
import org.elteren.social.common.type.SocialServiceExecutionResult;
import org.elteren.social.config.FaceBookConfig;
import org.elteren.social.config.GoogleConfig;
import org.elteren.social.config.LiveDoorConfig;
import org.elteren.social.config.MixiConfig;
import org.elteren.social.config.TwitterConfig;
import org.elteren.social.config.YahooJPConfig;
import org.elteren.social.controller.AuthorizationController;
import org.elteren.social.entity.SocialOpenIdUser;
import org.elteren.social.entity.SocialUser;
import org.elteren.social.service.FaceBookService;
import org.elteren.social.service.GoogleService;
import org.elteren.social.service.LiveDoorService;
import org.elteren.social.service.MixiService;
import org.elteren.social.service.SocialService;
import org.elteren.social.service.TwitterService;
import org.elteren.social.service.YahooJPService;

/**
 * Example web application: hosts {@link AuthorizationController} in embedded Jetty, starts a login
 * at /login?provider=... and shows its result at /done.
 */
public class Example {

	/**
	 * Starts the example on the port given as first argument, 8080 unless told.
	 *
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// A non-numeric first argument makes parseInt throw NumberFormatException; "9090" gives
		// port 9090, and no argument gives 8080.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Server server = start(port);
		System.out.println("example at http://localhost:" + port + "/login?provider=facebook");
		// Blocks the main thread until the server stops.
		server.join();
	}

	/**
	 * Starts the example on the given port, any free one for 0.
	 *
	 * @param port
	 * @return the started server
	 * @throws Exception
	 */
	public static Server start(int port) throws Exception {
		ServletContextHandler context = new ServletContextHandler();
		// The trailing wildcard lets the controller take call-backs with extra path segments;
		// LoginFlowTest expects OpenID call-backs under /social/callback/<provider>/.
		context.addServlet(AuthorizationController.class, "/social/callback/*");
		context.addServlet(LoginServlet.class, "/login");
		context.addServlet(DoneServlet.class, "/done");
		// Port 0 binds any free port; callers then read the real port from the server's connector,
		// as LoginFlowTest does.
		Server server = new Server(port);
		server.setHandler(context);
		server.start();
		return server;
	}

	/**
	 * Creates the provider's service and sends the browser to its authorization url.
	 */
	public static class LoginServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			// getByValue ignores case and gives null for a missing or unknown value
			// (SocialServiceRegistryTest checks "yahoojp" and null), so either case is answered
			// with 400.
			SocialEntityType type = SocialEntityType.getByValue(request.getParameter("provider"));
			if (type == null) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "unknown provider");
				return;
			}
			// Built from the port the request arrived on, so the site and done urls are also right
			// when the server was started on port 0; the host is always localhost.
			String site = "http://localhost:" + request.getLocalPort() + "/";
			String done = site + "done";
			// A switch expression over the enum has to cover every constant, so a new
			// SocialEntityType constant will not compile here until it gets a case.
			SocialService service = switch (type) {
			case FACEBOOK -> new FaceBookService(new FaceBookConfig("example-client-id", "example-client-secret", done), site);
			case GOOGLE -> new GoogleService(new GoogleConfig("example-client-id", "example-client-secret", done), site);
			case TWITTER -> new TwitterService(new TwitterConfig("example-consumer-key", "example-consumer-secret", done), site);
			case YAHOOJP -> new YahooJPService(new YahooJPConfig(done), site);
			case MIXI -> new MixiService(new MixiConfig(done), site);
			case LIVEDOOR -> new LiveDoorService(new LiveDoorConfig(done), site);
			};
			response.sendRedirect(service.getAuthorizationUrl());
		}
	}

	/**
	 * Shows, as plain text, the status and the user of the login named by instance_id.
	 */
	public static class DoneServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			// A missing or unknown instance_id gives null and a 404.
			SocialService service = SocialService.getServiceInstance(request.getParameter("instance_id"));
			if (service == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "unknown instance_id");
				return;
			}
			response.setContentType("text/plain;charset=UTF-8");
			PrintWriter out = response.getWriter();
			SocialServiceExecutionResult result = service.checkStatus();
			out.println("status: " + result.getResponseStatus());
			out.println("system: " + result.getSystemErrorCode() + " " + result.getSystemMessage());
			out.println("provider: " + result.getProviderErrorCode() + " " + result.getProviderMessage());
			// Null after a denied or failed login, as LoginFlowTest expects, so then only the
			// three status lines are printed.
			SocialUser user = service.getLoginUserInfo();
			if (user != null) {
				out.println("id: " + user.getId());
				out.println("full name: " + user.getFullName());
				out.println("email: " + user.getEmail());
				out.println("locale: " + user.getLocale());
			}
			// The pattern match is false for null, so the OpenID lines need no null check of their
			// own.
			if (user instanceof SocialOpenIdUser openIdUser) {
				out.println("first name: " + openIdUser.getFirstName());
				out.println("last name: " + openIdUser.getLastName());
				out.println("identifier: " + openIdUser.getIdentifier());
			}
		}
	}
}
