/*
 * Holds a layer's image name, stacking position and hidden flag. It writes them either as a layer
 * element of the project XML or as a key plus dict entry inside a property-list dictionary.
 */
package com.briribex.android.animationdesk.cloud;

import com.briribex.android.animationdesk.model.Cofig;

import org.xmlpull.v1.XmlSerializer;

public class ADLayer {
	String name;
	int position;
	int hidden;
	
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
	public void layerToXML(XmlSerializer serializer) throws Exception{
		serializer.startTag("", "layer");					
		Object[] adValues = new Object[]{
			name,
			position,        
			hidden     
		};
		String[] adkeys = new String[]{
			"layimage",
			"position",        
			"hidden"     
		};
		for(int i=0;i<adkeys.length;i++)
			Cofig.objectToLabel(serializer, adkeys[i], adValues[i]);				
		serializer.endTag("", "layer");
	}
	public void layerToPlist(XmlSerializer serializer) throws Exception{	
		// The layer name itself becomes the key, so the caller must already have opened the
		// enclosing dict. Two layers with the same name would give duplicate keys.
		addKey(serializer, ""+name);
		serializer.startTag("", "dict");
		addKey(serializer, "LayPosition");
		addValue(serializer, "integer", ""+position);
		addKey(serializer, "isLayOpen");
		// isLayOpen is the inverse of hidden: 0 writes true, and any other value, such as 1 or -1,
		// writes false.
		if(hidden==0){
			serializer.startTag("", "true");	
			serializer.endTag("", "true");
		}
		else {
			serializer.startTag("", "false");	
			serializer.endTag("", "false");
		}
		serializer.endTag("", "dict");
	}
	public void addKey(XmlSerializer serializer,String key)throws Exception{
		serializer.startTag("", "key");
		serializer.text(key);
		serializer.endTag("", "key");		
	}
	public void addValue(XmlSerializer serializer,String key,String value)throws Exception{
		serializer.startTag("", key);
		serializer.text(value);
		serializer.endTag("", key);		
	}			
}
