package com.belmetix.mobile.utilities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class ImageHelper {

	/**
	 * Returns a copy of bitmap whose corners are cut round with the given radius; the cut-off
	 * corners are transparent.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		// ARGB_8888 keeps an alpha channel, so the cut corners can stay transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The rounded rectangle is drawn first as a mask. Anti-aliasing softens its curved edge.
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		// SRC_IN keeps the bitmap's pixels only where the mask is opaque, so the mask must be
		// drawn before the bitmap.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
