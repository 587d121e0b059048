/*
 * Keeps a process-wide undo and redo history of drawing actions, each a RedoUndoContainer tagged
 * with the frame and layer it was made on. shouldSavePath pushes a new action and empties the redo
 * stack. Undo and redo move the top action between the two stacks, bring that action's frame and
 * layer on screen, and ask the callback to redraw from the current frame's foreground and
 * middleground base images. Base images are PNG files in FileUtils.REDO_UNDO_PATH, found per frame
 * through two SparseArrays, with one frame's pair held in memory. When the undo stack passes its
 * limit the oldest actions are painted into those images, and frame moves, deletions and
 * insertions renumber the stored frame indices.
 */
package com.briribex.android.animationdesk.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.desktop.DeskTop;
import com.briribex.android.animationdesk.desktop.MyApplication;
import com.briribex.android.animationdesk.drawview.DrawView;
import com.briribex.android.animationdesk.model.FileUtils.BitmapTooBigForMemoryException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

/**
 * Also receives the bitmaps that AsyncTaskLoadBaseImage reads for a frame, through
 * onBaseImageLoaded.
 */
public class RedoUndoManager implements AsyncTaskLoadBaseImage.BaseImageLoadedCallBack {

    private static final String TAG = RedoUndoManager.class.getSimpleName();
    /**
     * Undo entries beyond this count trigger checkStackLimit after a push or a redo.
     */
    private static final int STACK_LIMIT = 100;
    private static final int STACK_LIMIT_BUFFER = 5;
    /**
     * Layer index of the foreground; setBaseImages treats any other layer index as the
     * middleground.
     */
    private static final int FOREGROUND = 0;
    private static final int MIDDLEGROUND = 1;
    /**
     * Built when the class loads, so the constructor reads whichever animation KMADStore holds at
     * that moment; clearHistory swaps in a fresh instance.
     */
    private static RedoUndoManager INSTANCE = new RedoUndoManager();
    /**
     * Project name of the animation that was current when an instance was built; a constructor
     * that finds no animation leaves it unchanged.
     */
    public static String REDO_UNDO_PROJECT_NAME = null;
    /**
     * Set by redo when the redone action lies on a different layer from the action beneath it,
     * which makes redo replay the whole current frame; cleared once that replay succeeds or fails.
     */
    private static boolean layerChange = false;
    /**
     * Both stacks are indexed from the bottom: index 0 holds the oldest action and peek the
     * newest.
     */
    private Stack<RedoUndoContainer> redoPath;
    private Stack<RedoUndoContainer> undoPath;
    /**
     * Frame index to the PNG file name, relative to REDO_UNDO_PATH, of that frame's foreground
     * base image; a null value is stored while a load is pending.
     */
    private SparseArray<String> baseImagesFront;
    private SparseArray<String> baseImagesMiddle;
    /**
     * Frames that received at least one action, each listed once.
     */
    private ArrayList<Integer> changedFrames;
    private int lastActiveFrame;
    /**
     * The foreground and middleground base images of the frame in bufferedBaseImageFrameIndex, so
     * repeated undo and redo on one frame avoid reading the PNG files again.
     */
    private Bitmap bufferedForegroundBaseImage;
    private Bitmap bufferedMiddlegroundBaseImage;
    /**
     * -1 means no frame is buffered and makes getBaseImage load both layers from disk.
     */
    private int bufferedBaseImageFrameIndex;
    /**
     * Read once in the constructor from DeskTop, so a callback registered later is only seen by an
     * instance built afterwards.
     */
    private RedoUndoManagerCallBack callBack;
    /**
     * Count of file deletions still running in deleteRedoUndoDirectory(File); the last one to
     * finish deletes the emptied folder.
     */
    private int redoUndoDeleteCounter = 0;

    private RedoUndoManager() {
        // Clears snapshots left by any earlier history before this instance writes its own.
        deleteRedoUndoDirectory();
        redoPath = new Stack<RedoUndoContainer>();
        undoPath = new Stack<RedoUndoContainer>();
        lastActiveFrame = 0;
        baseImagesFront = new SparseArray<String>();
        baseImagesMiddle = new SparseArray<String>();
        changedFrames = new ArrayList<Integer>();
        KMAD ad = KMADStore.getKMADStore().getCurrentAD();
        if (ad != null) {
            lastActiveFrame = ad.getCurrentIndex();
            // Starts loading the current frame's base images if none are mapped yet; the results
            // come back through onBaseImageLoaded.
            frameSwitched(ad.getCurrentIndex());
            REDO_UNDO_PROJECT_NAME = ad.getProjectName();
        }

        bufferedBaseImageFrameIndex = -1;
        bufferedForegroundBaseImage = null;
        bufferedMiddlegroundBaseImage = null;
        callBack = DeskTop.getRedoUndoManagerCallBack();
    }

    /**
     * Records a finished action: tags it with the frame and layer on screen, pushes it and
     * discards the redo history, since the redo entries would no longer follow the new action.
     * Without a current animation the action is not recorded.
     */
    public void shouldSavePath(RedoUndoContainer container) {
        KMAD ad = KMADStore.getKMADStore().getCurrentAD();
        if (ad != null) {
            int frameIndex = ad.getCurrentIndex();
            int layerIndex = Model.getInstance().currentLayindex;

            if (lastActiveFrame != frameIndex) {
                lastActiveFrame = frameIndex;
            }

            if (!changedFrames.contains(frameIndex)) {
                changedFrames.add(frameIndex);
            }

            container.setFrameIndex(frameIndex);
            container.setLayerIndex(layerIndex);
            undoPath.push(container);
            clearRedo();

            //limit the memory
            if (undoPath.size() > STACK_LIMIT) {
                // A failed trim is only logged with a low-memory message and not passed on, so the
                // new action stays recorded.
                try {
                    checkStackLimit();
                } catch (BitmapTooBigForMemoryException e) {
                    e.setMessage(MyApplication.getContext().getString(R.string.low_memory_stack_limit));
                    e.logException();
                }
            }
        }
    }

    /**
     * Keeps the undo stack bounded by baking its oldest STACK_LIMIT_BUFFER entries into the stored
     * base images. Entries are taken from index 0, the bottom of the Stack and so the oldest
     * strokes. Each entry that follows an equal one (same frame, layer, colour and brush), except
     * a paint-bucket fill, is merged into its copy. For example, 101 entries drop to 96, and those
     * five strokes can no longer be undone.
     */
    private void checkStackLimit() throws BitmapTooBigForMemoryException {
        //first combine some elements into a few
        ArrayList<RedoUndoContainer> combinedContainers = new ArrayList<RedoUndoContainer>();
        RedoUndoContainer container;
        // Stops early if the stack empties, so a short stack gives up what it has.
        for (int i = 0; i < STACK_LIMIT_BUFFER && undoPath.size() != 0; i++) {
            container = undoPath.remove(0);
            if (!combinedContainers.isEmpty()) {
                boolean added = false;
                for (RedoUndoContainer c : combinedContainers) {
                    // Only the last combined entry can take the points, so merging joins runs of
                    // equal neighbours: entries A, A, B, A become A (with both strokes' points), B
                    // and A, because the final A meets B as the last entry.
                    if (c.equals(container) && c == combinedContainers.get(combinedContainers.size() - 1)
                            && container.getColorBucketPoint() == null) {
                        c.addPoints(container.getPoints());
                        added = true;
                        break;
                    }
                }
                if (!added) {
                    combinedContainers.add(new RedoUndoContainer(container));
                }
            } else {
                combinedContainers.add(new RedoUndoContainer(container));
            }
        }

        //draw the paths into the bitmap
        Context context = callBack.getContext();
        if (context != null) {
            DrawView drawView = new DrawView(context);
            // DrawBrush is shared, so its brush type is saved here and set back after the loop to
            // leave the user's brush as it was before replaying.
            int oldBrushType = DrawBrush.getInstance().getBrushType();
            for (RedoUndoContainer c : combinedContainers) {
                container = c;
                // Base image of the entry's own frame and layer, which need not be the frame on
                // screen; reading another frame refills the one-frame buffer with that frame.
                Bitmap baseImage = getBaseImage(container.getLayerIndex(), container.getFrameIndex());
                if (baseImage == null) {
                    // A frame with no stored image starts from a blank 1024 by 768 bitmap; if this
                    // throws, the remaining combined entries are not drawn.
                    baseImage = FileUtils.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
                }
                if (baseImage != null) {
                    Canvas canvas = new Canvas(baseImage);
                    drawView.changeConfig(container.getBrushType(), container.getDrawPaint(), container.getEraserPaint());
                    // A paint-bucket entry has no points: its fill is made again on the base image.
                    if (container.getColorBucketPoint() != null) {
                        DrawBrush.getInstance().setPaintBucketTolerance(container.getPaintBucketSensitivity());
                        drawView.colorFill(container.getColorBucketPoint().x, container.getColorBucketPoint().y,
                                baseImage, container.getTargetColor(), container.getReplacementColor());
                    }
                    // Null matrices in the point list are skipped.
                    for (Matrix matrix : container.getPoints()) {
                        if (matrix != null) {
                            drawView.drawPoint(matrix, canvas);
                        }
                    }
                    // Writes the result to a new PNG, points the frame's map entry at it and
                    // replaces the buffered bitmap for that layer.
                    setBaseImages(container.getFrameIndex(), container.getLayerIndex(), baseImage);
                }
            }
            DrawBrush.getInstance().setBrushType(oldBrushType, null);
        }
    }

    /**
     * After clearHistory, a reference fetched earlier still points to the old history.
     */
    public static RedoUndoManager getInstance() {
        return INSTANCE;
    }

    private void clearRedo() {
        redoPath = new Stack<RedoUndoContainer>();
    }

    /**
     * Writes the bitmap as a PNG named after the current time in milliseconds and returns that
     * name. The name is returned even when nothing was written (no folder, null or recycled
     * bitmap); loadBitmapFromDisk then finds no file and yields null.
     */
    public String saveToFile(Bitmap bitmap) {
        File file = new File(FileUtils.REDO_UNDO_PATH);
        boolean folderExists = true;

        if (!file.exists()) {
            folderExists = file.mkdirs();
        }

        final String imageName = System.currentTimeMillis() + ".png";
        if (folderExists && bitmap != null && !bitmap.isRecycled()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    new WriteImageToFileRunnable(bitmap, FileUtils.REDO_UNDO_PATH + "/" + imageName, 0).run();
                }
            };
            // run() is called directly rather than on a new thread, so WriteImageToFileRunnable
            // runs on the calling thread.
            runnable.run();
        }
        return imageName;
    }

    public void redo() throws BitmapTooBigForMemoryException {
        if (canRedo()) {
            // When the callback reports false from pointsDrawn, nothing is redone.
            if (!callBack.pointsDrawn()) {
                return;
            }
            KMAD ad = KMADStore.getKMADStore().getCurrentAD();
            // Brings the entry's frame and layer on screen first. A frame switch ends the call, so
            // the first press only navigates and the next press redoes; a layer switch alone lets
            // the redo continue.
            if (ad == null || checkLayerAndFrame(redoPath.peek().getFrameIndex(), redoPath.peek().getLayerIndex())) {
                return;
            }

            RedoUndoContainer c = redoPath.pop();
            undoPath.push(c);
            callBack.updateRedoUndoState();

            if (undoPath != null && undoPath.size() > 1) {
                // Compares with the entry now directly beneath it: redoing a layer 1 action on top
                // of a layer 0 action sets layerChange.
                if (c.getLayerIndex() != undoPath.get(undoPath.size() - 2).getLayerIndex()) {
                    layerChange = true;
                }
            }
            try {
                // Only the redone entry is drawn here, over the current frame's base images.
                callBack.draw(c, false, getBaseImage(FOREGROUND, ad.getCurrentIndex()), getBaseImage(MIDDLEGROUND, ad.getCurrentIndex()));
            } catch (BitmapTooBigForMemoryException e) {
                // On failure the entry goes back to the redo stack and the state is refreshed
                // before the exception is rethrown.
                c = undoPath.pop();
                redoPath.push(c);
                callBack.updateRedoUndoState();
                layerChange = false;
                throw e;
            }
        }
        // After a layer change every undo entry of the current frame is replayed, oldest first,
        // over the base images with secondaryBrush set to true.
        if (layerChange) {
            KMAD ad = KMADStore.getKMADStore().getCurrentAD();
            if (ad == null) {
                return;
            }
            ArrayList<RedoUndoContainer> containers = new ArrayList<RedoUndoContainer>();

            for (int i = 0; i < undoPath.size(); i++) {
                RedoUndoContainer c = undoPath.get(i);
                if (c.getFrameIndex() == ad.getCurrentIndex()) {
                    containers.add(c);
                }
            }
            try {
                callBack.draw(containers, true, getBaseImage(FOREGROUND, ad.getCurrentIndex()), getBaseImage(MIDDLEGROUND, ad.getCurrentIndex()));
            } catch (BitmapTooBigForMemoryException e) {
                // Returns the top undo entry, the one just redone, to the redo stack.
                RedoUndoContainer c = undoPath.pop();
                redoPath.push(c);
                callBack.updateRedoUndoState();
                layerChange = false;
                throw e;
            }
            layerChange = false;
        }

        //limit the memory
        if (undoPath.size() > STACK_LIMIT) {
            try {
                checkStackLimit();
            } catch (BitmapTooBigForMemoryException e) {
                e.setMessage(MyApplication.getContext().getString(R.string.low_memory_stack_limit));
                e.logException();
            }
        }
    }

    /**
     * Moves the newest undo entry to the redo stack and rebuilds the current frame from its base
     * images and the entries still on the undo stack.
     */
    public void undo() throws BitmapTooBigForMemoryException {
        if (canUndo()) {
            if (!callBack.pointsDrawn()) {
                return;
            }

            KMAD ad = KMADStore.getKMADStore().getCurrentAD();
            if (ad != null) {
                int oldFrameIndex = undoPath.peek().getFrameIndex();
                int oldLayerIndex = undoPath.peek().getLayerIndex();
                // As in redo, a frame switch ends this call and only a layer switch lets the undo
                // go on.
                if (checkLayerAndFrame(oldFrameIndex, oldLayerIndex)) {
                    return;
                }

                redoPath.push(undoPath.pop());
                callBack.updateRedoUndoState();

                // The history covers all frames, so an empty undo stack means no action is left
                // anywhere and the callback's clearing draw is used with the base images.
                if (undoPath.size() == 0) {
                    //clear bitmap
                    try {
                        callBack.draw(true, getBaseImage(FOREGROUND, ad.getCurrentIndex()), getBaseImage(MIDDLEGROUND, ad.getCurrentIndex()));
                    } catch (BitmapTooBigForMemoryException e) {
                        undoPath.push(redoPath.pop());
                        callBack.updateRedoUndoState();
                        throw e;
                    }
                }

                if (undoPath.size() > 0) {
                    ArrayList<RedoUndoContainer> containers = new ArrayList<RedoUndoContainer>();

                    // Stack iterates from index 0, so this frame's remaining actions are replayed
                    // oldest first.
                    for (RedoUndoContainer c : undoPath) {
                        if (c.getFrameIndex() == ad.getCurrentIndex()) {
                            containers.add(c);
                        }
                    }
                    try {
                        callBack.draw(containers, true, getBaseImage(FOREGROUND, ad.getCurrentIndex()), getBaseImage(MIDDLEGROUND, ad.getCurrentIndex()));
                    } catch (BitmapTooBigForMemoryException e) {
                        // The undone entry returns to the undo stack before the exception is
                        // rethrown.
                        undoPath.push(redoPath.pop());
                        callBack.updateRedoUndoState();
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Stores a base image made by checkStackLimit; layer 0 is foreground and any other layer
     * middleground. Nothing is stored without a current animation.
     */
    private void setBaseImages(int frameIndex, int layerIndex, Bitmap baseImage) {
        KMAD ad = KMADStore.getKMADStore().getCurrentAD();
        if (ad != null) {
            if (layerIndex == FOREGROUND) {//set foreground base image
                bufferedForegroundBaseImage = baseImage;
                baseImagesFront.put(frameIndex, saveToFile(baseImage));
            } else {//set middleground base image
                bufferedMiddlegroundBaseImage = baseImage;
                baseImagesMiddle.put(frameIndex, saveToFile(baseImage));
            }
        }
    }

    /**
     * Marks both layers of the frame as pending with null file names and starts two asynchronous
     * loads whose results reach onBaseImageLoaded.
     */
    private void setBaseImages(int frameIndex) {
        KMAD ad = KMADStore.getKMADStore().getCurrentAD();
        if (ad != null) {
            baseImagesFront.put(frameIndex, null);
            baseImagesMiddle.put(frameIndex, null);

            new AsyncTaskLoadBaseImage(this, AsyncTaskLoadBaseImage.Layer.FOREGROUND, frameIndex).execute();
            new AsyncTaskLoadBaseImage(this, AsyncTaskLoadBaseImage.Layer.MIDDLEGROUND, frameIndex).execute();
        }}

    @Override
    public void onBaseImageLoaded(Bitmap bitmap, AsyncTaskLoadBaseImage.Layer layer, int frameIndex) {
        // A null result becomes a blank 1024 by 768 bitmap; if even that cannot be made, the
        // failure is logged and the frame's entry stays null.
        if (bitmap == null) {
            try {
                bitmap = FileUtils.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
            } catch (BitmapTooBigForMemoryException e) {
                e.setMessage(MyApplication.getContext().getString(R.string.low_memory_new_base_image));
                e.logException();
                return;
            }
        }
        // The bitmap becomes the buffered one for this frame and layer and is written to a new PNG
        // whose name is mapped to the frame.
        bufferedBaseImageFrameIndex = frameIndex;
        if (layer == AsyncTaskLoadBaseImage.Layer.FOREGROUND) {//set foreground base image
            bufferedForegroundBaseImage = bitmap;
            baseImagesFront.put(frameIndex, saveToFile(bitmap));
        } else {//set middleground base image
            bufferedMiddlegroundBaseImage = bitmap;
            baseImagesMiddle.put(frameIndex, saveToFile(bitmap));
        }
    }

    /**
     * Returns true only when the frame had to change. With frame 3 layer 0 on screen and an entry
     * for frame 3 layer 1, only switchLayer(1) is called and false is returned.
     */
    private boolean checkLayerAndFrame(int frameIndex, int layerIndex) {
        boolean change = false;
        KMAD ad = KMADStore.getKMADStore().getCurrentAD();
        if (ad != null) {
            if (frameIndex != ad.getCurrentIndex()) {
                callBack.switchFrame(frameIndex);
                change = true;
            }
            if (layerIndex != Model.getInstance().currentLayindex) {
                callBack.switchLayer(layerIndex);
            }
        }
        return change;
    }

    private Bitmap getBaseImage(int layer, int frameIndex) throws BitmapTooBigForMemoryException {
        Bitmap returnImage = null;
        // A buffered layer that is still null is read from disk again on each request.
        if (bufferedBaseImageFrameIndex == frameIndex) {//in buffer
            if (layer == FOREGROUND && bufferedForegroundBaseImage != null) {
                returnImage = bufferedForegroundBaseImage;
            } else if (layer == FOREGROUND) {
                bufferedForegroundBaseImage = loadBitmapFromDisk(baseImagesFront.get(frameIndex));
                returnImage = bufferedForegroundBaseImage;
            }
            if (layer == MIDDLEGROUND && bufferedMiddlegroundBaseImage != null) {
                returnImage = bufferedMiddlegroundBaseImage;
            } else if (layer == MIDDLEGROUND) {
                bufferedMiddlegroundBaseImage = loadBitmapFromDisk(baseImagesMiddle.get(frameIndex));
                returnImage = bufferedMiddlegroundBaseImage;
            }
        } else {//nothing in buffer
            // Changing frame loads both layers, so a following request for the other layer is
            // served from memory.
            bufferedBaseImageFrameIndex = frameIndex;
            bufferedForegroundBaseImage = loadBitmapFromDisk(baseImagesFront.get(frameIndex));
            bufferedMiddlegroundBaseImage = loadBitmapFromDisk(baseImagesMiddle.get(frameIndex));
            if (layer == FOREGROUND) {
                returnImage = bufferedForegroundBaseImage;
            } else {
                returnImage = bufferedMiddlegroundBaseImage;
            }
        }
        
        // The bitmap goes through FileUtils.copyBitmap; unless it measures 75 by 56 it is also
        // passed to FileUtils.scaleBitmap at 1024 by 768. Null means neither memory nor disk held
        // an image.
        return (returnImage != null)
                ? (returnImage.getWidth() == 75 && returnImage.getHeight() == 56)
                ? FileUtils.copyBitmap(returnImage)
                : FileUtils.scaleBitmap(FileUtils.copyBitmap(returnImage), 1024, 768)
                : null;
    }

    public int getNumberRedoSteps() {
        return redoPath.size();
    }

    public int getNumberUndoSteps() {
        return undoPath.size();
    }

    /**
     * Yields null for a null name or a missing file, which covers names saveToFile returned
     * without writing.
     */
    private Bitmap loadBitmapFromDisk(String fileName) throws BitmapTooBigForMemoryException {
        Bitmap bitmap = null;
        if (fileName != null) {
            File file = new File(FileUtils.REDO_UNDO_PATH + "/" + fileName);
            if (file.exists()) {
                bitmap = FileUtils.getBitmapFromPath(file.getPath(), 1024, 768);
            }
        }
        return bitmap;
    }

    /**
     * Renames the folder to its path plus Cofig.randomString() before deleting it in the
     * background, so REDO_UNDO_PATH is free at once for new files; if the rename fails the folder
     * is deleted where it is.
     */
    private void deleteRedoUndoDirectory() {
        File directory = new File(FileUtils.REDO_UNDO_PATH);
        if (directory.exists()) {
            File directoryRenamed = new File(directory.getAbsolutePath() + Cofig.randomString());

            boolean renamed = directory.renameTo(directoryRenamed);
            if (renamed) {
                deleteRedoUndoDirectory(directoryRenamed);
            } else {
                deleteRedoUndoDirectory(directory);
            }
        }
    }

    /**
     * An empty folder is deleted on the thread pool. Otherwise one deletion task runs per entry;
     * each report lowers the counter, and the one that finds it at 1 or less resets it and calls
     * this method again. With 3 files the counter goes 3, 2, 1 and the third report leads to
     * deleting the folder if it is empty by then.
     */
    private void deleteRedoUndoDirectory(final File directory) {
        if (directory.exists() && directory.isDirectory() && directory.listFiles().length == 0) {
            new AsyncTaskDeleteFile(null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, directory);
        } else if (directory.exists() && directory.isDirectory()) {
            AsyncTaskDeleteFile.OnDeleteCallBack callBack = new AsyncTaskDeleteFile.OnDeleteCallBack() {
                @Override
                public void onFileDelete() {
                    if (redoUndoDeleteCounter > 1) {
                        redoUndoDeleteCounter--;
                    } else {
                        redoUndoDeleteCounter = 0;
                        deleteRedoUndoDirectory(directory);
                    }
                }
            };
            redoUndoDeleteCounter = directory.listFiles().length;
            for (File file : directory.listFiles()) {
                new AsyncTaskDeleteFile(callBack).execute(file);
            }
        }
    }

    public boolean canRedo() {
        return !redoPath.empty();
    }

    public boolean canUndo() {
        return !undoPath.empty();
    }

    /**
     * The new instance's constructor deletes the folder again; the old instance's stacks are left
     * as they were, so callers must fetch the history again through getInstance.
     */
    public void clearHistory() {
        deleteRedoUndoDirectory();
        INSTANCE = new RedoUndoManager();
    }

    /**
     * Follows a frame moving from oldFrameIndex to newFrameIndex: moving frame 1 to 3 shifts
     * actions and files of frames 2 and 3 to 1 and 2 and sends those of frame 1 to 3.
     */
    public void positionChanged(int oldFrameIndex, int newFrameIndex) {
        reorderHistory(redoPath, oldFrameIndex, newFrameIndex);
        reorderHistory(undoPath, oldFrameIndex, newFrameIndex);
        baseImagesFront = reorderBaseImages(baseImagesFront, oldFrameIndex, newFrameIndex);
        baseImagesMiddle = reorderBaseImages(baseImagesMiddle, oldFrameIndex, newFrameIndex);
        // The buffered frame index may now name a different frame, so the buffer is dropped.
        bufferedBaseImageFrameIndex = -1;
        // Calls getCurrentAD() without a null check, so a current animation is required.
        lastActiveFrame = KMADStore.getKMADStore().getCurrentAD().getCurrentIndex();
    }

    /**
     * Moved entries are only collected in the loop and set to newFrameIndex afterwards; setting
     * them inside would let the shift test move them again, so frame 1 moved to 3 would end on 2.
     */
    private void reorderHistory(Stack<RedoUndoContainer> history, int oldFrameIndex, int newFrameIndex) {
        ArrayList<RedoUndoContainer> movedContainers = new ArrayList<RedoUndoContainer>();

        for (RedoUndoContainer c : history) {
            if (c.getFrameIndex() == oldFrameIndex) {
                movedContainers.add(c);
            }
            if (oldFrameIndex > newFrameIndex) {
                if (c.getFrameIndex() < oldFrameIndex && c.getFrameIndex() >= newFrameIndex) {
                    c.setFrameIndex(c.getFrameIndex() + 1);
                }
            } else {
                if (c.getFrameIndex() > oldFrameIndex && c.getFrameIndex() <= newFrameIndex) {
                    c.setFrameIndex(c.getFrameIndex() - 1);
                }
            }
        }

        for (RedoUndoContainer movedContainer : movedContainers) {
            movedContainer.setFrameIndex(newFrameIndex);
        }
    }

    /**
     * Builds a new map so a shifted key cannot overwrite a key not yet visited. Moving frame 3 to
     * 1 maps keys 1 and 2 to 2 and 3 and key 3 to 1; a null file name for the moved frame puts
     * nothing at the new index.
     */
    private SparseArray<String> reorderBaseImages(SparseArray<String> baseImages, int oldFrameIndex, int newFrameIndex) {
        SparseArray<String> baseImagesCopy = new SparseArray<String>();
        String movedFileName = null;
        int key;
        String fileName;
        for (int i = 0; i < baseImages.size(); i++) {
            key = baseImages.keyAt(i);
            fileName = baseImages.valueAt(i);
            if (key == oldFrameIndex) {
                movedFileName = fileName;
            } else {
                if (oldFrameIndex > newFrameIndex) {
                    if (key < oldFrameIndex && key >= newFrameIndex) {
                        key++;
                    }
                } else {
                    if (key > oldFrameIndex && key <= newFrameIndex) {
                        key--;
                    }
                }
                baseImagesCopy.put(key, fileName);
            }
        }
        if (movedFileName != null) {
            baseImagesCopy.put(newFrameIndex, movedFileName);
        }

        return baseImagesCopy;
    }

    /**
     * Drops every action of the deleted frame and moves later frames down by one: deleting frame 2
     * removes its actions and turns 3 into 2 and 4 into 3. The file maps are rebuilt the same way.
     */
    public void frameDeleted(int frameIndex) {
        // The iterator's remove lets entries be dropped while walking the stack.
        for (Iterator<RedoUndoContainer> iterator = redoPath.iterator(); iterator.hasNext(); ) {
            RedoUndoContainer container = iterator.next();
            if (container.getFrameIndex() == frameIndex) {
                iterator.remove();
            } else if (container.getFrameIndex() > frameIndex) {
                container.setFrameIndex(container.getFrameIndex() - 1);
            }
        }

        for (Iterator<RedoUndoContainer> iterator = undoPath.iterator(); iterator.hasNext(); ) {
            RedoUndoContainer container = iterator.next();
            if (container.getFrameIndex() == frameIndex) {
                iterator.remove();
            } else if (container.getFrameIndex() > frameIndex) {
                container.setFrameIndex(container.getFrameIndex() - 1);
            }
        }

        int key;
        String filename;
        SparseArray<String> baseImagesFrontCopy = new SparseArray<String>();
        for (int i = 0; i < baseImagesFront.size(); i++) {
            key = baseImagesFront.keyAt(i);
            if (key != frameIndex) {
                filename = baseImagesFront.valueAt(i);
                if (key > frameIndex) {
                    key--;
                }
                baseImagesFrontCopy.put(key, filename);
            }
        }
        baseImagesFront = baseImagesFrontCopy;

        SparseArray<String> baseImagesMiddleCopy = new SparseArray<String>();
        for (int i = 0; i < baseImagesMiddle.size(); i++) {
            key = baseImagesMiddle.keyAt(i);
            if (key != frameIndex) {
                filename = baseImagesMiddle.valueAt(i);
                if (key > frameIndex) {
                    key--;
                }
                baseImagesMiddleCopy.put(key, filename);
            }
        }
        baseImagesMiddle = baseImagesMiddleCopy;
        // Buffered bitmaps may belong to a renumbered frame, so the buffer is dropped.
        bufferedBaseImageFrameIndex = -1;

        // The cast selects remove(Object); with an int, ArrayList.remove would take it as a list
        // position.
        if (changedFrames.contains((Integer) frameIndex)) {
            changedFrames.remove((Integer) frameIndex);
        }

        // Requires a current animation, as there is no null check.
        lastActiveFrame = KMADStore.getKMADStore().getCurrentAD().getCurrentIndex();
    }

    /**
     * A frame has been inserted after frameIndex: actions and files of later frames move up by
     * one, so inserting after frame 2 turns 3 and 4 into 4 and 5 while frame 2 keeps its own.
     */
    public void frameAddedOrDuplicated(int frameIndex) {

        for (RedoUndoContainer c : redoPath) {
            if (c.getFrameIndex() > frameIndex) {
                c.setFrameIndex(c.getFrameIndex() + 1);
            }
        }

        for (RedoUndoContainer c : undoPath) {
            if (c.getFrameIndex() > frameIndex) {
                c.setFrameIndex(c.getFrameIndex() + 1);
            }
        }

        int key;
        String filename;
        SparseArray<String> baseImagesFrontCopy = new SparseArray<String>();
        for (int i = 0; i < baseImagesFront.size(); i++) {
            key = baseImagesFront.keyAt(i);
            filename = baseImagesFront.valueAt(i);
            if (key > frameIndex) {
                key++;
            }
            baseImagesFrontCopy.put(key, filename);
        }
        baseImagesFront = baseImagesFrontCopy;

        SparseArray<String> baseImagesMiddleCopy = new SparseArray<String>();
        for (int i = 0; i < baseImagesMiddle.size(); i++) {
            key = baseImagesMiddle.keyAt(i);
            filename = baseImagesMiddle.valueAt(i);
            if (key > frameIndex) {
                key++;
            }
            baseImagesMiddleCopy.put(key, filename);
        }
        baseImagesMiddle = baseImagesMiddleCopy;

        KMAD ad = KMADStore.getKMADStore().getCurrentAD();
        if (ad != null) {
            // The new frame sits at frameIndex + 1; its base images are loaded when that index
            // lies within the animation's frame count.
            if (frameIndex + 1 < ad.getFramesSize()) {
                setBaseImages(frameIndex + 1);
            }
        }
    }

    /**
     * Loads base images only when neither layer has a file name; a frame whose loads are still
     * pending holds nulls too and is requested again.
     */
    public void frameSwitched(int frameIndex) {
        if (baseImagesFront.get(frameIndex) == null && baseImagesMiddle.get(frameIndex) == null) {
            setBaseImages(frameIndex);
        }
    }

    /**
     * Supplied by DeskTop; lets the manager redraw, change frame or layer and report stack
     * changes.
     */
    public interface RedoUndoManagerCallBack {
        /**
         * Used by redo to draw one redone entry, with secondaryBrush false.
         */
        void draw(RedoUndoContainer c, boolean secondaryBrush, Bitmap baseImageForeground, Bitmap baseImageMiddleground);

        /**
         * Replays a list of entries, oldest first, over the base images; undo and redo pass true
         * for secondaryBrush.
         */
        void draw(ArrayList<RedoUndoContainer> containers, boolean secondaryBrush, Bitmap baseImageForeground, Bitmap baseImageMiddleground);

        /**
         * Used when the undo stack becomes empty, with clear set to true.
         */
        void draw(boolean clear, Bitmap baseImageForeground, Bitmap baseImageMiddleground);

        /**
         * Called by checkLayerAndFrame to bring an entry's layer or frame on screen.
         */
        void switchLayer(int layer);

        void switchFrame(int frameIndex);

        /**
         * Called after each move between the stacks, including rollbacks.
         */
        void updateRedoUndoState();

        /**
         * False makes undo and redo return without acting.
         */
        boolean pointsDrawn();

        /**
         * May be null, in which case checkStackLimit skips drawing.
         */
        Context getContext();
    }

}
