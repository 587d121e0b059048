/*
 * Holds one audio clip's name and its start and end frame, and writes them as an audio element of
 * the project XML, one child per field, through Cofig.objectToLabel.
 */
package com.briribex.android.animationdesk.cloud;

import com.briribex.android.animationdesk.model.Cofig;

import org.xmlpull.v1.XmlSerializer;

public class ADAudio {
	String name;
	int startframe;
	int endframe;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getStartframe() {
		return startframe;
	}
	public void setStartframe(int startframe) {
		this.startframe = startframe;
	}
	public int getEndframe() {
		return endframe;
	}
	public void setEndframe(int endframe) {
		this.endframe = endframe;
	}	
	
	public void audioToXML(XmlSerializer serializer) throws Exception{
		serializer.startTag("", "audio");					
			Object[] adValues = new Object[]{
					name,
					startframe,
					endframe,
			};
			String[] adkeys = new String[]{
					"audioname",
					"startframe",
					"endframe",
					
			};
			// Keys and values are paired by index, so a new field must go at the same position in
			// both arrays; the name is written under the audioname key.
			for(int i=0;i<adkeys.length;i++)
				Cofig.objectToLabel(serializer, adkeys[i], adValues[i]);				
		serializer.endTag("", "audio");
	}
}
