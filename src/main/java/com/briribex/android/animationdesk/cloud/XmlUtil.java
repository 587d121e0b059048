/*
 * Converts an animation project between its in-memory ADNote form and two on-disk XML layouts: a
 * property list of key/value pairs, written as Project.plist, and a tag-per-field file, written as
 * animationdesk.xml. Each reader walks its file once with an XmlPullParser, keeping the list being
 * filled and the current frame, layer or audio in local variables. A closing tag either appends
 * the current item to its list or hands the finished list to the ADNote. The writers let the
 * ADNote emit its own markup and save the result under the note's AdPath, which the readers set to
 * the folder of the file they read.
 */
package com.briribex.android.animationdesk.cloud;

import android.util.Log;
import android.util.Xml;

import com.briribex.android.animationdesk.model.Cofig;
import com.briribex.android.animationdesk.model.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XmlUtil {

	/**
	 * Each key element's text decides how the element after it is read, so the order of keys in
	 * the file matters. Only XmlPullParserException and IOException are caught, and they still
	 * return the partly filled note; a NumberFormatException from a bad number reaches the caller.
	 */
	public ADNote plistToObject(String plistpath) {
		ADNote bean=new ADNote();
		ArrayList<ADFrame> frames=null;
		ArrayList<ADLayer> layers=null;
		ArrayList<ADAudio> audios=null;
		ADFrame frame=null;
		ADFrame tempframe=null;
		ADLayer layer=null;
		ArrayList<ADFrame> tempframes=null;
		XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
		FileInputStream in=null;
		// The property list carries no dates, so both dates start as the time of reading.
		bean.setCreateDate(new Date());
		bean.setUpdateDate(new Date());
		Log.v("AnimDesk", "path"+plistpath.substring(0,plistpath.lastIndexOf('/')));
		// AdPath is the folder part of the path, for example "/sdcard/p/Project.plist" gives
		// "/sdcard/p"; a path without '/' makes substring throw.
		bean.setAdPath(plistpath.substring(0,plistpath.lastIndexOf('/')));
		try {
			in = new FileInputStream(new File(plistpath)); // 获取文件输入流
			parser.setInput(in, "UTF-8"); // 设置输入流 并指明编码方式
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT: // 判断当前事件是否为文档开始事件
					break;
				case XmlPullParser.START_TAG: // 判断当前事件是否为标签元素开始事件
					String tagName = parser.getName(); // 拿到标签名
				
					if (tagName.equals("key")) {
						String name=parser.nextText();
						
						if(name.equals("AnimationSpeed")){
							// Text events have no name, so this advances event by event until it
							// reaches the value element named real that follows the key.
							while(true){
								if(parser.getName()==null||!parser.getName().equals("real")){
									parser.next();
								}else{
									break;
								}
							}
							Log.v("AnimDesk", "AnimationSpeed text===="+parser.getName());
							// The stored speed is the real value times 12, truncated, for example
							// 0.5 gives 6 and 0.26 gives 3.
							bean.setFrameSpeed((int)(Float.parseFloat(parser.nextText())*12));
						}else if(name.equals("ProjectID")){
							while(true){
								if(parser.getName()==null||!parser.getName().equals("string")){
									parser.next();
								}else{
									break;
								}
							}		
							bean.setProjectId(parser.nextText());
						}else if(name.equals("ProjectName")){
							while(true){
								if(parser.getName()==null||!parser.getName().equals("string")){
									parser.next();
								}else{
									break;
								}
							}		
							bean.setProjectName(parser.nextText());
						}else if(name.equals("BackgroundType")){
							while(true){
								if(parser.getName()==null||!parser.getName().equals("integer")){
									parser.next();
								}else{
									break;
								}
							}		
							Log.v("AnimDesk", "BackgroundType text===="+parser.getName());
							bean.setBackgroundType(Integer.parseInt(parser.nextText()));
						}else if(name.equals("DataType")){
							while(true){
								if(parser.getName()==null||!parser.getName().equals("integer")){
									parser.next();
								}else{
									break;
								}
							}		
							bean.setPlatform(Integer.parseInt(parser.nextText()));
						}else if(name.equals("Description")){
							while(true){
								if(parser.getName()==null||!"string".equals(parser.getName())){
									parser.next();
								}else{
									break;
								}
							}		
							bean.setDescription(parser.nextText());
						}else if(name.equals("FpsWhenRecord")){
							while(true){
								if(parser.getName()==null||!parser.getName().equals("integer")){
									parser.next();
								}else{
									break;
								}
							}		
							bean.setFpswhenRecord(Integer.parseInt(parser.nextText()));
						}else if(name.equals("FrameLayCount")){
							while(true){
								if(parser.getName()==null||!parser.getName().equals("integer")){
									parser.next();
								}else{
									break;
								}
							}		
							bean.setFrameLayCount(Integer.parseInt(parser.nextText()));
						}else if(name.equals("ImagesArray")){
							// A non-null frames list marks that later IconName, LaysArray and
							// kFrameInfo keys belong to frames of this array.
							parser.next();
							frames=new ArrayList<ADFrame>();
						}else if(name.equals("LaysDictionary")){
							// From here each numeric key starts a layer, and each closing dict
							// either stores that layer or ends the list.
							layers=new ArrayList<ADLayer>();
						}else if(name.equals("IconName")){
							while(true){
								if(parser.getName()==null||!"string".equals(parser.getName())){
									parser.next();
								}else{
									break;
								}
							}
							// A frame object is only created while one of the two frame arrays is
							// open; it is stored when its dict closes.
							if(frames!=null){
								frame=new ADFrame();
								frame.setIconName(parser.nextText());
							}
							if(tempframes!=null){
								tempframe=new ADFrame();
								tempframe.setIconName(parser.nextText());
							}
							
						}else if(name.equals("LaysArray")){
							// Collects the texts of the next two string elements and stops once it
							// has exactly two, so each frame keeps two layer references.
							ArrayList<String> refnames=new ArrayList<String>();
							while(true){
								if(refnames.size()==2){
									break;
								}
								if(eventType==XmlPullParser.START_TAG&&"string".equals(parser.getName())){
									refnames.add(parser.nextText());
								}
								parser.next();
							}
							if(frame!=null){
								frame.setRefNames(refnames);
							}
							if(tempframe!=null){
								tempframe.setRefNames(refnames);
							}
						}else if(name.equals("LayPosition")){
							while(true){
								if(parser.getName()==null||!parser.getName().equals("integer")){
									parser.next();
								}else{
									break;
								}
							}		
							// Relies on a numeric key having started a layer before this key.
							layer.setPosition(Integer.parseInt(parser.nextText()));
						}else if(name.equals("isLayOpen")){
							// A true element stores hidden 0 and a false element stores hidden 1,
							// the inverse of the open flag; any other element leaves hidden
							// unchanged.
							parser.nextTag();
							if(parser.getName().equals("true")){
								layer.setHidden(0);
							}else{
								if(parser.getName().equals("false")){
									layer.setHidden(1);
								}
							}
						}else if(isNumeric(name)){
							layer=new ADLayer();
							layer.setName(name);
						}else if(name.equals("ProjectDataVersion")){
							while(true){
								if(parser.getName()==null||!parser.getName().equals("integer")){
									parser.next();
								}else{
									break;
								}
							}		
							bean.setVersion(Integer.parseInt(parser.nextText()));
						}else if(name.equals("SoundNameArray")){							
							audios=new ArrayList<ADAudio>();
							// The first nextTag reaches the array start tag and the second reaches
							// the first string, or the array end tag when the array is empty,
							// which leaves an empty list.
							parser.nextTag();
							Log.v("AnimDesk", "SoundNameArray1 text===="+parser.getName());
							parser.nextTag();
							Log.v("AnimDesk", "SoundNameArray1 text===="+parser.getName()+"-----"+parser.getName().equals("array"));
							// Each pass reads one string into a new audio and moves to the next
							// tag, ending on the array end tag.
							while(true){
								if(parser.getName().equals("array")){
									break;
								}
								ADAudio audio=new ADAudio();
								audio.setName(parser.nextText());
								audios.add(audio);
								parser.nextTag();
								
							}							
							bean.setAudios(audios);
						}else if(name.equals("Version")){
							while(true){
								if(parser.getName()==null||!parser.getName().equals("integer")){
									parser.next();
								}else{
									break;
								}
							}		
							bean.setAppversion(parser.nextText());
						}else if(name.equals("isBackgroundOpen")){
							parser.nextTag();
							if(parser.getName().equals("true")){
								bean.setBackgroungOpen(1);
							}else{
								if(parser.getName().equals("false")){
									bean.setBackgroungOpen(0);
								}
							}
						}else if(name.equals("soundTagViewFrame")){
							// Skips to the first value inside the element; the values are then
							// read as start and end frame pairs, one pair per audio, in the order
							// the sound names were read, so SoundNameArray must come earlier in
							// the file.
							parser.nextTag();
							parser.nextTag();
							for(int i=0;i<audios.size();i++){
								ADAudio audio=audios.get(i);
								audio.setStartframe(Integer.parseInt(parser.nextText()));
								parser.nextTag();
								audio.setEndframe(Integer.parseInt(parser.nextText()));
								parser.nextTag();
							}
						}else if(name.equals("temporarysArray")){							
							parser.next();
							tempframes=new ArrayList<ADFrame>();
						}else if(name.equals("kReapeatNumber")){
							while(true){
								if(parser.getName()==null||!parser.getName().equals("integer")){
									parser.next();
								}else{
									break;
								}
							}		
							if(frame!=null){
								frame.setRepeatCount(Integer.parseInt(parser.nextText()));
							}
							if(tempframe!=null){
								tempframe.setRepeatCount(Integer.parseInt(parser.nextText()));
							}
						}else if(name.equals("kFrameInfo")){
							while(true){
								if(parser.getName()==null||!parser.getName().equals("integer")){
									parser.next();
								}else{
									break;
								}
							}		
							if(frame!=null){
								frame.setkFrameInfo(parser.nextText());
							}
						}
					}
					break;
				case XmlPullParser.END_TAG: // 判断当前事件是否为标签元素结束事件
					String endTagName = parser.getName(); // 拿到标签名
					// A closing dict with a pending item appends it; a closing dict with no
					// pending item is taken as the end of the whole section, so the list is stored
					// and the section closed. For a frame array with two frame dicts, the third
					// closing dict, the enclosing one, stores the list.
					if (endTagName.equals("dict")) {
						if(frames!=null){
							if(frame!=null){
								frames.add(frame);
								frame=null;
							}else{
								bean.setFrames(frames);
								frames=null;
							}
						}
						if(tempframes!=null){
							if(tempframe!=null){
								tempframes.add(tempframe);
								tempframe=null;
							}else{
								bean.setTempframes(tempframes);
								tempframes=null;
							}
						}
						if(layers!=null){
							if(layer!=null){
								layers.add(layer);
								layer=null;
							}else{
								bean.setLayers(layers);
								layers=null;
							}
						}
					}

					break;
				}
				// Advances after the case handling, so any element already consumed by nextText or
				// a skip loop is not seen again by the switch.
				eventType = parser.next();
				
			}
			in.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// Closes the stream when parsing stopped early; close errors here are ignored.
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return bean;				
	}

	/**
	 * Reads the tag-per-field layout, where each element's own name selects the field and
	 * containers such as frames, layers and audios open and close their lists.
	 */
	public ADNote xmlToObject(String xmlpath) {
		ADNote bean=new ADNote();
		ArrayList<ADFrame> frames=null;
		ArrayList<ADFrame> tempframes=null;
		ArrayList<ADLayer> layers=null;
		ArrayList<ADAudio> audios=null;
		ADFrame frame=null;
		ADFrame tempframe=null;
		ADLayer layer=null;
		ADAudio audio=null;
		ArrayList<String> refnames=null;
		boolean istemp=false;
		// Same folder rule as in plistToObject: the path must contain '/'.
		bean.setAdPath(xmlpath.substring(0,xmlpath.lastIndexOf('/')));
		XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
		FileInputStream in=null;
		try {
			in = new FileInputStream(new File(xmlpath)); // 获取文件输入流
			parser.setInput(in, "UTF-8"); // 设置输入流 并指明编码方式
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT: // 判断当前事件是否为文档开始事件

					break;
				case XmlPullParser.START_TAG: // 判断当前事件是否为标签元素开始事件
					String tagName = parser.getName(); // 拿到标签名

					if (tagName.equals("projectId")) {
						bean.setProjectId(parser.nextText());
					} else if (tagName.equals("projectName")) {
						bean.setProjectName(parser.nextText());
					} else if (tagName.equals("backgroundname")) {
						bean.setBackgroundName(parser.nextText());
					}else if (tagName.equals("backgroundopen")) {
						bean.setBackgroungOpen(Integer.parseInt(parser.nextText()));
					}
					 else if (tagName.equals("createdate")) {
						// Both dates use the pattern yyyy-MM-dd.
						bean.setCreateDate(Cofig.stringToDate(parser.nextText(),
								"yyyy-MM-dd"));
					} else if (tagName.equals("updatedate")) {
						bean.setUpdateDate(Cofig.stringToDate(parser.nextText(),
								"yyyy-MM-dd"));
					} else if (tagName.equals("speed")) {
						bean.setFrameSpeed(Integer.parseInt(parser.nextText()));
					} else if (tagName.equals("backgroudtype")) {
						bean.setBackgroundType(Integer.parseInt(parser
								.nextText()));
					}  else if (tagName.equals("description")) {
						bean.setDescription(parser.nextText());
					} else if (tagName.equals("version")) {
						bean.setVersion(Integer.parseInt(parser.nextText()));
					} else if (tagName.equals("platform")) {
						bean.setPlatform(Integer.parseInt(parser.nextText()));
					} else if (tagName.equals("appversion")) {
						bean.setAppversion(parser.nextText());
					} else if (tagName.equals("appInfo")) {
						bean.setAppInfo(parser.nextText());
					}else if (tagName.equals("author")) {
						bean.setAuthor(parser.nextText());
					}else if (tagName.equals("frames")) {
						frames = new ArrayList<ADFrame>();
					} else if (tagName.equals("tempframes")) {
						tempframes = new ArrayList<ADFrame>();
					} else if (tagName.equals("frame")) {
						frame = new ADFrame();
					}else if (tagName.equals("layers")) {
						layers = new ArrayList<ADLayer>();
					} else if (tagName.equals("layer")) {
						layer = new ADLayer();
					}else if (tagName.equals("repeatcount")) {
						if(frame!=null){
							frame.setRepeatCount(Integer.parseInt(parser.nextText()));
						}
						if(istemp){
							tempframe.setRepeatCount(Integer.parseInt(parser.nextText()));
						}
					}else if (tagName.equals("icon")) {
						if(frame!=null){
							frame.setIconName(parser.nextText());
						}
					}else if (tagName.equals("reflays")) {
						// A new list is opened per reflays element; layname elements outside one
						// are skipped because the list is null then.
						refnames=new ArrayList<String>();
					}else if (tagName.equals("layname")) {
						if(refnames!=null){
							refnames.add(parser.nextText());
						}
					}else if (tagName.equals("layimage")) {
						layer.setName(parser.nextText());
					}else if (tagName.equals("position")) {
						// The text of the position element is not read; the position is the
						// 1-based index of the layer's name in the first frame whose references
						// contain it, for example references ["3","1"] give layer "1" position 2.
						// This uses frames already stored on the note, so the frames section must
						// close before layers are read; temporary frames are searched only when no
						// regular frame matches.
						boolean ispos=false;
						for(ADFrame fra:bean.getFrames()){							
								// The loop does not stop at a match, so a name listed twice in one
								// frame takes its later index.
								for(int i=0;i<fra.getRefNames().size();i++){
									if(fra.getRefNames().get(i).equals(layer.getName())){
										layer.setPosition(i+1);
										ispos=true;
									}
								}
								if(ispos){
									break;
								}
							
						}
						if(!ispos&&bean.getTempframes()!=null){
							for(ADFrame fra:bean.getTempframes()){
								for(int i=0;i<fra.getRefNames().size();i++){
									if(fra.getRefNames().get(i).equals(layer.getName())){
										layer.setPosition(i+1);
										ispos=true;
									}
								}
								if(ispos){
									break;
								}
							}
						}
						
					}else if (tagName.equals("hidden")) {
						layer.setHidden(Integer.parseInt(parser.nextText()));
					}else if (tagName.equals("fpswhenRecord")) {
						bean.setFpswhenRecord(Integer.parseInt(parser.nextText()));
					}else if (tagName.equals("audios")) {
						audios=new ArrayList<ADAudio>();
					}else if (tagName.equals("audio")) {
						audio=new ADAudio();
					}else if (tagName.equals("audioname")) {					
						audio.setName(parser.nextText());
					}else if (tagName.equals("startframe")) {
						audio.setStartframe(Integer.parseInt(parser.nextText()));
					}else if (tagName.equals("endframe")) {
						audio.setEndframe(Integer.parseInt(parser.nextText()));
					}
					break;
				case XmlPullParser.END_TAG: // 判断当前事件是否为标签元素结束事件
					String endTagName = parser.getName(); // 拿到标签名
					if (endTagName.equals("frames")) {
						bean.setFrames(frames);
						frames=null;
					}else if(endTagName.equals("frame")){
						// A frame goes to the temporary list while a tempframes section is open,
						// otherwise to the regular list.
						if(frame!=null){
							// a frame of the temporary frames section goes to that list
							(tempframes!=null?tempframes:frames).add(frame);
							frame=null;
						}
						if(istemp){
							tempframes.add(tempframe);
							istemp=false;
							tempframe=null;
						}
					}else if(endTagName.equals("tempframes")){
						bean.setTempframes(tempframes);
						tempframes=null;
					}else if(endTagName.equals("layers")){
						bean.setLayers(layers);
						layers=null;
					}else if(endTagName.equals("layer")){
						layers.add(layer);
						layer=null;						
					}else if(endTagName.equals("reflays")){
						// The finished reference list goes to the current frame and the variable
						// is cleared, so the next reflays starts a fresh list.
						if(frame!=null){
							frame.setRefNames(refnames);
							refnames=null;
						}
						if(istemp){
							tempframe.setRefNames(refnames);
							istemp=false;
							tempframe=null;
						}
					}else if(endTagName.equals("audio")){
						audios.add(audio);
						audio=null;
					}
					else if(endTagName.equals("audios")){
						bean.setAudios(audios);
						audios=null;
					}
					break;
				}
				eventType = parser.next();
			}
			in.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return bean;				
	}	
	/**
	 * Stamps the update date, lets the note write its own elements between the document start and
	 * end, then replaces animationdesk.xml in the note's folder. Any exception is printed, and
	 * because the file write is the last step, a failed serialization leaves the existing file
	 * untouched.
	 */
	public void objectToXml(ADNote bean) {
		bean.setUpdateDate(new Date());
		XmlSerializer serializer = Xml.newSerializer(); // 由android.util.Xml创建一个XmlSerializer实例
		 StringWriter writer;
		try {
			writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", null); // 设置文件头
			bean.adToXML(serializer);
			serializer.endDocument(); // 结束文档
			FileUtils.overwriteStringToFile(writer.toString(), new File(bean.getAdPath()+"/animationdesk.xml"));
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	/**
	 * Works like objectToXml but writes Project.plist through the note's plist writer and does not
	 * change the update date.
	 */
	public void objectToPlist(ADNote bean) {
		XmlSerializer serializer = Xml.newSerializer(); // 由android.util.Xml创建一个XmlSerializer实例
		 StringWriter writer;
		try {
			writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", null); // 设置文件头
			bean.adToPlist(serializer);
			serializer.endDocument(); // 结束文档
			Log.v("AnimDesk", bean.getAdPath()+"/Project.plist");
			FileUtils.overwriteStringToFile(writer.toString(), new File(bean.getAdPath()+"/Project.plist"));
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	/**
	 * True only when the whole string is one or more ASCII digits: "12" matches, while "" and
	 * "12a" do not. plistToObject uses it to recognise layer keys.
	 */
	public boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[0-9]{1,}");
		return pattern.matcher(str).matches();
	}
}
