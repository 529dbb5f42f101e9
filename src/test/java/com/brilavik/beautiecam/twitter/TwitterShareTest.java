/*
 * Runs the whole Twitter share path against one LocalTwitterServer. The editor's save dialog
 * launches TwitterConActivity, which asks TwitterLogin for authorization. The test fetches the
 * page TwitterLogin loaded, hands its HTML to the PinReader bridge, and returns the login result
 * to the share screen. A good login must leave an access token in preferences that a later share
 * screen reuses without logging in again, and the server's recorded uploads are checked for text
 * and picture. A changed PIN must leave the stored token empty.
 */
package com.brilavik.beautiecam.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.brilavik.beautiecam.AppTestRunner;
import com.brilavik.beautiecam.Phone;
import com.brilavik.beautiecam.R;
import com.brilavik.beautiecam.activity.ImageRevisionActivity;
import com.brilavik.beautiecam.preference.BeautiecamPreference;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import twitterserver.LocalTwitterServer;

@RunWith(AppTestRunner.class)
public class TwitterShareTest {
	/** twitter4j reads its URLs once, so one server serves every test here. */
	private static LocalTwitterServer twitter;

	/**
	 * Both tests call this first. Whichever runs first starts the server and points twitter4j at
	 * it, and the other reuses it.
	 */
	private static LocalTwitterServer twitter() throws Exception {
		if (twitter == null) {
			twitter = new LocalTwitterServer(0);
			twitter.configureTwitter4j();
		}
		return twitter;
	}

	private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls at most 500 times with 20 ms sleeps, about ten seconds. When time runs out it
		// returns quietly, so the caller's next assertion is what fails.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			// Runs work posted to the main looper between polls, so results delivered there can
			// make the condition true.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Opens the editor from the home screen and shares the picture to Twitter from its save dialog. */
	private TwitterConActivity shareFromEditor() {
		Phone.setUp();
		com.brilavik.beautiecam.share.SharedVariable.getInstance().setTempUri(
				Phone.galleryPicture());
		ImageRevisionActivity editor = Phone.open(R.id.btn_revision, ImageRevisionActivity.class);
		// This button brings up the save dialog, whose Twitter button then starts
		// TwitterConActivity.
		editor.findViewById(R.id.imgbtn_toogle2).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_btn_twitter).performClick();
		Intent next = shadowOf(editor).getNextStartedActivity();
		return Robolectric.buildActivity(TwitterConActivity.class, next).setup().get();
	}

	/** Shows the authorization page in TwitterLogin, handing it the page's HTML as the browser would. */
	private Intent logIn(TwitterConActivity share, String pinOverride) throws Exception {
		// The login request may be started late, so the test waits for it. Peeking leaves the
		// request queued for the get on the next line.
		await(() -> shadowOf(share).peekNextStartedActivityForResult() != null);
		Intent request = shadowOf(share).getNextStartedActivityForResult().intent;
		TwitterLogin login = Robolectric.buildActivity(TwitterLogin.class, request).setup().get();
		WebView page = (WebView) login.findViewById(R.id.webView);
		String url = shadowOf(page).getLastLoadedUrl();
		String html;
		// Robolectric's WebView only records the URL it was given. The test reads that URL itself
		// to get the same authorization page, PIN included.
		try (InputStream in = new URL(url).openStream()) {
			// The \A delimiter makes Scanner return the whole stream as a single token.
			html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
		if (pinOverride != null) {
			// Every all-digit code element is replaced by the given text, so the PIN the login
			// sends back no longer matches what the server issued.
			html = html.replaceAll("<code>\\d+</code>", "<code>" + pinOverride + "</code>");
		}
		((TwitterLogin.PinReader) shadowOf(page).getJavascriptInterface("PinReader")).showHTML(html);
		// TwitterLogin must finish with RESULT_OK as soon as it gets the HTML, even with a changed
		// PIN. The wrong-PIN test relies on this, and a bad PIN shows only later as a missing
		// token.
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// Robolectric does not route results between activities. This hands the login's result
		// intent to the share screen for the same request.
		shadowOf(share).receiveResult(request, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		return request;
	}

	private void post(TwitterConActivity share, String text) throws InterruptedException {
		((EditText) share.findViewById(R.id.etContent)).setText(text);
		// The test treats the share screen finishing as the sign that the upload is done, and then
		// reads the server's uploads.
		share.findViewById(R.id.btnFeed).performClick();
		await(share::isFinishing);
	}

	@Test
	public void sharesTheEditedPictureAfterAPinLoginAndKeepsTheToken() throws Exception {
		LocalTwitterServer server = twitter();
		// Uploads from earlier tests stay on the shared server. Counting them first lets this test
		// find its own uploads by index.
		int before = server.getUploads().size();
		TwitterConActivity share = shareFromEditor();
		logIn(share, null);
		BeautiecamPreference preference = new BeautiecamPreference(RuntimeEnvironment.getApplication());
		// Posting waits until the token is in preferences, because the second share screen below
		// must find it there.
		await(() -> !preference.getString(C.TWITTER_ACCESS_TOKEN).isEmpty());
		post(share, "hello");

		LocalTwitterServer.Upload upload = server.getUploads().get(before);
		// The expected status is the app's sendfrom string, a space, then the typed text.
		assertEquals(share.getString(R.string.sendfrom) + " hello", upload.status);
		Bitmap sent = BitmapFactory.decodeByteArray(upload.media, 0, upload.media.length);
		// The width of 120 and a corner green channel near 60 (within 3) show that the edited
		// picture was sent, not some other image.
		assertEquals(120, sent.getWidth());
		assertEquals(60, Color.green(sent.getPixel(0, 0)), 3);

		// Clears the intents the first screen queued, so the null check below sees only what the
		// new screen starts.
		shadowOf(share).clearNextStartedActivities();
		TwitterConActivity again = Robolectric.buildActivity(TwitterConActivity.class).setup().get();
		// Nothing is started, so the stored token lets this screen post without another login.
		assertNull(shadowOf(again).getNextStartedActivity());
		post(again, "twice");
		assertEquals(share.getString(R.string.sendfrom) + " twice", server.getUploads().get(before + 1).status);
	}

	@Test
	public void wrongPinLeavesNoToken() throws Exception {
		// Called only so the server exists and twitter4j points at it.
		twitter();
		TwitterConActivity share = shareFromEditor();
		logIn(share, "0000000x");
		// A bad PIN gives no success to wait for. The test sleeps half a second and runs posted
		// work before checking that the token is still empty.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", new BeautiecamPreference(RuntimeEnvironment.getApplication()).getString(C.TWITTER_ACCESS_TOKEN));
	}
}
