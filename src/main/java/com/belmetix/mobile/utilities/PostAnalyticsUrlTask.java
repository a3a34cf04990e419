/*
 * Sends a single HTTP GET to the URL given as the first argument, on a background thread, and
 * ignores the response. Caught protocol and IO errors are only logged. The client is shut down
 * afterwards in finally.
 */
package com.belmetix.mobile.utilities;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class PostAnalyticsUrlTask extends AsyncTask<String, Void, Integer> {
	
	@Override
	protected Integer doInBackground(String... params) {
		HttpParams connParams = new BasicHttpParams();
		DefaultHttpClient httpClient = new DefaultHttpClient(connParams);
		HttpGet postRequest = new HttpGet(params[0]);
		
		try {
			httpClient.execute(postRequest);

			Log.d("Belmetix SDK", "Posted analytics to " + params[0]);
		} catch (ClientProtocolException e) {
			Log.e("Belmetix SDK", "Unknow offer post client protocol", e);
		} catch (IOException e) {
			Log.e("Belmetix SDK", "Error posting selected offers", e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}		
		
		// The result is 0 whether the request succeeded or failed with a caught error, so callers
		// cannot tell the two apart.
		return 0;
	}
}
