/*
 * Records one drawing action, either a stroke made of transformation matrices or a paint-bucket
 * fill, together with the paints, colour, brush and target frame and layer needed to replay it.
 * The copy constructor duplicates a record, and equals compares records by their brush and paint
 * settings. The bucket fields keep placeholder values until addPaintBucketPoint fills them in.
 */
package com.briribex.android.animationdesk.model;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.support.annotation.NonNull;

import java.util.LinkedList;
import java.util.List;

public class RedoUndoContainer {

    @SuppressWarnings("unused")
    private static final String TAG = RedoUndoContainer.class.getSimpleName();

    private final Paint drawPaint;
    private final Paint eraserPaint;
    private final int brushId;
    private final int color;
    private final boolean eraser;
    private final LinkedList<Matrix> points;
    /**
     * Both indices stay at -1 until a caller sets them, so -1 means the record has not yet been
     * placed on a frame or layer.
     */
    private int frameIndex = -1;
    private int layerIndex = -1;
    private int brushType;
    private PointF colorBucketPoint;
    /**
     * The target and replacement colours start at Integer.MIN_VALUE and only change when
     * addPaintBucketPoint is called.
     */
    private int targetColor;
    private int replacementColor;
    /**
     * Defaults to four zeros. addPaintBucketPoint replaces the whole array reference rather than
     * copying its values.
     */
    private int[] paintBucketSensitivity;

    public RedoUndoContainer(@NonNull Paint drawPaint, int color, @NonNull Paint eraserPaint, int brushType, int brushId, boolean isEraser) {
        this.drawPaint = drawPaint;
        this.color = color;
        this.eraserPaint = eraserPaint;
        this.brushType = brushType;
        this.brushId = brushId;
        this.points = new LinkedList<>();
        this.eraser = isEraser;
        this.colorBucketPoint = null;
        this.targetColor = Integer.MIN_VALUE;
        this.replacementColor = Integer.MIN_VALUE;
        this.paintBucketSensitivity = new int[]{0, 0, 0, 0};
    }

    /**
     * Both Paint objects are copied, so changing one record's paints leaves the other unchanged.
     */
    public RedoUndoContainer(@NonNull RedoUndoContainer container) {
        this.drawPaint = new Paint(container.getDrawPaint());
        this.color = container.color;
        this.eraserPaint = new Paint(container.getEraserPaint());
        this.frameIndex = container.getFrameIndex();
        this.layerIndex = container.getLayerIndex();
        this.brushType = container.getBrushType();
        this.brushId = container.getBrushId();
        // getPoints returns a new list, so adding points to one record does not change the other,
        // but the Matrix objects inside are shared.
        this.points = container.getPoints();
        this.eraser = container.isEraser();
        this.colorBucketPoint = container.colorBucketPoint;
        this.targetColor = container.targetColor;
        this.replacementColor = container.replacementColor;
        // The bucket point and the sensitivity array are assigned by reference, so changing them
        // in place affects both records.
        this.paintBucketSensitivity = container.paintBucketSensitivity;
    }

    public void addPoint(@NonNull Matrix matrix) {
        points.add(matrix);
    }

    public void addPoints(@NonNull List<Matrix> list) {
        points.addAll(list);
    }

    /**
     * Editing the returned list does not touch this record, but editing a Matrix in it does.
     */
    public LinkedList<Matrix> getPoints() {
        return new LinkedList<> (points);
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    public int getLayerIndex() {
        return layerIndex;
    }

    public void setLayerIndex(int layerIndex) {
        this.layerIndex = layerIndex;
    }

    public int getBrushType() {
        return brushType;
    }

    public int getBrushId() {
        return brushId;
    }

    public Paint getDrawPaint() {
        return drawPaint;
    }

    public boolean isEraser() {
        return eraser;
    }

    public Paint getEraserPaint() {
        return eraserPaint;
    }

    public PointF getColorBucketPoint() {
        return colorBucketPoint;
    }

    public int getTargetColor() { return targetColor; }

    public int getReplacementColor() { return replacementColor; }

    public int[] getPaintBucketSensitivity() { return paintBucketSensitivity; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RedoUndoContainer that = (RedoUndoContainer) o;

        // Two records are equal when their colour, indices, brush, eraser flag and the alpha of
        // both paints match. Points and paint-bucket data are ignored, so two strokes with
        // different paths still compare equal.
        return color == that.color &&
                frameIndex == that.frameIndex &&
                layerIndex == that.layerIndex &&
                brushType == that.brushType &&
                brushId == that.brushId &&
                drawPaint.getAlpha() == that.drawPaint.getAlpha() &&
                eraser == that.eraser &&
                eraserPaint.getAlpha() == that.eraserPaint.getAlpha();
    }

    /**
     * Sets all four bucket fields together and keeps the caller's sensitivity array itself.
     */
    public void addPaintBucketPoint(float x, float y, int target, int replacement, int[] sensitivity) {
        this.targetColor = target;
        this.replacementColor = replacement;
        this.paintBucketSensitivity = sensitivity;
        this.colorBucketPoint = new PointF(x,y);
    }
}
