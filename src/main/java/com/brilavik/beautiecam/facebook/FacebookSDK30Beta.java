/*
 * Holds a fixed list of three permission names and an activity reference; login and logout both
 * return without doing anything.
 */
package com.brilavik.beautiecam.facebook;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class FacebookSDK30Beta {
	
    private static final List<String> PERMISSIONS = new ArrayList<String>() {{
        add("publish_actions");
    	add("publish_stream");
    	add("user_photos");
    }};
    
    
	Activity mActivity = null;
	
	public void login() {
	}
	
    public void logout() {
    }
}
