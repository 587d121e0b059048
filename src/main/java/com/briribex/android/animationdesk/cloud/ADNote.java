/*
 * Models a whole animation project: its frames, temporary frames, layers, audio clips and project
 * metadata. adToXML writes it as a nested ad element for the project XML, and adToPlist writes it
 * as a property-list document. Each method walks the lists in order and hands every item to that
 * item's own writer on the same serializer, so items appear in list order. Null lists come out as
 * empty containers in both forms.
 */
package com.briribex.android.animationdesk.cloud;

import android.graphics.Bitmap;

import com.briribex.android.animationdesk.model.Cofig;

import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

public class ADNote {
	
	ArrayList<ADFrame> frames;
	/**
	 * A second frame list, written under tempframes in the XML and under temporarysArray in the
	 * plist. Unlike frames, every entry goes to the XML whatever its kFrameInfo.
	 */
	ArrayList<ADFrame> tempframes;
	ArrayList<ADLayer> layers;
	ArrayList<ADAudio> audios;
	String backgroundName;
	Bitmap backgroundImage;
	int backgroungOpen;
	Date createDate;
	int backgroundType;	
	String adPath;	
	int currentIndex,version,platform;
	int state;
	int fpswhenRecord;
	String projectId,projectName;
	String description;
	String appversion,appInfo,author;
	/**
	 * The stored speed. The XML form truncates it to an int, and the plist form divides it by 12.
	 */
	float frameSpeed;
	int frameLayCount;
	Date updateDate;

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
		return backgroundName;
	}
	public void setBackgroundName(String backgroundName) {
		this.backgroundName = backgroundName;
	}
	public Bitmap getBackgroundImage() {
		return backgroundImage;
	}
	public void setBackgroundImage(Bitmap backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	public Date getCreateDate() {
		return createDate;
	}
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
	public Date getUpdateDate() {
		return updateDate;
	}
	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}
	public float getFrameSpeed() {
		return frameSpeed;
	}
	public void setFrameSpeed(float frameSpeed) {
		this.frameSpeed = frameSpeed;
	}
	public int getBackgroundType() {
		return backgroundType;
	}
	public void setBackgroundType(int backgroundType) {
		this.backgroundType = backgroundType;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public int getPlatform() {
		return platform;
	}
	public void setPlatform(int platform) {
		this.platform = platform;
	}
	public int getBackgroungOpen() {
		return backgroungOpen;
	}
	public void setBackgroungOpen(int backgroungOpen) {
		this.backgroungOpen = backgroungOpen;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getAppversion() {
		return appversion;
	}
	public void setAppversion(String appversion) {
		this.appversion = appversion;
	}
	public String getAppInfo() {
		return appInfo;
	}
	public void setAppInfo(String appInfo) {
		this.appInfo = appInfo;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public ArrayList<ADFrame> getFrames() {
		return frames;
	}
	public void setFrames(ArrayList<ADFrame> frames) {
		this.frames = frames;
	}
	public ArrayList<ADFrame> getTempframes() {
		return tempframes;
	}
	public void setTempframes(ArrayList<ADFrame> tempframes) {
		this.tempframes = tempframes;
	}
	public ArrayList<ADAudio> getAudios() {
		return audios;
	}
	public void setAudios(ArrayList<ADAudio> audios) {
		this.audios = audios;
	}
	public ArrayList<ADLayer> getLayers() {
		return layers;
	}
	public void setLayers(ArrayList<ADLayer> layers) {
		this.layers = layers;
	}

	public String getAdPath() {
		return adPath;
	}
	public void setAdPath(String adPath) {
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
	public int getFpswhenRecord() {
		return fpswhenRecord;
	}
	public void setFpswhenRecord(int fpswhenRecord) {
		this.fpswhenRecord = fpswhenRecord;
	}
	public int getFrameLayCount() {
		return frameLayCount;
	}
	public void setFrameLayCount(int frameLayCount) {
		this.frameLayCount = frameLayCount;
	}


	/**
	 * Writes only the ad element and its children. It does not start or end the document, so the
	 * caller must do that around this call.
	 */
	public void adToXML(XmlSerializer serializer) throws Exception{
		serializer.startTag("", "ad");
		
			Object[] adValues = new Object[]{
					backgroundName,		
					backgroungOpen,
					createDate,
					updateDate,
					backgroundType,		
					description,		
					version,		
					4,		
					appversion,		
					appInfo,		
					author	,
					projectId,
					projectName	
			};
			// Keys pair with adValues by index. The platform key gets the literal 4 from adValues,
			// not the platform field, while the plist's DataType uses the field. createdate and
			// updatedate pass Date objects, so their text depends on Cofig.objectToLabel.
			String[] adkeys = new String[]{
					"backgroundname",					
					"backgroundopen",
					"createdate",
					"updatedate",
					"backgroudtype",				
					"description",				
					"version",				
					 "platform",				
					"appversion",				
					"appInfo",				
					"author",
					"projectId",
					"projectName"	
			};
			for(int i=0;i<adkeys.length;i++)
				Cofig.objectToLabel(serializer, adkeys[i], adValues[i]);
			
			serializer.startTag("", "speed");
				// The cast drops the fraction, so a speed of 12.9 is written as 12.
				serializer.text(""+((int)frameSpeed));
			serializer.endTag("", "speed");
			
			serializer.startTag("", "frames");
				if(getFrames()!=null){
					for(ADFrame adFrame:getFrames()){						
						// Frames that have a kFrameInfo value are left out of the XML frames list.
						// adToPlist still includes them in ImagesArray, together with their
						// kFrameInfo entry.
						if(adFrame.getkFrameInfo()==null)
							adFrame.frameToXML(serializer);
					}
				}
			serializer.endTag("", "frames");
			serializer.startTag("", "tempframes");
				if(getTempframes()!=null){
					for(ADFrame adFrame:getTempframes()){
						adFrame.frameToXML(serializer);
					}
				}
			serializer.endTag("", "tempframes");			
			
			serializer.startTag("", "layers");	
				if(getLayers()!=null){
					for(ADLayer adLayer:getLayers()){
						adLayer.layerToXML(serializer);
					}
				}
			serializer.endTag("", "layers");
			serializer.startTag("", "fpswhenRecord");
				// Written as plain text rather than through Cofig.objectToLabel, so an unset value
				// appears as 0.
				serializer.text(String.valueOf(getFpswhenRecord()));
			serializer.endTag("", "fpswhenRecord");
			serializer.startTag("", "audios");	
				if(getAudios()!=null){
					for(ADAudio adAudio:getAudios()){
						adAudio.audioToXML(serializer);
					}
				}
			serializer.endTag("", "audios");
		serializer.endTag("", "ad");
	}

	/**
	 * Writes a plist root with version 1.0 that holds one dict of alternating key and value
	 * elements. The order of the addKey calls fixes the key order in the output.
	 */
	public void adToPlist(XmlSerializer serializer) throws Exception{
		serializer.startTag("", "plist");
		serializer.attribute(null, "version", "1.0");
			serializer.startTag("", "dict");					
				addKey(serializer, "AnimationSpeed");
					// The plist value is frameSpeed divided by 12: a speed of 24 gives 2.0, and 6
					// gives 0.5.
					float floatSpeed=frameSpeed/12;
					addValue(serializer, "real", ""+floatSpeed);
				addKey(serializer, "ProjectID");
					// Concatenation writes a null projectId, projectName or description as the
					// text null.
					addValue(serializer, "string", ""+projectId);
				addKey(serializer, "ProjectName");
					addValue(serializer, "string", ""+projectName);				
				addKey(serializer, "BackgroundType");
					addValue(serializer, "integer", ""+backgroundType);
				addKey(serializer, "DataType");
					addValue(serializer, "integer", ""+platform);
				addKey(serializer, "Description");
				addValue(serializer, "string", ""+description);	
				addKey(serializer, "FpsWhenRecord");
					addValue(serializer, "integer", ""+fpswhenRecord);
				addKey(serializer, "FrameLayCount");
					addValue(serializer, "integer", ""+frameLayCount);
				addKey(serializer, "ImagesArray");
					serializer.startTag("", "array");
				if(getFrames()!=null){
					for(ADFrame adFrame:getFrames()){						
						adFrame.frameToPlist(serializer);						
					}
				}
					serializer.endTag("", "array");
				addKey(serializer, "LaysDictionary");
					// Each layer adds its own key and nested dict, so this dict maps layer names
					// to their settings.
					serializer.startTag("", "dict");
				if(getLayers()!=null){
					for(ADLayer adLayer:getLayers()){
						adLayer.layerToPlist(serializer);
					}
				}				
					serializer.endTag("", "dict");
				addKey(serializer, "ProjectDataVersion");
					addValue(serializer, "integer", ""+version);
				addKey(serializer, "SoundNameArray");
					// SoundNameArray and soundTagViewFrame are both built from the audios list in
					// the same order. Two clips give two names here and four integers below, start
					// then end for each clip.
					serializer.startTag("", "array");	
				if(getAudios()!=null){
					for(ADAudio adAudio:getAudios()){
						serializer.startTag("", "string");
							serializer.text(""+adAudio.getName());
						serializer.endTag("", "string");
					}
				}
					serializer.endTag("", "array");
				addKey(serializer, "SoundTagViewPoints");
					serializer.startTag("", "array");	
					// SoundTagViewPoints is always written as an empty array.
					serializer.endTag("", "array");
			    addKey(serializer, "Version");
					// Version is the constant 220. It is separate from ProjectDataVersion, which
					// comes from the version field.
					addValue(serializer, "integer","220");
			    addKey(serializer, "isBackgroundOpen");
			    // Only exactly 1 counts as open, and 0 or any other value writes false. This is
			    // the opposite sense of the layer's hidden check, where 0 means open.
			    if(getBackgroungOpen()==1){
				    serializer.startTag("", "true");	
					serializer.endTag("", "true");
			    }
			    else{
				    serializer.startTag("", "false");	
					serializer.endTag("", "false");
			    }
			    addKey(serializer, "soundTagViewFrame");
			    	serializer.startTag("", "array");
				if(getAudios()!=null){
					for(ADAudio adAudio:getAudios()){
						addValue(serializer, "integer", adAudio.getStartframe()+"");
						addValue(serializer, "integer", adAudio.getEndframe()+"");
					}
				}		    
			    	serializer.endTag("", "array");	
				
			    addKey(serializer, "temporarysArray");
			    	serializer.startTag("", "array");
			    if(getTempframes()!=null){
			    	for(ADFrame adFrame:getTempframes()){
			    		adFrame.frameToPlist(serializer);
			    	}
			    }
			    	serializer.endTag("", "array");
			serializer.endTag("", "dict");
		serializer.endTag("", "plist");
	}
	
	public void addKey(XmlSerializer serializer,String key)throws Exception{
		serializer.startTag("", "key");
		serializer.text(key);
		serializer.endTag("", "key");		
	}
	/**
	 * Here key is the element name, such as string, integer or real, and it wraps the value text.
	 */
	public void addValue(XmlSerializer serializer,String key,String value)throws Exception{
		serializer.startTag("", key);
		serializer.text(value);
		serializer.endTag("", key);		
	}	
}
