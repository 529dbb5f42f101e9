// Stand-in for the Facebook SDK's access token: the token string that the sign-in answered with.
package com.facebook;

public class AccessToken {
	private final String token;

	public AccessToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
