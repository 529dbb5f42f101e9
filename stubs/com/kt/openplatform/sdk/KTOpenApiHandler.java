// Stand-in for KT's ucloud open-platform SDK (the cloud service is not rebuilt here): a handler
// that keeps the API key and secret it was created with.
package com.kt.openplatform.sdk;

public class KTOpenApiHandler {
	private final String key;
	private final String secret;

	private KTOpenApiHandler(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}

	public static KTOpenApiHandler createHandler(String key, String secret) {
		return new KTOpenApiHandler(key, secret);
	}

	public String getKey() {
		return key;
	}

}
