/*
 * Models one drawing layer whose picture is the file <name>.png in the bound KMAD's directory,
 * plus position and hidden values saved to and loaded from XML. setLayImage puts the bitmap into
 * the shared Model cache and starts a background file write. getLayImage decodes the file at
 * 1024x768, or returns null when the file is absent, leaving the cache to callers such as
 * KMADFrame.getFrameLayImage. The KMAD must be bound before any path is built, since getAdPath
 * dereferences it.
 */
package com.briribex.android.animationdesk.model;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

public class KMADLayer {
	String name; // 文件名/图片名

	int position; // 位置

	int hidden; // 是否隐藏，1,隐藏,0不隐藏
	
	
	

	KMAD ad;

	public KMAD getAd() {
		return ad;
	}



	public String getName() {
		return name;
	}



	public void setName(String name) {
		this.name = name;
	}



	public int getPosition() {
		return position;
	}



	public void setPosition(int position) {
		this.position = position;
	}



	public int getHidden() {
		return hidden;
	}



	public void setHidden(int hidden) {
		this.hidden = hidden;
	}

	/**
	 * 获取图层保存路径
	 * @return
	 */
	public String getAdPath() {
		return ad.getAdPath();
	}



	/**
	 * @param 设置图层保存路径
	 */
	public void setAdPath(String adPath) {
		this.adPath = adPath;
	}

	String adPath;

	KMADFrame startFrame;

	KMADFrame endFrame;

	/**
	 * 获取当前图层图片
	 * @return 当前图层编辑时的图像
	 * @throws FileUtils.BitmapTooBigForMemoryException
	 */
	public Bitmap getLayImage() throws FileUtils.BitmapTooBigForMemoryException {
		File tempfile = new File(getAdPath()+"/"+name+".png");
		// A missing file gives null rather than an exception; KMADFrame treats that null as no
		// image.
		if (!tempfile.exists()) {
			return null;
		}else {
			return  FileUtils.getBitmapFromPath(getAdPath()+"/"+name+".png", 1024, 768);
			
		}

	}

	/**
	 * 设置当前图层图片
	 * @param layImage
	 */
	public void setLayImage(Bitmap layImage) {

		if (layImage != null) {
			if (name == null) {
				name = generateNewLayerName();
			}
	
			// The cache entry is added before the write thread starts, even for a recycled bitmap,
			// so readers can find the image by name while the file is still missing.
			CacheImage tempImage = new CacheImage(layImage, false, name);
			Model.getInstance().cacheImages.add(tempImage);
			if (!layImage.isRecycled()) {
				Thread thread = new Thread(new WriteImageToFileRunnable(
						layImage, getAdPath() + "/" + name + ".png", 1));
				thread.start();
			} else {
				System.out.println("KMADLayer.setLayImage layImage被回收");
	
			}
		}
	}

	/**
	 * 删除当前图层图片
	 */
	public void deleteLayImage() {
		FileUtils.delFile(new File(getAdPath(), name + ".png"));


	}



	public KMADLayer(KMAD bindAd) {

		// ad must be assigned first, because generateNewLayerName builds its probe path from
		// getAdPath().
		this.ad = bindAd;
		name = generateNewLayerName();

	}

	public String generateNewLayerName() {
		String fName =  Cofig.stringFromDate(new Date(),
				"yyMMddHHmmss") + Cofig.randomString();

		// 得到一个新的文件，直到成功生成一个名字
		File file = new File(getAdPath() + File.separator + fName + ".png");
		// On a clash the stem is parsed as a long and increased by one until no <stem>.png exists,
		// e.g. a taken stem 1000 gives 1001. A stem that isn't all digits makes Long.parseLong
		// throw NumberFormatException.
		while (file.exists()) {
			// 重新得到文件
			long temp = Long.parseLong(fName);
			temp++;
			fName = String.valueOf(temp);
			file = new File(getAdPath() + File.separator + fName + ".png");
		}

		return fName;
	}

	
	/**
	 * name stays null when there is no layimage element, and setLayImage then generates one on
	 * first use. Non-numeric position or hidden text throws NumberFormatException.
	 */
	public KMADLayer(KMAD docBindAd, Node adLayerElement) {
		ad = docBindAd;
		Node node = adLayerElement.getFirstChild();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE
					&& node.getFirstChild() != null) {
				if (node.getNodeName().equals("layimage")) {
					setName(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("position")) {
					setPosition(Integer.parseInt(node.getFirstChild()
							.getNodeValue()));
				} else if (node.getNodeName().equals("hidden")) {
					setHidden(Integer.parseInt(node.getFirstChild()
							.getNodeValue()));
				}
			}
			node = node.getNextSibling();
		}
	}

	public void layerToXML(XmlSerializer serializer) throws IOException {

		serializer.startTag("", "layer");
		// Tag names match those the DOM constructor reads, so a saved layer reloads with the same
		// name, position and hidden values.
		Object field[] = { name, position, hidden };

		Object keys[] = { "layimage", "position", "hidden" };
		for (int i = 0; i < keys.length; i++) {
			Cofig.objectToLabel(serializer, keys[i], field[i]);
		}
		serializer.endTag("", "layer");
	}


}
