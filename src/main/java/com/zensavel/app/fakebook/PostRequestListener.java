/*
 * Implements each callback of the SDK's asynchronous request listener with only a log line, so a
 * request can go out with no listener work, and a subclass overrides just the callbacks it acts
 * on. Each callback gets the request's state object, and none of them reads it.
 */
package com.zensavel.app.fakebook;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Listener of every Graph API request; callers override the callbacks they act on, the others
 * only log.
 */
public class PostRequestListener implements AsyncFacebookRunner.RequestListener {

	/**
	 * The response string is neither parsed nor kept here; an override must read it itself.
	 */
	@Override
	public void onComplete(String response, Object state) {
		Log.i("test", "onComplete");
	}

	@Override
	public void onIOException(IOException e, Object state) {
		Log.i("test", "IOException");
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		Log.i("test", "onFileNotFoundException");
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		Log.i("test", "onMalformedURLException");
	}

	@Override
	public void onFacebookError(FacebookError e, Object state) {
		Log.i("test", "onFacebookError");
	}
}
