/*
 * Posts the shared bitmap with a caption to Twitter through twitter4j. On creation AsyncLogin
 * either restores the stored token pair into mAccessToken or fetches an OAuth request token and
 * opens TwitterLogin with its authorization URL. The PIN that comes back reaches onActivityResult,
 * and AsyncLoginAuth exchanges it for an access token and stores the pair. The feed button starts
 * login again when no token is stored; otherwise it shows the progress dialog and runs AsyncFeed,
 * which uploads the image, shows a toast and finishes the activity. mTwitter and mRqToken must
 * come from the same AsyncLogin run before the PIN exchange.
 */
package com.brilavik.beautiecam.twitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brilavik.beautiecam.R;
import com.brilavik.beautiecam.activity.BaseActivity;
import com.brilavik.beautiecam.share.SharedVariable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;

public class TwitterConActivity extends BaseActivity implements View.OnClickListener
{
	private EditText mEtContent;
	private Button mBtnFeed;
	/**
	 * Set either by restoring stored strings or by the PIN exchange; AsyncFeed builds its upload
	 * configuration from it.
	 */
	private AccessToken mAccessToken;
	private Twitter mTwitter;
	/**
	 * Kept between opening TwitterLogin and the PIN exchange, because the access token is
	 * requested with this same request token.
	 */
	private RequestToken mRqToken;
	/**
	 * Starts as the success text; the handler swaps in the network error text, and onPostExecute
	 * shows whichever is current.
	 */
	private String result_msg;
	
	private ProgressDialog mPD;
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs there whatever thread
	 * sends the message.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			result_msg = getResources().getString(R.string.networkerror);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twitter_main);
		this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		result_msg = getResources().getString(R.string.writesuccess);
		mPD = new ProgressDialog(this);
		mPD.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mPD.setMessage("Loading...");
		
		mEtContent = (EditText) findViewById(R.id.etContent);
		mBtnFeed = (Button) findViewById(R.id.btnFeed);
		mBtnFeed.setOnClickListener(this);
		CookieSyncManager.createInstance(this);
		
		// Reuses a stored token pair, or starts the PIN login flow at once, off the UI thread.
		new AsyncLogin().execute();
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnFeed:
			{
				// Only the token is checked here; AsyncLogin also checks the secret and starts a
				// new login if either is null or empty.
				if( mpreference.getString(C.TWITTER_ACCESS_TOKEN)==null ||
					mpreference.getString(C.TWITTER_ACCESS_TOKEN).equals("") )
				{
					new AsyncLogin().execute();
				}
				else{
					// Shown before the upload starts and dismissed in onPostExecute or
					// onCancelled.
					mPD.show();
					new AsyncFeed().execute();
				}
				
				break;
			}
			default:
				break;
		}
	}

	public class AsyncLogin extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				String accessToken = mpreference.getString(C.TWITTER_ACCESS_TOKEN);
				String accessTokenSecret = mpreference.getString(C.TWITTER_ACCESS_TOKEN_SECRET);
				
				// Any one of the four conditions means no usable pair is stored, so a new OAuth
				// login starts.
				if (accessToken == null||"".equals(accessToken) || accessTokenSecret == null||"".equals(accessTokenSecret) )
				{
					mTwitter = new TwitterFactory().getInstance();

					// The consumer pair must be set before a request token can be fetched;
					// getOAuthRequestToken is a network call, hence this runs in the background.
					mTwitter.setOAuthConsumer(C.TWITTER_CONSUMER_KEY, C.TWITTER_CONSUMER_SECRET);

					mRqToken = mTwitter.getOAuthRequestToken();

					if (mRqToken != null)
					{
						String authorizationUrl = mRqToken.getAuthorizationURL();
						
						Intent intent = new Intent(getApplicationContext(), TwitterLogin.class);
						intent.putExtra("auth_url", authorizationUrl);
						// TwitterLogin reads the URL under auth_url; its result comes back to
						// onActivityResult tagged with TWITTER_LOGIN_CODE.
						startActivityForResult(intent, C.TWITTER_LOGIN_CODE);
					}
				}
				else
				{
					// On this path mTwitter stays null; AsyncFeed does not need it because it
					// builds its own configuration.
					mAccessToken = new AccessToken(accessToken, accessTokenSecret);
				}
				
			} catch (Exception e)
			{
				// Network or OAuth failures are only printed, so neither token is set and the next
				// button press starts login again.
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * Same steps as AsyncLogin.doInBackground but on the calling thread, so the request-token
	 * fetch runs wherever this is called.
	 */
	private void login()
	{
		try
		{
			String accessToken = mpreference.getString(C.TWITTER_ACCESS_TOKEN);
			String accessTokenSecret = mpreference.getString(C.TWITTER_ACCESS_TOKEN_SECRET);
			
			if (accessToken == null||"".equals(accessToken) || accessTokenSecret == null||"".equals(accessTokenSecret) )
			{
				mTwitter = new TwitterFactory().getInstance();

				mTwitter.setOAuthConsumer(C.TWITTER_CONSUMER_KEY, C.TWITTER_CONSUMER_SECRET);

				mRqToken = mTwitter.getOAuthRequestToken();

				if (mRqToken != null)
				{
					String authorizationUrl = mRqToken.getAuthorizationURL();
					
					Intent intent = new Intent(this, TwitterLogin.class);
					intent.putExtra("auth_url", authorizationUrl);
					startActivityForResult(intent, C.TWITTER_LOGIN_CODE);
				}
			}
			else 
				mAccessToken = new AccessToken(accessToken, accessTokenSecret);

		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	private void logout()
	{
		// Writing null under both keys makes the checks above see no stored token, so the next
		// button press or creation starts a new login.
		mpreference.setString(C.TWITTER_ACCESS_TOKEN, null);
		mpreference.setString(C.TWITTER_ACCESS_TOKEN_SECRET, null);
		CookieManager cm = CookieManager.getInstance();
        // Dropping session cookies and blanking the twitter.com cookie keeps the web login page
        // from reusing the previous session.
        cm.removeSessionCookie();
        cm.setCookie("twitter.com", "");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful result for this request code goes on; anything else leaves the
		// activity without a token.
		if (resultCode == Activity.RESULT_OK && requestCode == C.TWITTER_LOGIN_CODE)
		{
			String pin = data.getStringExtra("pin_code");
			
			
			// The PIN exchange is a network call, so it runs in AsyncLoginAuth rather than here.
			new AsyncLoginAuth().execute(pin);
			
		}
	}

	private class AsyncLoginAuth extends AsyncTask<String, Void, Void>
	{
		@Override
		protected Void doInBackground(String... data)
		{
			try
			{
				// The PIN arrives wrapped in <code>...</code>; strip the tags
				String pin = data[0];
				int tagFront = pin.indexOf("<code>");
				tagFront +=6;
				
				// Example: for "x<code>1234567</code>y", indexOf gives 1 and adding 6 gives 7, so
				// deleting 0..7 leaves "1234567</code>y". Without <code>, indexOf gives -1 and the
				// first five characters are cut.
				StringBuilder sb = new StringBuilder(pin).delete(0, tagFront);
				String reminderStr = sb.toString();

				int tagBack = reminderStr.indexOf("</code>");
				
				// reminderStr matches sb at this point, so this cuts from the closing tag to the
				// end: tagBack 7 turns "1234567</code>y" into "1234567". With no closing tag,
				// tagBack is -1, the delete throws, and the catch below takes it.
				sb = sb.delete(tagBack, reminderStr.length());
				mAccessToken = mTwitter.getOAuthAccessToken(mRqToken,
						sb.toString());

				// Storing the pair lets the next AsyncLogin restore it without a web login; the
				// flag under the SharedVariable key is set alongside it.
				mpreference.setString(C.TWITTER_ACCESS_TOKEN, mAccessToken.getToken());
				mpreference.setString(C.TWITTER_ACCESS_TOKEN_SECRET,mAccessToken.getTokenSecret());
				mpreference.setBoolean( SharedVariable.getInstance().getSharedPreferencesTwitter(), true);
				
				// A toast must be shown from the UI thread, and doInBackground runs off it.
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						Toast.makeText(TwitterConActivity.this, 
								getResources().getString(R.string.loginsuccess), Toast.LENGTH_SHORT).show();						
					}
				});
				
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}
	}

	public class AsyncFeed extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected void onPreExecute()
		{
			
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				
				// A separate configuration built from both token pairs, with media provider
				// TWITTER, so ImageUploadFactory returns an uploader that posts to Twitter itself.
				ConfigurationBuilder cb = new ConfigurationBuilder();

				// If login never finished, mAccessToken is null, and the exception goes to the
				// outer catch and onCancelled.
				String oAuthAccessToken = mAccessToken.getToken();
				String oAuthAccessTokenSecret = mAccessToken.getTokenSecret();
				String oAuthConsumerKey = C.TWITTER_CONSUMER_KEY;
				String oAuthConsumerSecret = C.TWITTER_CONSUMER_SECRET;

				cb.setOAuthAccessToken(oAuthAccessToken);
				cb.setOAuthAccessTokenSecret(oAuthAccessTokenSecret);
				cb.setOAuthConsumerKey(oAuthConsumerKey);
				cb.setOAuthConsumerSecret(oAuthConsumerSecret);
				
				cb.setMediaProvider("TWITTER");
				
				Configuration config = cb.build();

				ImageUpload imageUpload = new ImageUploadFactory(config).getInstance();

				try
				{
					Bitmap bitmap = SharedVariable.getInstance().getBm();
					
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
		        	// The bitmap is compressed to JPEG at quality 100 in memory, then wrapped in a
		        	// stream for upload.
		        	bitmap.compress(Bitmap.CompressFormat.JPEG,100, bos);
		        	byte[] imageInByte = bos.toByteArray();
		        	ByteArrayInputStream bais = new ByteArrayInputStream ( imageInByte );
		        	
					// beautiecam is the file name given to the upload, and the caption is
					// sendfrom, a space, then the typed text.
					imageUpload.upload("beautiecam",bais,getResources().getString(R.string.sendfrom) + " " + mEtContent.getText().toString());
					

				} catch (TwitterException e)
				{
					// onCancelled sends its handler message before doInBackground returns, so that
					// message is queued on the main thread ahead of onPostExecute, which runs next
					// and toasts the network error text.
					onCancelled();
					e.printStackTrace();
				}
			} catch (Exception e)
			{
				onCancelled();
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void params)
		{
			// Shows the success text unless the handler replaced it earlier.
			Toast.makeText(TwitterConActivity.this,result_msg, Toast.LENGTH_SHORT).show();
			if(mPD!=null) mPD.dismiss();
			finish();
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(mPD!=null) mPD.dismiss();
			handler.sendEmptyMessage(0);
			finish();
		}
	}
}
