package com.briribex.android.animationdesk.model;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.desktop.MyApplication;

/**
 * A class for loading the specified BaseImage without blocking the UI thread.
 */
public class AsyncTaskLoadBaseImage extends AsyncTask<Void, Void, Bitmap> {

	private static final String TAG = AsyncTaskLoadBaseImage.class
			.getSimpleName();

	private BaseImageLoadedCallBack callBack;
	private KMAD ad;
	private Layer layer;
	private int frameIndex;

	/**
	 * Creates a new <code>AsyncTaskLoadBaseImage</code> object.
	 */
	public AsyncTaskLoadBaseImage(BaseImageLoadedCallBack callBack,
			Layer layer, int frameIndex) {
		super();
		this.callBack = callBack;
		this.layer = layer;
		this.frameIndex = frameIndex;
		// The AD is captured on the thread that creates the task. The frame at frameIndex is read
		// later in the background; in a project with no frame yet, the current frame is made.
		this.ad = KMADStore.getKMADStore().getCurrentAD();
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		// The enum ordinal picks the reference layer: FOREGROUND is 0 and MIDDLEGROUND is 1.
		// Reordering the enum changes which layer loads.
		KMADLayer refLayer = (frameIndex < ad.getFramesSize() ? ad.getFrame(frameIndex)
				: ad.CurrentFrame()).getRefLayers().get(layer.ordinal());
		Bitmap layImage = null;
		try {
			layImage = refLayer.getLayImage();
		} catch (FileUtils.BitmapTooBigForMemoryException e) {
			e.setMessage(MyApplication.getContext().getString(
					R.string.low_memory_base_image));
			e.logException();
		}

		// Null when memory is short.
		return layImage;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		callBack.onBaseImageLoaded(result, layer, frameIndex);
	}

	public interface BaseImageLoadedCallBack {
		void onBaseImageLoaded(Bitmap image, Layer layer, int frameIndex);
	}

	public enum Layer {
		FOREGROUND, MIDDLEGROUND
	}
}
