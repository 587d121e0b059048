/*
 * Holds one animation project read from an XML "ad" element: project fields, frames in play order
 * and the shared layers they reference by name. The constructor reads the fields and lists, then
 * links each frame to its layers and sets each layer's first and last frame. adToXML writes the
 * same tags back. currentIndex is 0-based and frameNum is 1-based; the frame-editing methods keep
 * frameNum equal to list position plus one and move currentIndex along with the edits. Background
 * and layer images are png files in the project folder at adPath.
 */
package com.briribex.android.animationdesk.model;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class KMAD implements Iterable<KMADFrame> {

	private static final String TAG = KMAD.class.getSimpleName();

	public static final int kStateNormal = 0;
	public static final int KStateEdit = 1;

	private String adPath; // 当前项目路径包括项目名
	private String projectId;
	private String projectName;

	private String backgroundName;// 背景图片名字不包括后缀名。
	private int backgroundOpen;// 0,1
	private Date createDate;// yyyy-MM-dd
	private Date updateDate; // yyyy-MM-dd
	private int frameSpeed;// 帧/s
	private int currentIndex;// 选中当前帧
	private int state;// 正常和编辑
	private String description; // 描述

	private int backgroundType;
	private int version;
	private int platform;
	private String appversion;
	private String appInfo;
	private String author;
	/** 播放顺序 */
	private ArrayList<KMADFrame> frames;
	/** 重复帧 */
	private ArrayList<KMADFrame> tempframes;
	/** 层引用 */
	private ArrayList<KMADLayer> layers;
	/** 音频引用 */
	private ArrayList<KMADAudio> audios;

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}


	public String getBackgroundName() {

		if (backgroundName == null || "".equals(backgroundName)) {

			return "";
		}
		return backgroundName;
	}

	/**
	 * Loads <adPath>/<backgroundName>.png through FileUtils with 1024 and 768 as arguments;
	 * returns null when no background name is set.
	 */
	public Bitmap getBackgroundBitmap(boolean onionSkinPic)
			throws FileUtils.BitmapTooBigForMemoryException {
		if (backgroundName != null) {
			Bitmap bitmap = null;
			if (onionSkinPic) {

				bitmap = FileUtils.getBitmapFromPath(getAdPath()
								+ File.separator + backgroundName + ".png",
						1024, 768);
			} else {
				bitmap = FileUtils.getBitmapFromPath(getAdPath()
								+ File.separator + backgroundName + ".png",
						1024, 768);
			}

			return bitmap;
		}
		return null;
	}

	public void setBackgroundBitmap(Bitmap backgroundBitmap) {

		// A name is made only when none exists, taken from the current time in milliseconds, so
		// later calls write over the same file.
		if (backgroundName == null) {
			do {
				backgroundName = System.currentTimeMillis() + "";

			} while (new File(backgroundName).exists());
		}

		if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
			// The write runs on a new thread, so the png may not exist yet when this method
			// returns.
			WriteImageToFileRunnable writeImageToFileRunnable = new WriteImageToFileRunnable(
					backgroundBitmap, getAdPath() + File.separator
					+ backgroundName + ".png",
					2);
			(new Thread(writeImageToFileRunnable)).start();

		} else {
            /* a null or recycled bitmap was passed in */
			/* having a backgroundName with a recycled bitmap is pretty much an error state */
			Log.w(TAG, "Trying to set a recycled bitmap as background");
		}
	}

	public void removeBackground() {

		final File bgImgFile = new File(getAdPath() + File.separator
				+ backgroundName + ".png");
		if (bgImgFile.exists()) {
			FileUtils.delFile(bgImgFile);
		}
		this.backgroundName = null; // remove reference to old background image.
	}

	public int getBackgroundOpen() {
		return backgroundOpen;
	}

	public void setBackgroundOpen(int backgroundOpen) {
		this.backgroundOpen = backgroundOpen;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public int getFrameSpeed() {
		return frameSpeed;
	}

	public void setFrameSpeed(int frameSpeed) {
		this.frameSpeed = frameSpeed;
	}

	public int getFramesSize() {
		// Returns -1 instead of 0 when the frame list has never been set.
		return frames != null ? frames.size() : -1;
	}

	public KMADFrame getFrame(int index) {
		if (index < frames.size()) {

			return frames.get(index);
		} else {

			return null;
		}
	}

	public String getAdPath() {
		return adPath;
	}

	public void setAdPath(String adPath) {
		if (adPath != null) {

			// The last path part becomes the project name; for example "/sdcard/desk/Walk" gives
			// "Walk". Trailing empty parts are dropped by split, so "/sdcard/desk/Walk/" also
			// gives "Walk".
			String[] adPaths = adPath.split(File.separator);

			projectName = adPaths[adPaths.length - 1];
		}
		this.adPath = adPath;

	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int currentIndex) {

		this.currentIndex = currentIndex;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Reads only element children that have a first child, using that child's node value as the
	 * text. A non-numeric value in a numeric tag makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public KMAD(Element kadElement) {

		Node parentChild = kadElement.getFirstChild();
		while (parentChild != null) {

			if (parentChild.getNodeType() == Node.ELEMENT_NODE
					&& parentChild.getFirstChild() != null) {
				String nodeValue = parentChild.getFirstChild().getNodeValue();
				switch (parentChild.getNodeName()) {
					case "backgroundname":
						this.backgroundName = nodeValue;
						break;
					case "projectId":
						setProjectId(nodeValue);
						break;
					case "projectName":
						setProjectName(nodeValue);
						break;
					case "backgroundopen":
						int state = Integer.parseInt(nodeValue);
						setBackgroundOpen(state);
						break;
					case "createdate":
						setCreateDate(Cofig.stringToDate(nodeValue, "yyyy-MM-dd"));
						break;
					case "updatedate":
						setUpdateDate(Cofig.stringToDate(nodeValue, "yyyy-MM-dd"));
						break;
					case "speed":
						int frameSpeed = Integer.parseInt(nodeValue);
						setFrameSpeed(frameSpeed);

						break;
					case "backgroudtype":
						this.backgroundType = Integer.parseInt(nodeValue);
						break;
					case "description":
						setDescription(nodeValue);
						break;
					case "version":
						this.version = Integer.parseInt(nodeValue);
						break;
					case "platform":
						this.platform = Integer.parseInt(nodeValue);
						break;
					case "appversion":
						this.appversion = nodeValue;
						break;
					case "appInfo":
						this.appInfo = nodeValue;
						break;
					case "author":
						this.author = nodeValue;
						break;
					case "frames": {
						frames = new ArrayList<KMADFrame>();
						final NodeList frameKnodes = parentChild.getChildNodes();
						for (int i = 0; i < frameKnodes.getLength(); i++) {
							Node frameKnode = frameKnodes.item(i);
							KMADFrame adFrame = new KMADFrame(frameKnode);
							adFrame.setAd(this);
							// Frame numbers follow child position, so the third child node becomes
							// frameNum 3.
							adFrame.setFrameNum(i + 1);
							frames.add(adFrame);
						}
					}
					break;
					case "layers": {
						layers = new ArrayList<KMADLayer>();
						final NodeList layerKNodes = parentChild.getChildNodes();
						for (int i = 0; i < layerKNodes.getLength(); i++) {
							KMADLayer layer = new KMADLayer(this,
									layerKNodes.item(i));
							layers.add(layer);
						}
					}
					break;
				}
			}

			parentChild = parentChild.getNextSibling();
		}

		// Runs after every child is read, because layers may follow frames in the XML. An empty or
		// missing "frames" or "layers" gives an empty list. The first layer with a matching name is
		// used; unmatched names are dropped.
		if (frames == null) frames = new ArrayList<KMADFrame>();
		if (layers == null) layers = new ArrayList<KMADLayer>();
		for (KMADFrame frame : frames) {
			frame.refLayers = new ArrayList<KMADLayer>();
			if (frame.getRefNames() == null) {

				continue;
			}
			for (String refName : frame.getRefNames()) {
				for (KMADLayer lay : layers) {
					if (lay.getName() != null) {
						if (lay.getName().equals(refName)) {
							frame.refLayers.add(lay);
							break;
						}
					}
				}
			}
		}

		// Sets startFrame and endFrame to the first and last frames in play order that reference
		// the layer; for example, a layer used by frames 2, 5 and 7 gets 2 and 7. A layer that no
		// frame references is left unchanged.
		for (KMADLayer layer : layers) {
			ArrayList<KMADFrame> tempFrames = new ArrayList<KMADFrame>();
			for (KMADFrame frame : frames) {
				if (frame.refLayers.contains(layer)) {
					tempFrames.add(frame);
				}

			}
			if (tempFrames.size() > 0) {
				layer.startFrame = tempFrames.get(0);
				layer.endFrame = tempFrames.get(tempFrames.size() - 1);
			}
		}

	}

	public void adToXML(XmlSerializer xmlSerializer) throws IOException {
		xmlSerializer.startTag("", "ad");
		// adStrings and adkeys are parallel arrays, so a value and its tag share an index; they
		// must stay in the same order and match the names the constructor reads.
		Object[] adStrings = new Object[]{backgroundName, backgroundOpen,
				createDate, updateDate, frameSpeed, backgroundType,
				description, version, platform, appversion, appInfo, author,
				getProjectId(), projectName};
		String[] adkeys = new String[]{"backgroundname", "backgroundopen",
				"createdate", "updatedate", "speed", "backgroudtype",
				"description", "version", "platform", "appversion", "appInfo",
				"author", "projectId", "projectName"};
		for (int i = 0; i < adkeys.length; i++) {
			Cofig.objectToLabel(xmlSerializer, adkeys[i], adStrings[i]);
		}
		xmlSerializer.startTag("", "frames");
		if (frames != null) {
			for (KMADFrame frame : frames) {
				frame.frameToXML(xmlSerializer);
			}
		}
		xmlSerializer.endTag("", "frames");
		xmlSerializer.startTag("", "tempframes");
		if (tempframes != null) {
			for (KMADFrame frame : tempframes) {
				frame.frameToXML(xmlSerializer);
			}
		}
		xmlSerializer.endTag("", "tempframes");
		xmlSerializer.startTag("", "layers");
		if (layers != null) {
			for (KMADLayer layer : layers) {
				layer.layerToXML(xmlSerializer);
			}
		}
		xmlSerializer.endTag("", "layers");
		xmlSerializer.endTag("", "ad");
	}

	/**
	 * 此方法如果找到对应index的frame则返回，并设置当前帧为index，如没找到，则created，并返回一frame，设置currentframe为index。
	 * 如果再次调用此方法，将不能找到增加多余的frame到frames。index从0开始。
	 */
	public KMADFrame frameAtIndex(int index) {
		// An index equal to frames.size() appends a frame; a larger one makes add throw
		// IndexOutOfBoundsException. Each new frame gets two new layers, added both to the frame
		// and to the project's layer list.
		KMADFrame frame = null;
		if (frames.size() > index) {
			setCurrentIndex(index);
			frame = frames.get(index);
		} else {
			frame = new KMADFrame();
			frame.setFrameNum(index + 1);
			setCurrentIndex(index);
			frame.setAd(this);
			KMADLayer layer;
			for (int i = 0; i < 2; i++) {
				layer = new KMADLayer(this);
				frame.refLayers.add(layer);
				layers.add(layer);
			}
			frames.add(index, frame);
		}
		return frame;
	}

	public KMADFrame previousFrame() {
		--currentIndex;
		return frameAtIndex(getCurrentIndex());
	}

	public KMADFrame nextFrame() {
		// Past the last frame this creates a new one; for example, with 3 frames and currentIndex
		// 2 it creates frame 4 at index 3.
		++currentIndex;
		return frameAtIndex(getCurrentIndex());
	}

	public Bitmap getOnionSkinImage(int offset)
			throws FileUtils.BitmapTooBigForMemoryException {
		// The offset is relative to the current frame; for example, currentIndex 5 and offset -1
		// give frame index 4, and an index out of range gives null.
		offset += currentIndex;
		if (offset < 0 || offset >= frames.size())
			return null;
		KMADFrame frame = frames.get(offset);
		Bitmap bitmap = frame.getFramePlayImage();
		if (bitmap != null) {
			bitmap = FileUtils
					.scaleBitmap(bitmap, 1024, 768);
		}
		return bitmap;
	}

	public KMADFrame firstFrame() {

		return frames.size() > 0 ? frameAtIndex(0) : null;
	}

	public KMADFrame lastFrame() {

		return frames.size() > 0 ? frameAtIndex(frames.size() - 1) : null;
	}

	public KMADFrame CurrentFrame() {

		// Goes through frameAtIndex, so a currentIndex equal to the frame count creates a frame.
		return frameAtIndex(getCurrentIndex());
	}

	/**
	 * 删除当前帧内容
	 */
	public void clearFrameContent() {
		CurrentFrame().deleteiConImage();
		CurrentFrame().deletePlayImage();
		for (KMADLayer layer : CurrentFrame().getRefLayers()) {
			layer.deleteLayImage();
		}

	}

	/**
	 * 删除某一层
	 */
	private void deleteLayer(KMADLayer layer) {
		layer.deleteLayImage();
		layers.remove(layer);
	}

	private boolean islayRef(KMADLayer layer) {

		// Returns false when the layer's first and last frames sit at the same list index, meaning
		// one frame uses it. If neither frame is in the list, both indexes are -1 and the result
		// is also false. deleteFrame deletes those layers.
		boolean flag = true;
		int start = frames.indexOf(layer.startFrame);
		int end = frames.indexOf(layer.endFrame);
		if (start == end) {
			flag = false;

		}
		return flag;
	}

	/** 通过制定frame 在frame后面增加一frame */
	public void addFrame(KMADFrame oldframe) {

		Log.d("frameops", "addFrame--" + oldframe.getFrameNum());
		// oldframe.frameNum, which is 1-based, is also the list index just after it, so this
		// renumbers every later frame. For example, old frame 3: the frames at indexes 3 and up go
		// from 4, 5 to 5, 6, and the new frame goes in at index 3 as frame 4.
		for (int i = oldframe.frameNum; i < frames.size(); i++) {
			KMADFrame tFrame = frames.get(i);
			tFrame.setFrameNum(tFrame.getFrameNum() + 1);
		}
		KMADFrame newframe = new KMADFrame();
		newframe.setFrameNum(oldframe.frameNum + 1);
		newframe.setAd(this);
		KMADLayer layer;
		for (int i = 0; i < 2; i++) {
			layer = new KMADLayer(this);
			newframe.refLayers.add(layer);
			layers.add(layer);
		}
		frames.add(oldframe.frameNum, newframe);

		Model.getInstance().imageNameList.add(newframe.getIconName());
		// Makes the new frame current: its index equals the old frame's 1-based number.
		setCurrentIndex(oldframe.getFrameNum());
	}

	public void deleteFrame(KMADFrame oldframe) {
		oldframe.deleteiConImage();
		oldframe.deletePlayImage();
		// 删除不被引用的层
		for (int i = 0; i < oldframe.getRefLayers().size(); i++) {
			KMADLayer layer = oldframe.getRefLayers().get(i);
			if (!islayRef(layer)) {
				deleteLayer(layer);
			}
		}
		// frames Index change.
		for (int i = oldframe.frameNum; i < frames.size(); i++) {
			frames.get(i).frameNum = frames.get(i).frameNum - 1;
		}
		// A current frame after the deleted one moves back one place. If the deleted frame was
		// current and not first, the previous frame becomes current; for example, deleting frame 3
		// while currentIndex is 2 sets it to 1. At index 0 it stays 0.
		if (currentIndex > oldframe.getFrameNum() - 1) {
			currentIndex--;
		} else if (currentIndex == oldframe.getFrameNum() - 1 && currentIndex != 0) {
			currentIndex = oldframe.getFrameNum() - 2;
		}
		frames.remove(oldframe);
	}

	public KMADFrame copyFrame(KMADFrame oldframe) {

		int inx = frames.indexOf(oldframe);
		KMADFrame newframe = new KMADFrame();
		newframe.setRefNames(new ArrayList<String>());
		newframe.repeatCount = oldframe.repeatCount;
		newframe.adPath = oldframe.adPath;
		newframe.setFrameNum(oldframe.getFrameNum() + 1);
		newframe.setAd(this);

		// If copying fails, the error is logged and the new frame is still inserted, keeping any
		// layers copied before the failure.
		try {
			oldframe.copyiConPlayImage(newframe);
			Log.d("frameops", "被复制帧的数量" + oldframe.getRefLayers().size());
			// 复制层
			for (KMADLayer layer : oldframe.getRefLayers()) {
				KMADLayer newlayer = new KMADLayer(this);
				newlayer.setPosition(layer.getPosition());
				newlayer.setHidden(layer.getHidden());
				// 判断是否需要生成新的层名称
				if (newlayer.name == null)
					newlayer.name = newlayer.generateNewLayerName();

				// 判断是否需要复制图片
				if (FileUtils.isFileExist(getAdPath() + File.separator
						+ layer.name + ".png")) {
					File srcfile = new File(getAdPath(), layer.name + ".png");
					File desfile = new File(getAdPath(), newlayer.name + ".png");
					FileUtils.copyFileTo(srcfile, desfile);
				}

				newframe.addRefLayer(newlayer);
				newframe.getRefNames().add(newlayer.getName());
				layers.add(newlayer);
			}
		} catch (Exception e) {
			Log.d("frameops", "复制帧出错");
			e.printStackTrace();
		}

		// Later frames move up one place, so the frame at list index i becomes number i + 2. If
		// oldframe is not in the list, inx is -1 and the copy goes in at index 0.
		for (int i = inx + 1; i < frames.size(); i++) {
			frames.get(i).setFrameNum(i + 2);
		}
		frames.add(inx + 1, newframe);
		return newframe;
	}

	/**
	 * Positions are 0-based list indexes, and a toPosition past the end is clamped to the last
	 * index. For example, moving 1 to 3 renumbers frames 3 and 4 to 2 and 3 and gives the moved
	 * frame number 4. The loop does not stop at the target because it must renumber every frame in
	 * range.
	 */
	public void moveFrame(int fromPosition, int toPosition) {
		if (toPosition > frames.size() - 1) {
			toPosition = frames.size() - 1;
		}
		KMADFrame target = null;
		for (KMADFrame frame : frames) {
			if (frame.getFrameNum() == fromPosition + 1) {
				target = frame;
			}
			if (fromPosition > toPosition) {
				if (frame.getFrameNum() < fromPosition + 1
						&& frame.getFrameNum() >= toPosition + 1) {
					frame.setFrameNum(frame.getFrameNum() + 1);
				}

			} else {
				if (frame.getFrameNum() > fromPosition + 1
						&& frame.getFrameNum() <= toPosition + 1) {
					frame.setFrameNum(frame.getFrameNum() - 1);
				}

			}

		}
		if (target != null) {
			target.setFrameNum(toPosition + 1);
			frames.remove(target);
			frames.add(toPosition, target);

		}
		// Keeps the same frame current: frames between the two positions shift one place toward
		// fromPosition, and the moved frame itself goes to toPosition.
		if (currentIndex > fromPosition && currentIndex <= toPosition) {
			currentIndex -= 1;
		} else if (currentIndex >= toPosition && currentIndex < fromPosition) {
			currentIndex += 1;
		} else if (currentIndex == fromPosition) {
			currentIndex = toPosition;
		}

	}

	@Override
	public Iterator<KMADFrame> iterator() {
		// Iterates the frames in play order.
		return frames.iterator();
	}

}
