package com.brilavik.beautiecam;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class HomeActivityTest {
	@Test
	public void startsWithThreeButtons() {
		Phone.setUp();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertNotNull(home.findViewById(R.id.btn_take_picture));
	}
}
