/*
 * Copies a picked media file into the app's external-storage folder, shrinks images, and writes a
 * JPEG thumbnail beside the copy; it also has Base64 helpers for images. resizeAndSave starts a
 * CopyAndResizeTask. In the background the task resolves the content URI to a file path with
 * getRealPathFromURI, copies that file with copyImage under an ID from CVSaveManager, and then
 * rewrites the copy with resizeFromUriAndReplace. onPostExecute then passes the saved path and
 * MIME type to the main activity. Globals.isPreparingVideo is true while the task works, and
 * Globals.context must be set before it runs.
 */
package gr.dorrafen.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import gr.dorrafen.assets.AssetInfo;
import gr.dorrafen.clearview.R;
import gr.dorrafen.ui.generic.CVSaveManager;
import gr.dorrafen.ui.generic.Globals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageManager {
	/**
	 * JPEG quality, on the 0-100 scale, used for both the rewritten image and its thumbnail.
	 * encodeTobase64 uses 100 instead.
	 */
	private static final int jpegCompression = 80;
	/**
	 * Thumbnail size in pixels. ThumbnailUtils.extractThumbnail scales and centre-crops the bitmap
	 * to exactly 110x86.
	 */
	static final int thumbWidth = 110;
	static final int thumbHeight = 86;
	/**
	 * Threshold passed as requiredSize. Halving stops once either side of the image falls below
	 * it.
	 */
	public static final int maxImgPixels = 960;

	
	
	/**
	 * From Honeycomb on, a plain execute() runs AsyncTasks one at a time, so the thread pool lets
	 * this copy run alongside other tasks.
	 */
	public void resizeAndSave(Uri uri) {
		CopyAndResizeTask task = new CopyAndResizeTask(uri);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else task.execute((Void[]) null);
	}

	/**
	 * savedPath and mimeType are written in doInBackground and read in onPostExecute. AsyncTask
	 * makes the background writes visible on the UI thread.
	 */
	private class CopyAndResizeTask extends AsyncTask<Void, Void, Integer> {

		public Uri uri;
		private String savedPath;
		private String mimeType;

		public CopyAndResizeTask(Uri uri) {
			this.uri = uri;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Starts as null so that a missing path or failed copy makes onPostExecute skip the
			// callback.
			savedPath = null;
			Globals.isPreparingVideo = true;
			ContentResolver contentResolver = Globals.context.getContentResolver();
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			mimeType = contentResolver.getType(uri);
			// The extension comes from the content type, not from the source name. For example,
			// "image/jpeg" gives "jpg".
			String extension = mime.getExtensionFromMimeType(mimeType);

			String path = getRealPathFromURI(Globals.context, uri);
			if (path == null)
				return 1;

			// Splits the path at the last slash. For example, "/sdcard/DCIM/a.jpg" gives realPath
			// "/sdcard/DCIM/" and fileName "a.jpg".
			int index = path.lastIndexOf("/");
			String realPath = path.substring(0, index + 1);
			String fileName = path.substring(index + 1, path.length());
			// now copy the photo

			savedPath = copyImage(
					realPath,
					fileName,
					Globals.context.getResources().getString(
							R.string.SAVED_PHOTOS_PATH) + "/", extension);
			if (savedPath != null) {
				// we got the photo now resize it and overwrite it on our sd
				// card
				try {
					// Only the copy is overwritten, and the source file is left as it was.
					resizeFromUriAndReplace(Globals.context, savedPath,
							maxImgPixels, mimeType);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			// The result is always 1, and onPostExecute does not read it.
			return 1;

		}

		@Override
		protected void onPostExecute(Integer result) {
			// Cleared whether or not the copy succeeded.
			Globals.isPreparingVideo = false;
			if (savedPath != null)
				Globals.mainActivity.assetToUploadReady(savedPath, mimeType);
		}

	}

	/**
	 * Reads the MediaStore DATA column from the first row. getColumnIndexOrThrow throws
	 * IllegalArgumentException if the provider lacks that column, and the finally block closes the
	 * cursor on every exit.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null,
					null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Builds the destination as external-storage root + outputPath + next ID + "." + extension,
	 * for example ".../photos/42.jpg". It copies in 1 KB chunks and returns that path, or null if
	 * any exception occurs.
	 */
	public static String copyImage(String inputPath, String inputFile,
			String outputPath, String extension) {
		InputStream in = null;
		OutputStream out = null;
		String newFilePath = null;
		outputPath = Environment.getExternalStorageDirectory() + "/"
				+ outputPath;
		try {
			// create output directory if it doesn't exist
			File dir = new File(outputPath);
			if (!dir.exists()) {
				// The result of mkdirs is not checked. If the folder cannot be made, the
				// FileOutputStream call throws and the method returns null.
				dir.mkdirs();
			}
			in = new FileInputStream(inputPath + inputFile);

			newFilePath = outputPath
					+ CVSaveManager.getInstance().getNextAvailableID() + "."
					+ extension;

			out = new FileOutputStream(newFilePath);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;

			// write the output file
			out.flush();
			out.close();
			out = null;
		}

		catch (FileNotFoundException fnfe1) {
			newFilePath = null;
			Log.d("clear", fnfe1.getMessage());
		} catch (Exception e) {
			newFilePath = null;
			Log.d("clear", e.getMessage());
		}
		return newFilePath;
	}

	/**
	 * Resize the bitmap previously loaded and replace the old file on SDCard
	 * 
	 * @param requiredSize
	 *            New picture size
	 * @throws FileNotFoundException
	 */
	public static void resizeFromUriAndReplace(Context context,
			String savedPath, int requiredSize, String mimeType)
			throws FileNotFoundException {
		Bitmap bitmap = null, thumbBitmap;

		// Any MIME type containing "image" is decoded and resized. Everything else goes down the
		// video-thumbnail branch.
		if (mimeType.contains("image")) {
			Uri uri = Uri.fromFile(new File(savedPath));
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(context.getContentResolver()
					.openInputStream(uri), null, o);
			// The new size we want to scale to
			final int REQUIRED_SIZE = requiredSize;
			// Find the correct scale value. It should be the power of 2.
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			// Halves both sides until either one drops below requiredSize. For a 4000x3000 image
			// and 960, the sizes go 2000x1500 (scale 2), then 1000x750 (scale 4), and the loop
			// stops. An image already under 960 on one side keeps scale 1.
			while (true) {
				if (width_tmp < REQUIRED_SIZE || height_tmp < REQUIRED_SIZE) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// The decoder subsamples by this factor, so a scale of 4 yields about 1000x750.
			o2.inSampleSize = scale;
			bitmap = BitmapFactory.decodeStream(context.getContentResolver()
					.openInputStream(uri), null, o2);

			// overwrite file
			FileOutputStream out = null;
			try {
				// Always rewrites the file as JPEG, even when the copy kept another extension such
				// as png.
				out = new FileOutputStream(savedPath);
				bitmap.compress(Bitmap.CompressFormat.JPEG, jpegCompression,
						out);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (out != null)
						out.close();
				} catch (Throwable ignore) {
				}
			}
			// now create thumbnail
			thumbBitmap = ThumbnailUtils.extractThumbnail(bitmap, thumbWidth,
					thumbHeight);
		} else
			// if it's not an image it might be a video
			thumbBitmap = ThumbnailUtils.createVideoThumbnail(savedPath,
					MediaStore.Images.Thumbnails.MINI_KIND);
		// now store this thumbnail
		FileOutputStream out = null;
		// The thumbnail path comes from AssetInfo. A null path means no thumbnail is written.
		savedPath = AssetInfo.generateThumbPath(savedPath);
		if (savedPath != null)
			try {
				File savedFile = new File(savedPath);
				savedFile.createNewFile();
				out = new FileOutputStream(savedFile);
				thumbBitmap.compress(Bitmap.CompressFormat.JPEG,
						jpegCompression, out);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (out != null)
						out.close();
				} catch (Throwable ignore) {
				}
			}
	}

	/**
	 * Decodes the file at full size, recompresses it as JPEG at quality 100, and encodes the
	 * bytes. Base64.DEFAULT inserts line breaks into the output.
	 */
	public static String encodeTobase64(String pathToImage) {
		Bitmap bitmap = BitmapFactory.decodeFile(pathToImage);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] b = baos.toByteArray();
		String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);
		return imageEncoded;
	}

	/**
	 * Undoes encodeTobase64. BitmapFactory returns null when the decoded bytes are not an image it
	 * can read.
	 */
	public static Bitmap decodeBase64(String input) {
		byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
	}

}
