package com.belmetix.mobile.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;

import com.belmetix.mobile.models.Ad;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;

/**
 * Downloads an images off of the net and loads it into a locally held image.
 */
public class LoadLogoAsyncTask extends AsyncTask<Object, Void, Ad> {
    /**
     * Has the same simple name as LoadImageAsyncTask.LoadImageAsyncDelegate but is a separate
     * type. A class implementing both must qualify it.
     */
    public interface LoadImageAsyncDelegate {
        void logoLoading();
        void logoLoadCancelled();
        void logoLoaded(Ad ad);
    }


    private LoadImageAsyncDelegate delegate;

    /**
     * Creates a new loader task with the specified delegate
     * @param delegate
     */
    public LoadLogoAsyncTask(LoadImageAsyncDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Executes the loading of the image in the background.
     * @param data
     * [0] = the ad with the logo path
     * [1] = a {@link java.lang.String} representing the host the logo path is appended to
     * @return
     * The Ad filled in for use later on
     */
    @Override
    protected Ad doInBackground(Object... data) {
        // data must hold the Ad and then the host String, in that order, or the casts throw.
        Ad ad = (Ad) data[0];
        String hostname = (String) data[1];
        // The logo path is appended to the host with no separator added.
        String logoURLString = hostname + ad.getLogoPath();
        try {
            URL logoURL = new URL(logoURLString);
            InputStream content = logoURL.openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(new PatchInputStream(content));
            // An undecodable logo still returns the ad, without a logo set. Only a network failure
            // returns null.
            if(bitmap != null) {
                // The corner radius is 7 here and 8 for offer images.
                bitmap = ImageHelper.getRoundedCornerBitmap(bitmap, 7);
                ad.setLogo(new BitmapDrawable(bitmap));
            }
            return ad;
        } catch (ClientProtocolException e) {
            Log.e("Belmetix SDK", "Could not load image.",e);
        } catch (IOException e) {
            Log.e("Belmetix SDK", "Could not load image.",e);
        }
        return null;
    }

    /**
     * Lets the delegate know that the logo is beginning to load.
     */
    @Override
    protected void onPreExecute() {
        delegate.logoLoading();
    }

    /**
     * Lets the delegate know that the logo load has been cancelled.
     */
    @Override
    protected void onCancelled() {
        delegate.logoLoadCancelled();
    }

    /**
     * Lets the delegate know that the logo has been loaded
     * @param ad
     * The ad filled in with the logo
     */
    @Override
    protected void onPostExecute(Ad ad) {
        // ad is null when loading failed.
        delegate.logoLoaded(ad);
    }
}
