/*
 * Downloads an ad's logo in the background, stores it on the ad itself, and then hands the ad to
 * the delegate on the main thread. execute takes the ad first and a URL prefix string second, and
 * the ad's logo path is appended to that prefix.
 */
package com.belmetix.mobile.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;

import com.belmetix.mobile.models.Ad;

import java.io.IOException;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;

public class LoadLogoAsyncTask extends AsyncTask<Object, Void, Ad> {

	public interface LoadImageAsyncDelegate {
		void logoLoading();
		void logoLoadCancelled();
		void logoLoaded(Ad ad);
	}
	
	private LoadImageAsyncDelegate delegate;
	
	public LoadLogoAsyncTask(LoadImageAsyncDelegate delegate) {
		this.delegate = delegate;
	}
	
	@Override
	protected Ad doInBackground(Object... args) {
		Ad ad = (Ad) args[0];
		String urlString = ((String)args[1]) + ad.getLogoPath();

		try {
			URL url = new URL(urlString);
			PatchInputStream is = new PatchInputStream(url.openStream());
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			// If the bytes do not decode, the ad is still returned, without a new logo.
			if (bitmap != null) {
				bitmap = ImageHelper.getRoundedCornerBitmap(bitmap, 7);
				ad.setLogo(new BitmapDrawable(bitmap));
			}
			return ad;
		} catch (ClientProtocolException e) {
			Log.e("Belmetix SDK", "Could not load image.", e);
		} catch (IOException e) {
			Log.e("Belmetix SDK", "Could not load image.", e);
		}
		
		// This line is reached only after a logged error, and a malformed URL is one such error
		// because it is an IOException. In that case the delegate gets null instead of the ad.
		return null;
	}
	
	@Override
	protected void onPreExecute() {
		delegate.logoLoading();
	}

	@Override
	protected void onCancelled() {
		delegate.logoLoadCancelled();
	}

	@Override
	protected void onPostExecute(Ad ad) {
		delegate.logoLoaded(ad);
	}
}
