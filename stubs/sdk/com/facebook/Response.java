// Stand-in for the Facebook SDK (sign-in and sharing), which the game ships; only what the plug-ins use.
package com.facebook;

public class Response {
	private final FacebookRequestError error;

	Response(FacebookRequestError error) {
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
