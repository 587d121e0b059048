/*
 * Describes one animation frame: the layer names it shows, an icon name, a repeat count and an
 * optional kFrameInfo string. It writes itself either as a frame element of the project XML or as
 * a property-list dict. Both writers read the same fields and append to the caller's serializer,
 * so the caller must already have opened the enclosing element.
 */
package com.briribex.android.animationdesk.cloud;

import com.briribex.android.animationdesk.model.Cofig;

import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class ADFrame {
	ArrayList<String> refNames;
	String kFrameInfo;
	private int repeatCount=0;
	private String iconName;
	
	public String getkFrameInfo() {
		return kFrameInfo;
	}
	public void setkFrameInfo(String kFrameInfo) {
		this.kFrameInfo = kFrameInfo;
	}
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
	public ArrayList<String> getRefNames() {
		return refNames;
	}
	public void setRefNames(ArrayList<String> refNames) {
		this.refNames = refNames;
	}
	
	public void frameToXML(XmlSerializer serializer) throws Exception{
		serializer.startTag("", "frame");					
			Object[] adValues = new Object[]{
					repeatCount,
					iconName					
			};
			String[] adkeys = new String[]{
					"repeatcount",
					"icon"					
			};
			for(int i=0;i<adkeys.length;i++)
				Cofig.objectToLabel(serializer, adkeys[i], adValues[i]);
			
			// The reflays element is always written. It is empty when refNames is null or empty,
			// and otherwise holds one layname child per name, in list order.
			serializer.startTag("", "reflays");	
			if(this.getRefNames()!=null){
				for(String refName:this.getRefNames()){
					Cofig.objectToLabel(serializer, "layname", refName);
				}
			}
			serializer.endTag("", "reflays");
			
		serializer.endTag("", "frame");
	}
	
	public void frameToPlist(XmlSerializer serializer) throws Exception{
		serializer.startTag("", "dict");
		addKey(serializer, "IconName");
		// String concatenation turns a null icon name into the text null instead of leaving the
		// entry out.
		addValue(serializer, "string",""+this.iconName);
		addKey(serializer, "LaysArray");
		serializer.startTag("", "array");
		if(this.getRefNames()!=null){
			for(String name:this.getRefNames()){
			  	addValue(serializer,"string",name);
			}
		}
		serializer.endTag("", "array");
		// A repeat count of zero, the default, leaves kReapeatNumber out of the dict. kFrameInfo
		// is likewise written only when set, as an integer element holding its text unchanged.
		if(repeatCount!=0){
			addKey(serializer, "kReapeatNumber");
			addValue(serializer,"integer",""+repeatCount);
		}
		if(kFrameInfo!=null){
			addKey(serializer, "kFrameInfo");
			addValue(serializer,"integer",kFrameInfo);
		}
		serializer.endTag("", "dict");		
	}
	public void addKey(XmlSerializer serializer,String key)throws Exception{
		serializer.startTag("", "key");
		serializer.text(key);
		serializer.endTag("", "key");		
	}
	/**
	 * Here key is the element name, such as string or integer, and it wraps the value text.
	 */
	public void addValue(XmlSerializer serializer,String key,String value)throws Exception{
		serializer.startTag("", key);
		serializer.text(value);
		serializer.endTag("", key);		
	}
}
