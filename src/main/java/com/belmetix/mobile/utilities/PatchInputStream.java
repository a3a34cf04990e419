package com.belmetix.mobile.utilities;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A network stream's skip() may skip fewer bytes than asked before the end, which breaks
 * BitmapFactory; this skip() goes on until all are skipped or the stream ends.
 */
public class PatchInputStream extends FilterInputStream {

	public PatchInputStream(InputStream in) {
		super(in);
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = 0;
		// For n <= 0 nothing is skipped and 0 is returned. Fewer than n comes back only when the
		// stream ends.
		while (skipped < n) {
			long step = in.skip(n - skipped);
			if (step == 0) {
				// Nothing skipped: read one byte to tell a slow stream from its end.
				if (in.read() < 0) {
					break;
				}
				// The byte just read counts as skipped.
				step = 1;
			}
			skipped += step;
		}
		return skipped;
	}
}
