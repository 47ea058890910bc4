package org.elteren.common.util;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Encapsulates the response of a {@link HttpRestClient} request.
 *
 */
public class HttpRestClientResponse {

	/**
	 * OK for a 2xx reply, FAIL otherwise.
	 */
	public enum ResponseStatus {
		OK, FAIL
	}

	private HttpResponse response;

	/**
	 * Allocate response object.
	 *
	 * @param response
	 */
	public HttpRestClientResponse(HttpResponse response) {
		this.response = response;
	}

	/**
	 * get the status of the reply.
	 * @return
	 */
	public ResponseStatus getResponseStatus() {
		int code = response.getStatusLine().getStatusCode();
		return (code >= 200 && code < 300) ? ResponseStatus.OK : ResponseStatus.FAIL;
	}

	/**
	 * read the body of the reply as text.
	 * @return
	 * @throws IOException
	 */
	public String getResponseBody() throws IOException {
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
}
