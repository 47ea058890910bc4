/*
 * Handles the browser coming back from a social network: it finds the pending service instance id
 * in the request and, when a service is found for it, redirects the browser to the client URL that
 * service has prepared.
 */
package org.elteren.social.controller;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.elteren.social.service.SocialService;

/**
 * Servlet implementation class AuthorizationController
 */
public class AuthorizationController extends HttpServlet {
	public AuthorizationController() {
		super();
	}

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String instanceId = "";
		// A null path becomes "", which splits into one element, so neither branch matches, no id
		// is found and nothing is written to the response.
		String path = StringUtils.defaultString(request.getPathInfo());
		// For "/facebook/42" the split gives ["", "facebook", "42"], three parts, so the id is
		// "42"; for "/google" it gives two parts and the id comes from the state parameter
		// instead.
		String[] pathComps = path.split("/");
		if (pathComps.length == 3) {
			instanceId = pathComps[2];
		} else if (pathComps.length == 2) {
			instanceId = request.getParameter("state");
		}
		if (StringUtils.isNotBlank(instanceId)) {
			SocialService socialService = SocialService.getServiceInstance(instanceId, request);
			// When no service matches the id, no redirect is sent.
			if (socialService != null) {
				String clientCallBackUrl = socialService.getPrepairedClientRedirectUrl();
				response.sendRedirect(clientCallBackUrl);
			}
		}
	}
}
