/*
 * Runs once per process before any activity starts. It sets up three library singletons:
 * WorkManager with a default configuration, a Picasso instance, and the AWS mobile client. It also
 * stores itself in a static field, so that code without a Context can reach the shared Volley
 * queue through getInstance().
 */
package in.soldatia.dlview.network;

import android.app.Application;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

/**
 * The app's Application: sets up WorkManager, Picasso and AWS, and holds the one Volley queue.
 */
public class AppController extends Application {
	private static final String TAG = AppController.class.getSimpleName();
	private static AppController mInstance;
	private RequestQueue mRequestQueue;

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first, so getInstance() returns null only before onCreate has run.
		mInstance = this;
		// Initialises WorkManager by hand; a second call in the same process throws. The tests
		// clear its static instances after each test for this reason.
		WorkManager.initialize(this, new Configuration.Builder().build());
		// setSingletonInstance throws if a Picasso singleton already exists. Calling it here makes
		// this instance the one that the app's Picasso calls use.
		Picasso.setSingletonInstance(new Picasso.Builder(this).build());
		// Starts asynchronously and only logs its outcome; onCreate does not wait for it.
		AWSMobileClient.getInstance().initialize(this, new Callback<UserStateDetails>() {
			@Override
			public void onResult(UserStateDetails result) {
				Log.e(TAG, "AWS user state " + result.getUserState());
			}

			@Override
			public void onError(Exception e) {
				Log.e(TAG, "AWS initialize failed", e);
			}
		});
	}

	public static synchronized AppController getInstance() {
		return mInstance;
	}

	/**
	 * The queue is made on first use.
	 */
	public <T> void addToRequestQueue(Request<T> req) {
		// Created on the first request rather than in onCreate.
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		mRequestQueue.add(req);
	}
}
