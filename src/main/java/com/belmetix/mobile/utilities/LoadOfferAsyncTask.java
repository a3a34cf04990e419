/*
 * Fetches a JSON array of offers with an HTTP GET in the background, builds an Offer from each
 * element, and reports the array to a delegate on the main thread. execute takes, in order, an
 * Integer count, the URL string and an AdView that may be null. The count is only used in the log
 * message. The delegate hears about loading start and cancellation, but offerLoaded runs only when
 * at least one offer was built.
 */
package com.belmetix.mobile.utilities;

import android.os.AsyncTask;
import android.util.Log;

import com.belmetix.mobile.models.Offer;
import com.belmetix.mobile.sdk.AdView;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;

public class LoadOfferAsyncTask extends AsyncTask<Object, Void, Offer[]> {

	public interface LoadOfferAsyncDelegate {
		void offerLoading();
		void offerLoadCancelled();
		void offerLoaded(Offer[] offers);
	}
	
	private LoadOfferAsyncDelegate delegate;
	
	public LoadOfferAsyncTask(LoadOfferAsyncDelegate delegate) {
		this.delegate = delegate;
	}
	
	@Override
	protected Offer[] doInBackground(Object... arg) {
		// If the arguments have the wrong types or there are fewer than three, the exception is
		// thrown here, because the catch blocks below do not handle it.
		int offerCount = (Integer) arg[0];
		String url = (String) arg[1];
		AdView adView = (AdView) arg[2];

		Log.d("Belmetix SDK", "Loading " + Integer.toString(offerCount) + " offers from " + url);
		
		Offer[] offers = null;
		try {
			InputStream is = fetch(url);	        
			JSONArray json = new JSONArray(PackageHelper.convertStreamToString(is));
			// An empty array leaves offers null, so the caller cannot tell an empty reply from a
			// failed one.
			if (json.length() > 0) {
				offers = new Offer[json.length()];
				for (int i = 0; i < json.length(); i++) {
					offers[i] = new Offer(json.optJSONObject(i));
					if (adView != null) {
						offers[i].setAdView(adView);
					}
				}
			}
		} catch (ClientProtocolException e) {
			Log.e("Belmetix SDK", "Unknown offer url protocol", e);
		} catch (IOException e) {
			Log.e("Belmetix SDK", "Error loading offers", e);
		} catch (JSONException e) {
			Log.e("Belmetix SDK", "Error parsing offers", e);
		}
		return offers;
	}

	/**
	 * Returns the response body stream whatever the status code. convertStreamToString closes the
	 * stream after reading it.
	 */
	private InputStream fetch(String urlString) throws ClientProtocolException, IOException {
		HttpParams params = new BasicHttpParams();
		DefaultHttpClient httpClient = new DefaultHttpClient(params);
		HttpGet request = new HttpGet(urlString);
		HttpResponse response = httpClient.execute(request);
		return response.getEntity().getContent();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		delegate.offerLoading();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		delegate.offerLoadCancelled();
	}

	@Override
	protected void onPostExecute(Offer[] offers) {
		// Null comes from a failure or an empty array, and in either case the delegate gets no
		// call.
		if (offers != null) {
			delegate.offerLoaded(offers);
		}
	}
		
}
