package org.elteren.common.util;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.HttpClients;

/**
 * Simple HTTP client that invokes a request against a url with the given method.
 * It honours the JVM's standard proxy and trust-store settings.
 *
 */
public class HttpRestClient {

	private String baseUrl;
	private HttpRestClientBuilder.MethodType method;

	private HttpRestClient(String baseUrl, HttpRestClientBuilder.MethodType method) {
		this.baseUrl = baseUrl;
		this.method = method;
	}

	/**
	 * invoke the request and return its response.
	 *
	 * @return {@link HttpRestClientResponse}
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public HttpRestClientResponse getHttpResponse() throws ClientProtocolException, IOException {
		return new HttpRestClientResponse(HttpClients.createSystem().execute(RequestBuilder.create(method.name()).setUri(baseUrl).build()));
	}

	/**
	 * Builder of {@link HttpRestClient}.
	 *
	 */
	public static class HttpRestClientBuilder {

		/**
		 * Supported http methods.
		 */
		public enum MethodType {
			GET
		}

		private String baseUrl;
		private MethodType method = MethodType.GET;

		/**
		 * allocates new builder.
		 * @return
		 */
		public static HttpRestClientBuilder create() {
			return new HttpRestClientBuilder();
		}

		/**
		 * set the url to be requested.
		 * @param baseUrl
		 * @return
		 */
		public HttpRestClientBuilder baseUrl(String baseUrl) {
			this.baseUrl = baseUrl;
			return this;
		}

		/**
		 * set the http method.
		 * @param method
		 * @return
		 */
		public HttpRestClientBuilder method(MethodType method) {
			this.method = method;
			return this;
		}

		/**
		 * build the client.
		 * @return
		 */
		public HttpRestClient build() {
			return new HttpRestClient(baseUrl, method);
		}
	}
}
