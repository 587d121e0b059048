package com.briribex.android.animationdesk.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.briribex.android.animationdesk.desktop.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Folders of the app on external storage, file helpers, and bitmap loading that turns running out
 * of memory into a BitmapTooBigForMemoryException.
 */
public class FileUtils {

	private static final String TAG = FileUtils.class.getSimpleName();

	/** Root folder of the app; it holds the .nomedia file. */
	public static final String AnimationFodler = Environment.getExternalStorageDirectory() + "/AnimationDesk";
	/** One sub-folder per project. */
	public static final String ADFolder = AnimationFodler + "/ad";
	public static final String ADExportFolder = AnimationFodler + "/export";
	/** Outside ADFolder, so the project scan never lists them. */
	public static final String TempUzipFolder = AnimationFodler + "/.unzip";
	public static final String REDO_UNDO_PATH = AnimationFodler + "/.redoundo";

	/** Characters that no file name may hold. */
	private static final String ILLEGAL_NAME_CHARS = "/\\:*?\"<>|";

	public static String getADResourcePath() {
		return ADFolder + File.separator;
	}

	public static boolean isFileExist(String path) {
		return new File(path).exists();
	}

	public static boolean createDir(String path) {
		return new File(path).mkdirs();
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static boolean delFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delFile(child);
			}
		}
		return file.delete();
	}

	public static boolean delDir(String path) {
		return delFile(new File(path));
	}

	public static boolean renameFile(String from, String to) {
		return new File(from).renameTo(new File(to));
	}

	/**
	 * Replaces dest with a byte copy of src.
	 */
	public static void copyFileTo(File src, File dest) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			overwriteFile(in, dest);
		} finally {
			in.close();
		}
	}

	/**
	 * Copies what srcDir holds, sub-folders included, into destDir.
	 */
	public static void copyDirectoryTo(File srcDir, File destDir) throws IOException {
		File[] children = srcDir.listFiles();
		if (children == null) {
			throw new IOException("Cannot list " + srcDir);
		}
		if (!destDir.isDirectory() && !destDir.mkdirs()) {
			throw new IOException("Cannot create " + destDir);
		}
		for (File child : children) {
			File target = new File(destDir, child.getName());
			if (child.isDirectory()) {
				copyDirectoryTo(child, target);
			} else {
				copyFileTo(child, target);
			}
		}
	}

	/**
	 * Moves what srcDir holds into destDir, then removes srcDir.
	 * @return true if srcDir is gone afterwards.
	 */
	public static boolean moveDirectoryTo(File srcDir, File destDir) throws IOException {
		if (!destDir.exists() && srcDir.renameTo(destDir)) {
			return true;
		}
		// destDir is taken, or on another volume: copy, then delete.
		copyDirectoryTo(srcDir, destDir);
		return delFile(srcDir);
	}

	public static void overwriteStringToFile(String text, File file) throws IOException {
		Writer writer = new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8");
		try {
			writer.write(text);
		} finally {
			writer.close();
		}
	}

	/**
	 * Replaces the file's content with what is left in the stream. The stream stays open.
	 */
	public static void overwriteFile(InputStream in, File file) throws IOException {
		OutputStream out = new FileOutputStream(file, false);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Writes the image as PNG. Failures are logged and give false; a null image leaves an empty
	 * file.
	 */
	public static boolean WriteImage2File(File file, Bitmap image) {
		FileOutputStream fos = null;
		boolean written = true;
		try {
			fos = new FileOutputStream(file);
			if (image != null) {
				written = image.compress(Bitmap.CompressFormat.PNG, 90, fos);
			}
			fos.flush();
		} catch (IOException e) {
			written = false;
			Log.e(TAG, "write image fail: " + file, e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					written = false;
					Log.e(TAG, "close image file fail: " + file, e);
				}
			}
		}
		return written;
	}

	public static boolean isFileNameValid(String name) {
		if (name == null || name.trim().length() == 0 || name.equals(".") || name.equals("..")) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c < 0x20 || ILLEGAL_NAME_CHARS.indexOf(c) >= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds every file under the folder, at any depth, to the list. Folders themselves are not added.
	 */
	public static void getFileTree(ArrayList<File> files, String path) {
		File[] children = new File(path).listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				getFileTree(files, child.getPath());
			} else {
				files.add(child);
			}
		}
	}

	/**
	 * @return the names of the project folders in ADFolder.
	 */
	public static String[] getAllProjectName() {
		File[] children = new File(ADFolder).listFiles();
		ArrayList<String> names = new ArrayList<String>();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					names.add(child.getName());
				}
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Power-of-two subsampling that keeps the decoded image at least reqWidth x reqHeight. A size of
	 * 0 or less puts no bound on that side.
	 */
	private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
		if (reqWidth <= 0 && reqHeight <= 0) {
			return 1;
		}
		int sample = 1;
		while ((reqWidth <= 0 || width / (sample * 2) >= reqWidth)
				&& (reqHeight <= 0 || height / (sample * 2) >= reqHeight)) {
			sample *= 2;
		}
		return sample;
	}

	private static BitmapTooBigForMemoryException tooBig(String what, OutOfMemoryError error) {
		return new BitmapTooBigForMemoryException("Out of memory for " + what, error);
	}

	/**
	 * Decodes a drawable, subsampled to about the requested size; the size is a hint, so the
	 * result may be larger.
	 */
	public static Bitmap getBitmapFromResource(int resId, int reqWidth, int reqHeight)
			throws BitmapTooBigForMemoryException {
		Resources res = MyApplication.getContext().getResources();
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, resId, options);
			options.inSampleSize = sampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeResource(res, resId, options);
		} catch (OutOfMemoryError e) {
			throw tooBig("resource " + resId, e);
		}
	}

	/**
	 * Decodes an image file into a mutable bitmap, subsampled to about the requested size.
	 * @return null if the file is missing or cannot be decoded.
	 */
	public static Bitmap getBitmapFromPath(String path, int reqWidth, int reqHeight)
			throws BitmapTooBigForMemoryException {
		if (!new File(path).isFile()) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = sampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			options.inMutable = true;
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			throw tooBig(path, e);
		}
	}

	/**
	 * Sets the drawable as the view's background, decoded to about the view's laid-out size.
	 */
	public static void setViewBackgroundFromResource(View view, int resId)
			throws BitmapTooBigForMemoryException {
		setViewBackgroundFromResource(view, resId, view.getWidth(), view.getHeight());
	}

	/**
	 * Sets the drawable as the view's background, decoded to about width x height. Sizes of 0 or
	 * less (such as MATCH_PARENT) put no bound on that side.
	 */
	public static void setViewBackgroundFromResource(View view, int resId, int width, int height)
			throws BitmapTooBigForMemoryException {
		Bitmap bitmap = getBitmapFromResource(resId, width, height);
		if (bitmap == null) {
			// Not a bitmap resource: let the view inflate it.
			view.setBackgroundResource(resId);
		} else {
			view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
		}
	}

	/**
	 * @return a new mutable bitmap.
	 */
	public static Bitmap createBitmap(int width, int height, Bitmap.Config config)
			throws BitmapTooBigForMemoryException {
		try {
			return Bitmap.createBitmap(width, height, config);
		} catch (OutOfMemoryError e) {
			throw tooBig(width + "x" + height + " bitmap", e);
		}
	}

	/**
	 * @return a new mutable width x height bitmap holding src stretched to fit; src is unchanged.
	 */
	public static Bitmap scaleBitmap(Bitmap src, int width, int height)
			throws BitmapTooBigForMemoryException {
		Bitmap.Config config = src.getConfig() != null ? src.getConfig() : Bitmap.Config.ARGB_8888;
		Bitmap scaled = createBitmap(width, height, config);
		new Canvas(scaled).drawBitmap(src, null, new Rect(0, 0, width, height),
				new Paint(Paint.FILTER_BITMAP_FLAG));
		return scaled;
	}

	/**
	 * @return a mutable copy, or null for a null bitmap.
	 */
	public static Bitmap copyBitmap(Bitmap src) throws BitmapTooBigForMemoryException {
		if (src == null) {
			return null;
		}
		try {
			Bitmap.Config config = src.getConfig() != null ? src.getConfig() : Bitmap.Config.ARGB_8888;
			return src.copy(config, true);
		} catch (OutOfMemoryError e) {
			throw tooBig("copy of " + src.getWidth() + "x" + src.getHeight() + " bitmap", e);
		}
	}

	/**
	 * A bitmap could not be made for lack of memory. The catcher sets the message, says whether the
	 * user should see it, and calls logException.
	 */
	public static class BitmapTooBigForMemoryException extends Exception {

		private String message;
		private boolean showToastToUser;

		public BitmapTooBigForMemoryException(String message, Throwable cause) {
			super(message, cause);
			this.message = message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		@Override
		public String getMessage() {
			return message;
		}

		public void setShowToastToUser(boolean showToastToUser) {
			this.showToastToUser = showToastToUser;
		}

		/**
		 * Logs the exception, and toasts the message if asked to. It may be called from any thread.
		 */
		public void logException() {
			Crashlytics.getInstance().core.log(message);
			Crashlytics.getInstance().core.logException(this);
			if (showToastToUser) {
				final String text = message;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MyApplication.getContext(), text, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}
}
