/*
 * Downloads one image on a background thread and reports to a delegate on the main thread. The
 * delegate is told when loading starts, when the task is cancelled, and what the result is. The
 * URL is passed to execute, and the result is a rounded-corner drawable or null.
 */
package com.belmetix.mobile.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URL;

public class LoadImageAsyncTask extends AsyncTask<URL, Void, Drawable> {

	public interface LoadImageAsyncDelegate {
		void imageLoading();
		void imageLoadCancelled();
		void imageLoaded(Drawable image);
	}
	
	private LoadImageAsyncDelegate delegate;
	
	public LoadImageAsyncTask(LoadImageAsyncDelegate delegate) {
		this.delegate = delegate;
	}
	
	@Override
	protected Drawable doInBackground(URL... args) {
		// Only the first URL is read, so execute needs at least one.
		URL url = args[0];
		Drawable image = null;
		try {
			PatchInputStream is = new PatchInputStream(url.openStream());
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			// decodeStream returns null for data it cannot decode, and then, as with a read error,
			// null is passed to imageLoaded.
			if (bitmap != null) {
				bitmap = ImageHelper.getRoundedCornerBitmap(bitmap, 8);
				image = new BitmapDrawable(bitmap);
			}
		} catch (IOException e) {
			Log.e("Belmetix SDK", "Error loading file", e);
		}
		return image;
	}

	@Override
	protected void onCancelled() {
		delegate.imageLoadCancelled();
	}

	@Override
	protected void onPostExecute(Drawable result) {
		delegate.imageLoaded(result);
	}

	@Override
	protected void onPreExecute() {
		delegate.imageLoading();
	}
}
