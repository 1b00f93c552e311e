/*
 * Stand-in for the loopj smart-image-view class com.loopj.android.image.SmartImageView, which no
 * Maven registry serves. Written from this app's calls only: the two constructors and
 * setImageUrl. It is not the library's code.
 */
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * ImageView that downloads its image from a URL on a background thread and shows it on the UI
 * thread. Setting another image before a download ends drops that download's result, so a
 * re-bound list row does not get a late image of its previous item.
 */
public class SmartImageView extends ImageView {
	private static final int TIMEOUT_MS = 15000;
	private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

	// Counts image changes; a download shows its result only if no change came after it began.
	private int loadId;

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A null or empty URL keeps the current image. A failed download leaves it too.
	 */
	public void setImageUrl(final String url) {
		final int id = ++loadId;
		if (url == null || url.isEmpty()) {
			return;
		}
		Thread loader = new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = download(url);
				if (bitmap == null) {
					return;
				}
				UI_HANDLER.post(new Runnable() {
					@Override
					public void run() {
						if (id == loadId) {
							setImageBitmap(bitmap);
						}
					}
				});
			}
		});
		loader.setDaemon(true);
		loader.start();
	}

	private static Bitmap download(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException | RuntimeException e) {
			Log.w("SmartImageView", "could not load " + url + ": " + e.getMessage());
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		loadId++;
		super.setImageDrawable(drawable);
	}

	@Override
	public void setImageResource(int resId) {
		loadId++;
		super.setImageResource(resId);
	}

	@Override
	public void setImageURI(Uri uri) {
		loadId++;
		super.setImageURI(uri);
	}
}
