/*
 * Constants for the Twitter screens: the consumer key and secret passed to twitter4j, the
 * preference keys that hold the access token pair, and the request code that tags the PIN login
 * result.
 */
package com.brilavik.beautiecam.twitter;

public class C {
	
	public static final String LOG_TAG = "Twitter";
	public static final String TWITTER_CONSUMER_KEY="YOUR_TWITTER_CONSUMER_KEY";
	public static final String TWITTER_CONSUMER_SECRET="YOUR_TWITTER_CONSUMER_SECRET";
	public static final String TWITTER_ACCESS_TOKEN ="twitter_access_token";
	public static final String TWITTER_ACCESS_TOKEN_SECRET ="twitter_access_token_secret";
	public static final String TWITPIC_API_KEY = "YOUR_TWITPIC_API_KEY";
	
	public static final int TWITTER_LOGIN_CODE = 10;
	
}
