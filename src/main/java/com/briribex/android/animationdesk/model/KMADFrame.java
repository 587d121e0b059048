/*
 * Models one animation frame: its repeat count, one file stem (iconName) shared by its thumbnail
 * and snapshot PNGs, and the reference layers whose images make up its picture. The images live as
 * files in the bound KMAD's directory. Setters write them on new background threads, and getters
 * decode them again from disk at fixed sizes: 75x56 for icons and 1024x768 for snapshots and
 * layers. A frame loaded from a DOM frame element gets layer names in refNames but no KMADLayer
 * objects, and frameToXML saves it back, preferring names from live refLayers. setAd must be
 * called before any file method, since every path is built from ad.getAdPath().
 */
package com.briribex.android.animationdesk.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class KMADFrame {
	int repeatCount; // 重复次数
	/**
	 * Shared file stem: the thumbnail is <stem>Icon.png and the snapshot <stem>Snapshot.png in the
	 * KMAD directory. It stays null until setFrameIcon, copyiConPlayImage or an icon element
	 * assigns it.
	 */
	String iconName; // 缩略图
	/**
	 * Kept only in memory: neither the XML constructor nor frameToXML reads or writes it.
	 */
	int frameNum; // 第几帧
	public KMAD getAd() {
		return ad;
	}



	public void setAd(KMAD ad) {
		this.ad = ad;
	}



	KMAD ad;
	String adPath;

	public int getRepeatCount() {
		return repeatCount;
	}



	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}



	public String getIconName() {
		return iconName;
	}



	public void setIconName(String iconName) {
		this.iconName = iconName;
	}






	/**
	 * 获取当前是第几帧
	 * 
	 * @return
	 */
	public int getFrameNum() {
		return frameNum;
	}



	/**
	 * @param frameNum
	 *            设置当前帧数值
	 */
	public void setFrameNum(int frameNum) {
		this.frameNum = frameNum;
	}

	/**
	 * 获取当前帧保存路径
	 * 
	 * @return
	 */
	public String getAdPath() {
		// The path comes from the bound KMAD, so this throws NullPointerException if setAd was
		// never called; the adPath field is not read here.
		return ad.getAdPath();
	}



	/**
	 * @param 设置当前帧保存路径
	 */
	public void setAdPath(String adPath) {
		this.adPath = adPath;
	}





	/**
	 * 获取当前帧缩略图
	 * 
	 * @return
	 * @throws FileUtils.BitmapTooBigForMemoryException
	 */
	public Bitmap getFrameIcon() throws FileUtils.BitmapTooBigForMemoryException {

		// Reads back what setFrameIcon wrote; that write runs on its own thread, so a call right
		// after setFrameIcon may find the file absent or incomplete.
		return FileUtils.getBitmapFromPath(getAdPath() + "/" + iconName + "Icon.png", 75, 56);
	}

	/**
	 * @param 设置当前帧缩略图
	 */
	public void setFrameIcon(Bitmap frameIcon) {
		// A fresh stem is the yyMMddHHmmss timestamp followed by Cofig.randomString(), so two
		// frames named in the same second are told apart only by the random part.
		if (iconName == null) {
			iconName = Cofig.stringFromDate(new Date(), "yyMMddHHmmss")
					+ Cofig.randomString();
		}
		File file = new File(getAdPath(), iconName + "Icon.png");
		// A recycled bitmap can't be encoded, so nothing is written and only a console message is
		// left; the caller is not told.
		if (!frameIcon.isRecycled()) {
			// The write runs on a new thread and this method returns at once; recycling the bitmap
			// before the write finishes may break the write.
			Thread thread = new Thread(new WriteImageToFileRunnable(
					frameIcon, getAdPath() + "/" + iconName + "Icon.png", 0));
			thread.start();
	
		} else {
			System.out.println("KMADFrame.setFrameIcon .Icon已经被回收");
		}
	}



	/**
	 * @param 设置播放时的快照
	 */
	public void setPlayImage(Bitmap playImage) {

		// Unlike setFrameIcon, this never assigns iconName, so with a null stem Java string
		// concatenation yields the path nullSnapshot.png; set the stem first.
		if (playImage != null) {
			if (!playImage.isRecycled()) {
				Thread thread = new Thread(new WriteImageToFileRunnable(playImage,
						getAdPath() + "/" + iconName + "Snapshot.png", 0));
				thread.start();
	
			} else {
				System.out.println("KMADFrame.setFrameIcon .snapshot已经被回收");
	
			}
		}
	}



	/**
	 * 获取当前播放状态下的快照，Frame画面
	 * 
	 * @return
	 * @throws FileUtils.BitmapTooBigForMemoryException
	 */
	public Bitmap getPlayImage() throws FileUtils.BitmapTooBigForMemoryException {
		return FileUtils.getBitmapFromPath(getAdPath() + "/" + iconName + "Snapshot.png", 1024, 768);
	}

    /**
     * 获取rawimage（原始数据）
     * 首先获取reflayer（引用图层），有则合图层，没有，返回图片流
     * @return
     * @throws FileUtils.BitmapTooBigForMemoryException
     */
	public Bitmap getRawImageFromReflayer()
			throws FileUtils.BitmapTooBigForMemoryException {
		// No reference layers, or a null merge because some reference layer has no image file:
		// the saved snapshot is used instead.
		Bitmap rawImage = refLayers.size() > 0 ? combineReflayer() : null;
		if (rawImage == null) {
			rawImage = getPlayImage();
		}
		return rawImage;
	}



	/**
	 * 合并引用图层
	 * 
	 * @return
	 * @throws FileUtils.BitmapTooBigForMemoryException
	 */
	private Bitmap combineReflayer()
			throws FileUtils.BitmapTooBigForMemoryException {

		Bitmap mergeImage = FileUtils.createBitmap(
				1024,
				768,
				Bitmap.Config.ARGB_8888);
		Canvas canvasLayer = new Canvas(mergeImage);
		// With no reference layers this returns a blank 1024x768 bitmap, not null.
		int refLayerCount = refLayers.size();
		int i;
		// Walks refLayers from the end: with three layers it draws indices 2, 1, 0, so
		// refLayers.get(0) ends up on top.
		for (i = 0; i < refLayerCount; i++) {
			KMADLayer tempLayer = refLayers.get(refLayerCount - i - 1);
			Bitmap tempMap = tempLayer.getLayImage();
			// One missing layer file discards the whole merge; the null makes
			// getRawImageFromReflayer fall back to the saved snapshot.
			if (tempMap == null) {
				mergeImage = null;
				break;
			} else {
				// Only full-canvas bitmaps are drawn as they are; any other size is stretched to
				// 1024x768 first.
				if (tempMap.getWidth() == 1024 && tempMap.getHeight() == 768) {
					canvasLayer.drawBitmap(tempMap, 0, 0, null);
				} else {
					try {
						Bitmap tempLayerMap = FileUtils.scaleBitmap(tempMap,
								1024, 768);
						canvasLayer.drawBitmap(tempLayerMap, 0, 0, null);
					} catch (FileUtils.BitmapTooBigForMemoryException e) {
						// If scaling runs out of memory, the unscaled bitmap is still drawn at the
						// top-left corner rather than dropped.
						canvasLayer.drawBitmap(tempMap, 0, 0, null);
					}

				}
			}

		}
		return mergeImage;

	}

    /**
     * 删除快照图片
     */
	public void deletePlayImage() {
		FileUtils.delFile(new File(getAdPath(), iconName + "Snapshot.png"));

	}

    /**
     * 删除缩略图
     */
	public void deleteiConImage() {
		FileUtils.delFile(new File(getAdPath(), iconName + "Icon.png"));

	}

    /**
     * 复制缩略图和快照图
     * @param newFrame
     * @throws Exception
     */
	public void copyiConPlayImage(KMADFrame newFrame) throws Exception {
		// The copy target needs a stem of its own; if it already has one, its existing files with
		// that stem are overwritten by the copies.
		if (newFrame.iconName == null) {
			newFrame.iconName =   Cofig.stringFromDate(new Date(), "yyMMddHHmmss")
					+ Cofig.randomString();
		}

		// Each file is copied only if it exists, so a frame without a snapshot yields a copy with
		// only an icon. Both copies go under this frame's getAdPath(), whichever KMAD newFrame is
		// bound to.
		if (FileUtils.isFileExist(getAdPath() + "/" + iconName + "Icon.png")) {// 判断缩略图是否存在

			FileUtils.copyFileTo(new File(getAdPath(), iconName + "Icon.png"),
					new File(getAdPath(), newFrame.iconName + "Icon.png"));

		}

		if (FileUtils.isFileExist(getAdPath() + "/" + iconName
				+ "Snapshot.png")) {// 判断快照图是否存在

			FileUtils.copyFileTo(new File(getAdPath(), iconName + "Snapshot.png"),
					new File(getAdPath(), newFrame.iconName + "Snapshot.png"));
		}

	}

	/**
	 * 获取Frame里面的图层
	 * 
	 * @return
	 */
	public ArrayList<KMADLayer> getRefLayers() {
		return refLayers;
	}

	/**
	 * 设置Frame里面的图层
	 */
	public void setRefLayers(ArrayList<KMADLayer> layers) {
		this.refLayers = layers;
	}


	public ArrayList<String> getRefNames() {
		return refNames;
	}



	public void setRefNames(ArrayList<String> refNames) {
		this.refNames = refNames;
	}

	public void deleteRefLayer(KMADLayer layer) {
		Log.v("myTest:delete...", "shanglema?");
		// ArrayList.remove matches by equals, which KMADLayer does not declare, so only the first
		// occurrence of this exact object is removed; refNames is left unchanged.
		refLayers.remove(layer);

	}
    /**
     *将某个图层的引用图层添加进集合
     */
	public void addRefLayer(KMADLayer layer) {
		refLayers.add(layer);
		

	}


	/**
	 * Live layer objects; refNames holds only names read from XML, and this class does not keep
	 * the two lists in step.
	 */
	ArrayList<KMADLayer> refLayers;
	ArrayList<String> refNames;

	public KMADFrame() {
		refLayers = new ArrayList<KMADLayer>();
	}

	/**
	 * Scans one level of children and skips elements without a first child. Non-numeric
	 * repeatcount text makes Integer.parseInt throw NumberFormatException. refLayers stays null
	 * until setRefLayers is called, and the methods that call refLayers.size() need it set first.
	 */
	public KMADFrame(Node adFrameElement) {
		Node node = adFrameElement.getFirstChild();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getFirstChild() != null) {
					if (node.getNodeName().equals("repeatcount")) {
						setRepeatCount(Integer.parseInt(node.getFirstChild()
								.getNodeValue()));
					} else if (node.getNodeName().equals("icon")) {
						setIconName(node.getFirstChild().getNodeValue());
					} else if (node.getNodeName().equals("reflays")) {
						refNames=new ArrayList<String>();
						NodeList children = node.getChildNodes();
						// Only layname children with text count; whitespace text nodes and other
						// elements between them are ignored.
						for (int i = 0; i < children.getLength(); i++) {
							Node child = children.item(i);
									if (child.getNodeName().equals("layname")) {
										if(child.getFirstChild() != null){
											refNames.add(child.getFirstChild()
													.getNodeValue());
										}
									}

						}

					}
				}
			}
			node = node.getNextSibling();
		}

	}

	public void frameToXML(XmlSerializer serializer) throws IOException {
		serializer.startTag("", "frame");
		// Keys and values pair by index, giving the repeatcount and icon elements that the XML
		// constructor reads back.
		Object field[] = { repeatCount, iconName };
		Object keys[] = { "repeatcount", "icon" };
		for (int i = 0; i < keys.length; i++) {
			Cofig.objectToLabel(serializer, keys[i], field[i]);
		}
		serializer.startTag("", "reflays");
		if(getRefLayers() != null){
			Log.v("myTest:zhencengdechangdu", getRefLayers().size() + "");
			// Names of the live layers win. When there are none, the names read from XML, if
			// any, are written back, so references still survive a save.
			if (getRefLayers().size() > 0) {	
				for (KMADLayer layer : getRefLayers()) {
					Cofig.objectToLabel(serializer, "layname", layer.getName());
	
				}
			} else if (refNames != null) {
				for (String name : refNames) {
					Log.v("myTest:layname...", name);
					Cofig.objectToLabel(serializer, "layname", name);
	
				}
	
			}
		}
		serializer.endTag("", "reflays");
		serializer.endTag("", "frame");
	}

	/**
	 * 获取Frame画面
	 * 
	 * @return
	 * @throws FileUtils.BitmapTooBigForMemoryException
	 */
	public Bitmap getFramePlayImage()
			throws FileUtils.BitmapTooBigForMemoryException {
		Bitmap playImageBitmap = null;
		// Returns the stored snapshot only for frames that have reference layers; a frame without
		// any gets null without reading disk.
		if (this.getRefLayers().size() > 0) {
			playImageBitmap = getPlayImage();
		}

		return playImageBitmap;
	}

	public Bitmap getFrameLayImage(int index)
			throws FileUtils.BitmapTooBigForMemoryException {
		Bitmap tempMap = null;

		// An index at or beyond the list size returns null; a negative index passes this test and
		// then makes get throw.
		if (this.getRefLayers().size() > index) {
			Log.d("frametrace", "Layers的数量"+this.getRefLayers());
			String tempName = this.getRefLayers().get(index).getName();
			if (tempName != null) {
				tempMap = this.getRefLayers().get(index).getLayImage();
				if (tempMap == null) {
					// 文件中没有时从内存缓存里取
					for (int i = Model.getInstance().cacheImages.size() - 1; i >= 0; i--) {
						CacheImage tempImage = Model.getInstance().cacheImages.get(i);
						if (tempImage.cachename.equals(tempName)) {
							Log.d("frametrace", "取的是内存里边的图"+tempName);
							tempMap = tempImage.cacheImage;
							break;
						}
					}
					return tempMap;
				}
			}
			Log.d("frametrace", "取的是文件里边的图");
		}
		return tempMap;

	}

}
