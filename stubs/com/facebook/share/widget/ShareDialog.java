// Stand-in for the Facebook SDK's share dialog (sharing is not rebuilt here): it can show photo
// content and keeps the last content it was shown.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {
	private static SharePhotoContent lastShown;

	private final Activity activity;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	public static boolean canShow(Class<?> contentType) {
		return SharePhotoContent.class.equals(contentType);
	}

	public void show(SharePhotoContent content) {
		lastShown = content;
	}

	public static SharePhotoContent getLastShown() {
		return lastShown;
	}
}
