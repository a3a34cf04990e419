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

/** Convenience class for loading an offer list for the AdManager in the background */
public class LoadOfferAsyncTask extends AsyncTask<Object, Void, Offer[]> {

    private LoadOfferAsyncDelegate delegate;

    /** Set the delegate for this async task */
    public LoadOfferAsyncTask(LoadOfferAsyncDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected Offer[] doInBackground(Object... params) {
        // params are the count, the URL string, and an AdView that may be null. The count is only
        // logged; the number of offers is whatever the response holds.
        int numberToLoad = (Integer)params[0];
        String offerURLString = (String)params[1];
        AdView adViewUsedToDisplay = (AdView)params[2];
        Offer[] offers = null;

        Log.d("Belmetix SDK", "Loading " + Integer.toString(numberToLoad) + " offers from " + offerURLString);

        try {
            InputStream in = fetch(offerURLString);
            // The body is read as UTF-8 with line breaks dropped, and the stream is closed
            // afterwards.
            JSONArray offerArray = new JSONArray(PackageHelper.convertStreamToString(in));
            // If we have any ads at all...
            if (offerArray.length() > 0) {
                // An empty array leaves offers null, the same result as any failure.
                offers = new Offer[offerArray.length()];
                for (int i = 0; i < offerArray.length(); i++) {
                    // optJSONObject gives null for an element that is not an object, and that null
                    // is passed to the Offer constructor.
                    offers[i] = new Offer(offerArray.optJSONObject(i));
                    if(adViewUsedToDisplay != null) {
                        offers[i].setAdView(adViewUsedToDisplay);
                    }
                }
            }
        } catch (ClientProtocolException e) {
            Log.e("Belmetix SDK","Unknown offer url protocol", e);
        } catch (IOException e) {
            Log.e("Belmetix SDK","Error loading offers", e);
        } catch (JSONException e) {
            Log.e("Belmetix SDK","Error parsing offers", e);
        }
        return offers;
    }
    private InputStream fetch(String urlString) throws ClientProtocolException, IOException {
        // No timeout is set here, so the client's defaults apply.
        HttpParams httpParameters = new BasicHttpParams();
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpGet request = new HttpGet(urlString);
        // Any status code is accepted and the body is parsed regardless. A body that is not a JSON
        // array ends as a logged parse error.
        HttpResponse response = httpclient.execute(request);
        return response.getEntity().getContent();
    }
    /**
     * Lets the delegate know we're beginning to load the offer list.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        delegate.offerLoading();
    }
    /**
     * Lets the delegate know the load has been cancelled.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        delegate.offerLoadCancelled();
    }
    /**
     * Hands the loaded offers back to the delegate.
     */
    @Override
    protected void onPostExecute(Offer[] offers) {
        // On null, whether from a failure or an empty list, the delegate gets no callback after
        // offerLoading.
        if(offers != null) {
            delegate.offerLoaded(offers);
        }
    }
    /**
     * The interface for the delegate.
     */
    public interface LoadOfferAsyncDelegate {
        /**
         * Sent when the offer load has begun.
         */
        void offerLoading();
        /**
         * Sent when the offer load has been cancelled.
         */
        void offerLoadCancelled();
        /**
         * Sent back to the delegate with the given offers.
         * @param offers The newly constructed offers.
         */
        void offerLoaded(Offer[] offers);
    }
}
