package com.briribex.android.animationdesk.model;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * Paint bucket. run() fills the mutable bitmap in place: every pixel connected to the start point
 * (4-neighbours) whose colour is within DrawBrush's paint bucket tolerance of the target colour
 * gets the replacement colour. The tolerance is per channel, in the order A, R, G, B.
 */
public class FloodFillThread extends Thread {

	private final Bitmap bitmap;
	private final Point start;
	private final int targetColor;
	private final int replacementColor;

	public FloodFillThread(Bitmap bitmap, Point start, int targetColor, int replacementColor) {
		this.bitmap = bitmap;
		this.start = start;
		this.targetColor = targetColor;
		this.replacementColor = replacementColor;
	}

	@Override
	public void run() {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (start.x < 0 || start.y < 0 || start.x >= width || start.y >= height) {
			return;
		}
		int[] tolerance = DrawBrush.getInstance().getPaintBucketTolerance();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// Marks the filled pixels, so a replacement colour within tolerance is not filled again.
		boolean[] filled = new boolean[width * height];

		// Scanline fill with an explicit stack of seed points (x + y * width).
		int[] stack = new int[64];
		int size = 0;
		stack[size++] = start.x + start.y * width;
		while (size > 0) {
			int seed = stack[--size];
			int y = seed / width;
			int row = y * width;
			int left = seed - row;
			if (filled[seed] || !matches(pixels[seed], tolerance)) {
				continue;
			}
			while (left > 0 && !filled[row + left - 1] && matches(pixels[row + left - 1], tolerance)) {
				left--;
			}
			int right = seed - row;
			while (right < width - 1 && !filled[row + right + 1] && matches(pixels[row + right + 1], tolerance)) {
				right++;
			}
			for (int x = left; x <= right; x++) {
				pixels[row + x] = replacementColor;
				filled[row + x] = true;
			}
			// One seed per run of matching pixels in the rows above and below.
			for (int ny = y - 1; ny <= y + 1; ny += 2) {
				if (ny < 0 || ny >= height) {
					continue;
				}
				int nrow = ny * width;
				boolean inRun = false;
				for (int x = left; x <= right; x++) {
					boolean fillable = !filled[nrow + x] && matches(pixels[nrow + x], tolerance);
					if (fillable && !inRun) {
						if (size == stack.length) {
							int[] bigger = new int[size * 2];
							System.arraycopy(stack, 0, bigger, 0, size);
							stack = bigger;
						}
						stack[size++] = nrow + x;
					}
					inRun = fillable;
				}
			}
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}

	private boolean matches(int color, int[] tolerance) {
		if (color == targetColor) {
			return true;
		}
		for (int channel = 0; channel < 4; channel++) {
			int shift = 24 - channel * 8;
			int difference = ((color >>> shift) & 0xFF) - ((targetColor >>> shift) & 0xFF);
			if (Math.abs(difference) > tolerance[channel]) {
				return false;
			}
		}
		return true;
	}
}
