/*
 * Drives the push-message service through Robolectric with registration and receive intents, then
 * checks what it stores, the notifications it posts and the reports that a local ReportServer
 * records. Each test calls Phone.setUp first, so singletons and device parts start fresh.
 * ReportServer.next() reads reports in arrival order, so each unread report must be drained before
 * the report under test. A posted notification is found by its ticker text, and its saved tap
 * intent is replayed into the screen it targets to check the click report.
 */
package com.brilavik.beautiecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class GCMIntentServiceTest {
	/**
	 * Builds a new service for each intent and handles it synchronously, so the service's reports
	 * and notifications exist by the time this returns.
	 */
	private void deliver(Intent intent) {
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	/**
	 * The first posted notification whose ticker text equals the title wins; if none matches, the
	 * test fails with the title in the message.
	 */
	private Notification notification(String title) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification posted : shadowOf(nm).getAllNotifications()) {
			if (title.equals(posted.tickerText.toString())) {
				return posted;
			}
		}
		throw new AssertionError("no notification " + title);
	}

	@Test
	public void registrationIsStoredAndReportedOnce() throws Exception {
		Phone.setUp();
		try (ReportServer server = new ReportServer()) {
			Robolectric.buildActivity(HomeActivity.class).setup();
			// Drains the tracker report from the first home start, so the next read is the
			// registration report.
			server.next();
			deliver(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("registration_id", "reg-42"));
			assertEquals("reg-42", GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()));
			// The device parameter is the MD5 hash of the ANDROID_ID that Phone.setUp installs, so
			// the expected query is built from the same input.
			assertEquals("/register?device=" + new HomeActivity().getMD5Hash("a1b2c3d4e5f60718") + "&regid=reg-42&alarm=1&first=1", server.next());

			// A second start sends only its tracker report, and the null after next() waits two
			// seconds shows that the registration is not reported again.
			Robolectric.buildActivity(HomeActivity.class).setup();
			assertEquals("/tracker", server.next().substring(0, 8));
			assertNull(server.next());
		}
	}

	@Test
	public void messageWithALinkOpensTheWebPageAndIsReported() throws Exception {
		Phone.setUp();
		// Writes a real PNG so that the service can load the thumbnail through the file URI passed
		// in the "i" extra.
		File thumb = File.createTempFile("thumb", ".png");
		try (FileOutputStream out = new FileOutputStream(thumb)) {
			android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		try (ReportServer server = new ReportServer()) {
			deliver(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("m", "New frames").putExtra("m2", "Ten more")
					.putExtra("id", "7").putExtra("u", "http://127.0.0.1:9/news").putExtra("i", thumb.toURI().toString()));
			// The type=r report is sent when the message arrives, before any tap; type=c follows
			// only once the page is opened below.
			assertEquals("/pns?id=7&type=r", server.next());
			Notification notification = notification("New frames");
			assertEquals(R.layout.custom_noti, notification.contentView.getLayoutId());
			// The saved intent is the one the notification would fire, so building WebActivity
			// from it reproduces a tap.
			Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
			assertEquals(WebActivity.class.getName(), tap.getComponent().getClassName());

			WebActivity page = Robolectric.buildActivity(WebActivity.class, tap).setup().get();
			assertEquals("http://127.0.0.1:9/news", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
			assertEquals("/pns?id=7&type=c", server.next());

			// Each message gets its own notification, keyed by the time it came.
			org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
			deliver(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("m", "Hello").putExtra("id", "8"));
			// Drains the receipt report of message 8.
			server.next();
			tap = shadowOf(notification("Hello").contentIntent).getSavedIntent();
			assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
			// Opening home from the tap sends its tracker report first, which the next line
			// drains, and the click report for id 8 after it.
			Robolectric.buildActivity(HomeActivity.class, tap).setup();
			server.next();
			assertEquals("/pns?id=8&type=c", server.next());

			// A later link opens its own page, not the first message's.
			org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
			deliver(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("m", "Later").putExtra("id", "9").putExtra("u", "http://127.0.0.1:9/later"));
			// Drains the receipt report of message 9, so nothing is left queued when the server
			// closes.
			server.next();
			tap = shadowOf(notification("Later").contentIntent).getSavedIntent();
			assertEquals("http://127.0.0.1:9/later", tap.getStringExtra("url"));
			assertEquals("9", tap.getStringExtra("id"));
		}
	}
}
