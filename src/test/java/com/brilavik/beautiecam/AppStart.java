/*
 * A Robolectric test that reaches the app's first screen without naming it. It asks the package
 * manager for the launcher activity, takes that activity through its start-up lifecycle, and draws
 * the window into a bitmap that is written out as PNG. AppTestRunner decides the class loading,
 * and Phone.setUp is called first so that its setup is in place before the activity's onCreate
 * runs.
 */
package com.brilavik.beautiecam;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does: resolves the launcher intent from the packaged manifest,
 * launches that activity on a phone with cameras, storage and an ANDROID_ID, and saves a picture
 * of its screen to target/screen.png. Run with: mvn test -Dtest=AppStart
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Phone.setUp();
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
		// Exactly one launcher activity must be declared; none or several fails here instead of
		// starting the wrong screen.
		assertEquals(1, found.size());
		launcher.setClassName(context, found.get(0).activityInfo.name);
		// asSubclass throws ClassCastException if the declared class is not an Activity.
		Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		// setup runs create, start, postCreate, resume and visible, so the view tree is attached
		// and laid out before it is drawn.
		Activity activity = Robolectric.buildActivity(cls, launcher).setup().visible().get();

		View screen = activity.getWindow().getDecorView();
		// The decor view must have a non-zero size after layout, because createBitmap rejects a
		// width or height of 0.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Native graphics mode makes this draw produce real pixels.
		screen.draw(new Canvas(picture));
		// The path is relative to the working directory, which under Maven is the project folder.
		File out = new File("target/screen.png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Started " + cls.getName() + "; screen saved to " + out.getAbsolutePath());
	}
}
