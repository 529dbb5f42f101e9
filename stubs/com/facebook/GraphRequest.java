// Stand-in for the Facebook SDK's graph request. There is no graph server here: the profile
// ("me") request answers, on the main thread, with the fields asked for, filled from the token
// it was made for; without a token it answers with an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
	private final AccessToken accessToken;
	private final GraphJSONObjectCallback callback;
	private Bundle parameters = new Bundle();

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (accessToken == null || accessToken.getToken() == null) {
					callback.onCompleted(null, new GraphResponse(new FacebookException("no access token")));
					return;
				}
				JSONObject user = new JSONObject();
				try {
					// The id is the hex form of the token string's hash code, and every other
					// requested field is an empty string. The Graph API answers with the real
					// profile values.
					user.put("id", Integer.toHexString(accessToken.getToken().hashCode()));
					String fields = parameters.getString("fields");
					if (fields != null) {
						for (String field : fields.split(",")) {
							if (!user.has(field)) {
								user.put(field, "");
							}
						}
					}
				} catch (JSONException e) {
					callback.onCompleted(null, new GraphResponse(new FacebookException(e.getMessage())));
					return;
				}
				callback.onCompleted(user, new GraphResponse(null));
			}
		});
	}
}
