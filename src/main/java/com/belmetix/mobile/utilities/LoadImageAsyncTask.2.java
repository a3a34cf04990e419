package com.belmetix.mobile.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads one image off the UI thread, rounds its corners, and hands the Drawable to the
 * delegate on the UI thread.
 */
public class LoadImageAsyncTask extends AsyncTask<URL, Void, Drawable> {
    private LoadImageAsyncDelegate delegate;

    /**
     * The interface that is necessary to work with this.
     */
    public interface LoadImageAsyncDelegate {
        /**
         * Called when a load is beginning
         */
        void imageLoading();

        /**
         * Called when a load is cancelled
         */
        void imageLoadCancelled();

        /**
         * Called when a load is completed
         * @param image
         * The image loaded
         */
        void imageLoaded(Drawable image);
    }

    /**
     * Constructor for this instance
     * @param delegate
     * The delegate to inform about loading
     */
    public LoadImageAsyncTask(LoadImageAsyncDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected Drawable doInBackground(URL... params) {
        // Only the first URL is used. Calling execute with no URL throws.
        URL imageURL = params[0];
        // Stays null when the download or decode fails, and the delegate then receives
        // imageLoaded(null).
        Drawable drawable = null;
        try {
            InputStream content = imageURL.openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(new PatchInputStream(content));
            if(bitmap != null) {
                bitmap = ImageHelper.getRoundedCornerBitmap(bitmap, 8);
                drawable = new BitmapDrawable(bitmap);
            }
        } catch(IOException ex) {
            Log.e("Belmetix SDK", "Error loading file", ex);
        }

        return drawable;
    }

    @Override
    protected void onCancelled() {
        // After a cancel, AsyncTask calls this instead of onPostExecute, so imageLoaded is not
        // called.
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
