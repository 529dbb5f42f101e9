// Stand-in for the Facebook SDK's graph response: its error, or null.
package com.facebook;

public class GraphResponse {
	private final FacebookException error;

	public GraphResponse(FacebookException error) {
		this.error = error;
	}

	/**
	 * Returns a FacebookException here, whereas the Facebook SDK's GraphResponse.getError gives a
	 * FacebookRequestError.
	 */
	public FacebookException getError() {
		return error;
	}
}
