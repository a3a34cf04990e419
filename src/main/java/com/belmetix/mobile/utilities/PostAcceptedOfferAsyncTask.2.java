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
	
	/**
	 * Creates a task that reports the progress of the accepted offer post
	 * to the given delegate.
	 * @param delegate receives the posting, posted and cancelled callbacks
	 */
	public PostAcceptedOfferAsyncTask(PostAcceptedOfferDelegate delegate) {
		super();
		this.delegate = delegate;
	}
	
	
	
	@Override
	protected void onCancelled() {
		delegate.offerPostCancelled();
	}



	@Override
	protected void onPostExecute(Integer result) {
		delegate.offerPosted(result);
	}



	@Override
	protected void onPreExecute() {
		delegate.offerPosting();
	}



	@Override
	protected Integer doInBackground(Object... objs) {
		// Arguments are positional: [0] the base URL string, [1] the Offer, [2] the AdManager; a
		// wrong type or shorter array throws before any request is made.
		String receivingUrl = (String) objs[0];
		Offer selectedOffer = (Offer) objs[1];
		AdManager adMgr = (AdManager) objs[2];
		// A null offer skips the request but still returns 0, so the delegate sees the same status
		// whether or not anything was sent.
		if(selectedOffer == null) {
			return 0;
		}
		Uri receivingUri = Uri.parse(receivingUrl);
		Uri.Builder receivingBuilder = receivingUri.buildUpon();
		// Registration data goes in before the offer fields, so each pair is appended after any
		// query the base URL already carries; duplicate keys are appended rather than replaced.
		Iterator<String> iter = adMgr.getRegistrationKeysIterator();
		while(iter.hasNext()) {
			String key = iter.next();
			String data = adMgr.getRegistrationData(key);
			receivingBuilder.appendQueryParameter(key, data);
		}
		Uri post = receivingBuilder
				.appendQueryParameter("pontiflexdealid", Integer.toString(selectedOffer.getDealId()))
				.appendQueryParameter("pflexoid", Integer.toString(selectedOffer.getOid()))
				.appendQueryParameter("pflexcrid", Integer.toString(selectedOffer.getCreativeId()))
				.appendQueryParameter("pflexsubsrcid", adMgr.getAppInfo().getSubSourceId())
				.build();
		
		// The result of sendPost is not checked, so the status passed on is always 0, even when
		// the request failed.
		sendPost(post);
		return 0;
	}
	
	private void sendPost(Uri postTo) {
		HttpParams params = new BasicHttpParams();
		DefaultHttpClient client = new DefaultHttpClient(params);
		
		// The offer is sent as a GET with every value in the query string, not as a POST body.
		HttpGet getter = new HttpGet(postTo.toString());
		try {
			// The response is not read, and the client is not shut down afterwards.
			client.execute(getter);
			Log.d("Belmetix SDK", "Posted offer to " + postTo.toString());
		} catch (ClientProtocolException e) {
			Log.e("Belmetix SDK", "Unknow offer post client protocol", e);
		} catch (IOException e) {
			Log.e("Belmetix SDK", "Error posting selected offers", e);
		}
		
	}
	
	// Reads the whole stream into a string and closes the stream.
    private String convertStreamToString(InputStream is) {
        
        // Each chunk is decoded with the platform default charset, so a multi-byte character split
        // across two 4096-byte reads can come out garbled.
        StringBuffer builder = new StringBuffer();
        byte[] buffer = new byte[4096];
        
        try {
            int read;
            while((read = is.read(buffer, 0, 4096)) != -1) {
                builder.append(new String(buffer, 0, read));
            }
        } catch (IOException e) {
        	// A read error is only logged; whatever was read before it is still returned.
        	Log.e("Belmetix SDK", "IO Exception reading input stream", e);
        }
        finally {
            try {
                is.close();
            } catch (IOException e) {
            	Log.e("Belmetix SDK", "IO Exception closing input stream", e);
            }            
        }
        return builder.toString();
    }
	
	public interface PostAcceptedOfferDelegate {
		
		void offerPosting();
		
		void offerPosted(int status);
		
		void offerPostCancelled();
	}
	

}
