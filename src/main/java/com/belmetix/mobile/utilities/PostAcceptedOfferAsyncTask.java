/*
 * Builds an offer-acceptance URL and sends it as an HTTP GET on a background thread, then reports
 * the status code to a delegate. The delegate is told on the UI thread before the request starts,
 * when it finishes with the status code, or when the task is cancelled. Callers must pass three
 * arguments in order: the base URL string, the Offer and the AdManager. doInBackground adds the
 * AdManager's registration data and the offer's ids as query parameters, then hands the finished
 * Uri to sendPost.
 */
package com.belmetix.mobile.utilities;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.belmetix.mobile.models.Offer;
import com.belmetix.mobile.sdk.AdManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class PostAcceptedOfferAsyncTask extends AsyncTask<Object, Void, Integer> {
	private PostAcceptedOfferDelegate delegate;
	public interface PostAcceptedOfferDelegate {
		public void offerPosted(int statusCode);
		public void offerPostCancelled();
		public void offerPosting();
	}
	
	public PostAcceptedOfferAsyncTask(PostAcceptedOfferDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	protected void onCancelled() {
		delegate.offerPostCancelled();
	}
	
	@Override
	protected void onPostExecute(Integer param) {
		delegate.offerPosted(param);
	}

	@Override
	protected void onPreExecute() {
		delegate.offerPosting();
	}
	
	@Override
	protected Integer doInBackground(Object... params) {
		// The casts depend on the argument order; a wrong type fails here with a
		// ClassCastException.
		String postURL = (String)params[0];
		Offer selectedOffer = (Offer)params[1];
		AdManager adMgr = (AdManager)params[2];
		
		// With no offer, no request is sent, and the delegate gets 0, the same value as a failed
		// request.
		if (selectedOffer == null)
			return 0;
		
		Uri uri = Uri.parse(postURL);
		Uri.Builder builder = uri.buildUpon();
		
		// Add registration params into the request
		Iterator<String> iter = adMgr.getRegistrationKeysIterator();
		// Each registration key becomes a query parameter with its value. Uri.Builder encodes
		// both.
		while (iter.hasNext()){
			String key = iter.next();
			builder.appendQueryParameter(key, adMgr.getRegistrationData(key));
		}
		
		// These offer parameters come after the registration data, so a registration key with the
		// same name leaves both copies in the query.
		builder.appendQueryParameter("pontiflexdealid", Integer.toString(selectedOffer.getDealId()))
			   .appendQueryParameter("pflexoid", Integer.toString(selectedOffer.getOid()))
			   .appendQueryParameter("pflexcrid", Integer.toString(selectedOffer.getCreativeId()))
			   .appendQueryParameter("pflexsubsrcid", adMgr.getAppInfo().getSubSourceId());
		
		Uri actionUrl = builder.build();

		// The response's status code, or 0 when the request failed.
		return sendPost(actionUrl);
	}
		
	/**
	 * Sends a GET despite the name and returns its status code; protocol and IO errors are only
	 * logged, never rethrown, and give 0.
	 */
	private int sendPost(Uri postURL){		
		HttpParams params = new BasicHttpParams();
		DefaultHttpClient httpClient = new DefaultHttpClient(params);
		HttpGet postRequest = new HttpGet(postURL.toString());
		int statusCode = 0;
		
		try {
			statusCode = httpClient.execute(postRequest).getStatusLine().getStatusCode();

			Log.d("Belmetix SDK", "Posted offer to " + postURL.toString());
		} catch (ClientProtocolException e) {
			Log.e("Belmetix SDK", "Unknow offer post client protocol", e);
		} catch (IOException e) {
			Log.e("Belmetix SDK", "Error posting selected offers", e);
		} finally {
			// Shutting down in finally frees the client's connections whether execute succeeded or
			// threw.
			httpClient.getConnectionManager().shutdown();
		}
		return statusCode;
	}
	
	/**
	 * Reads the stream in 4096-byte chunks and turns each chunk into a String with the platform
	 * default charset. A read error returns only the text read so far. The stream is closed in
	 * every case.
	 */
	private String convertStreamToString(InputStream is) {
		StringBuffer out = new StringBuffer();
		byte[] b = new byte[4096];
		
		try {
			int n;
			while ((n = is.read(b, 0, 4096)) != -1) {
				out.append(new String(b, 0, n));
			}
		} catch (IOException e) {
			Log.e("Belmetix SDK", "IO Exception reading input stream", e);
		} finally {
			try {
				is.close();
			}catch (IOException e) {
				Log.e("Belmetix SDK", "IO Exception closing input stream", e);
			}
		}
		
        return out.toString();
    }
}
