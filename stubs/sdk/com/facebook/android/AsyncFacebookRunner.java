/*
 * Stand-in for the old Facebook Android SDK's AsyncFacebookRunner (com.facebook.android), not the
 * real one. It reaches no Graph API server: on a worker thread, a request with a session the
 * stand-in Facebook granted is kept in requests (the parameters plus "graph_path" and "method")
 * for the run to read and answered {"id":"<its number>"}; any other fails with OAuthException 190.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AsyncFacebookRunner {
	/** Requests accepted, oldest first. */
	public static final List<Bundle> requests = Collections.synchronizedList(new ArrayList<Bundle>());

	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod, final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				if (!fb.isSessionValid()) {
					listener.onFacebookError(new FacebookError("Error validating access token (OAuthException 190)"), state);
					return;
				}
				Bundle request = new Bundle(parameters);
				request.putString("graph_path", graphPath);
				request.putString("method", httpMethod);
				int id;
				synchronized (requests) {
					requests.add(request);
					id = requests.size();
				}
				listener.onComplete("{\"id\":\"" + id + "\"}", state);
			}
		}.start();
	}

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}
}
