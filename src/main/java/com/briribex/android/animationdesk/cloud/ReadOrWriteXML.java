/*
 * Reads and writes the small XML documents that hold cloud file lists and project metadata, using
 * Android's pull parser and serializer. The write methods emit a plist root around an array of
 * string, projectid/version or modify/version elements. The matching read methods collect the text
 * of those elements into lists in document order. Other readers scan a project's animationdesk.xml
 * for the image file names it references or for its first loadable icon bitmap. The read methods
 * share the public type and parserName fields, so concurrent calls on one instance would overwrite
 * each other's parser state.
 */
package com.briribex.android.animationdesk.cloud;

import android.graphics.Bitmap;
import android.util.Xml;

import com.briribex.android.animationdesk.model.FileUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class ReadOrWriteXML {
	/**
	 * Replaced by a new list at each START_DOCUMENT event, so it holds only the names from the
	 * latest readXML, readADXML or readModifyXML call.
	 */
	public List<String> fileName;
	public int type;
	/**
	 * Name of the element at the current event; the parser gives null for non-tag events, so it is
	 * only compared under START_TAG.
	 */
	public String parserName;
	/**
	 * Created once per instance and only appended to, so values from every earlier readXML call on
	 * this object stay in it.
	 */
	public List<String> list = new ArrayList<String>();
	public String[] str;
		
		/**
		 * string element texts go to fileName, while projectid and version texts go to list; list
		 * is returned when it holds anything, otherwise the file names are. For example, the
		 * output of writeProjectXML for {"p1","2"} yields ["p1","2"], and string elements a.png
		 * and b.png yield ["a.png","b.png"].
		 */
		public List<String>  readXML(InputStream inStream) throws Exception {
			XmlPullParser pullParser = Xml.newPullParser();
			pullParser.setInput(inStream, "UTF-8");
			// The first event is START_DOCUMENT, so fileName exists before any tag can be added to
			// it.
			type = pullParser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) { 
	            parserName = pullParser.getName();  
	            switch (type) {  
	              case XmlPullParser.START_DOCUMENT:  
	            	  fileName = new ArrayList<String>(); 
	                  break;  
	              case XmlPullParser.START_TAG:  
		            	if (parserName.equals("string")) {  
	                       fileName.add(pullParser.nextText());
		            	} else
		            	{
			            	if (parserName.equals("version") || parserName.equals("projectid")) {  
		                       list.add(pullParser.nextText()); 
			            	}
		            	}		            	
		              break;
	              case XmlPullParser.END_TAG:  
	            	  break; 
	                case XmlPullParser.TEXT:  
	                  break;   
			}  
				type = pullParser.next();  
			}
	        if(list.size()>0)
	        {
	        	return list;
	        }
	        else
	        {
	        	return fileName;
	        }
		}

		/**
		 * backgroundname text is kept as is, an icon name N adds NSnapshot.png and NIcon.png, and
		 * a layname L adds L.png, all in document order. For example, icon abc followed by layname
		 * bg gives [abcSnapshot.png, abcIcon.png, bg.png].
		 */
		public List<String>  readADXML(InputStream inStream) throws Exception {
			XmlPullParser pullParser = Xml.newPullParser();
			pullParser.setInput(inStream, "UTF-8");
			type = pullParser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) { 
	            parserName = pullParser.getName();  
	            switch (type) {  
	              case XmlPullParser.START_DOCUMENT:  
	            	  fileName = new ArrayList<String>(); 
	                  break;  
	              case XmlPullParser.START_TAG: 
	            	  
	            	  if(parserName.equals("backgroundname"))
		              {
	            		  fileName.add(pullParser.nextText());	
		              } 
		              else
		              {
		            	  if (parserName.equals("icon"))
		            	  {
		            		  String iconname = pullParser.nextText();
		            		  // For this one literal icon name, an extra entry with a lowercase
		            		  // snapshot suffix is added ahead of the usual two.
		            		  if (iconname.equals("20130112104442345"))
		            		  {
		            			  fileName.add("20130112104442345snapshot.png");
		            		  }
		                	  fileName.add(iconname + "Snapshot.png");
		                	  fileName.add(iconname + "Icon.png");
		            	  }
		            	else
		            	{
			            	  if(parserName.equals("layname"))
			            	  {
			            	  fileName.add(pullParser.nextText()+".png");
			            	  }
		            	}  
		              } 
	                  break;  
	              case XmlPullParser.END_TAG:  
	            	  break; 
	                case XmlPullParser.TEXT:  
	                  break;   
			}  
				type = pullParser.next();  
			}
		    return fileName;
		}
		
		/**
		 * Returns a bitmap for the first icon element whose NameIcon.png in the project folder
		 * loads, or null when there is no icon or none loads. A missing animationdesk.xml makes
		 * the FileInputStream constructor throw out of this method.
		 */
		public Bitmap  readADXMLFrameIcon(String projectname) throws Exception {
			Bitmap bmp = null;
			XmlPullParser pullParser = Xml.newPullParser();
			pullParser.setInput(new FileInputStream(FileUtils.ADFolder + "/" +projectname +"/animationdesk.xml"), "UTF-8");
			type = pullParser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) { 
	           parserName = pullParser.getName();  
	             switch (type) {  
	             
	              case XmlPullParser.START_TAG: 
		            	if (parserName.equals("icon")) {                  
		            		String iconname = pullParser.nextText();
		            		bmp = FileUtils.getBitmapFromPath(FileUtils.ADFolder + "/" + projectname + "/" + iconname + "Icon.png",75,56);   	            		    	            
		            	}
		              break;
	                  
	           }  
				type = pullParser.next(); 
				// A null bitmap keeps the scan going to later icon elements.
				if (bmp != null)
				{
					break;
				}
			}  
		    return bmp;
		}
		
		/**
		 * Returns the text of the last projectId element, matched case-sensitively, or null when
		 * there is none. The START_TAG case falls through to default, which only breaks.
		 */
		public String  readProjectIdXML(InputStream inStream) throws Exception {
			String projectId = null;
			XmlPullParser pullParser = Xml.newPullParser();
			pullParser.setInput(inStream, "UTF-8");
			type = pullParser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) { 
	            parserName = pullParser.getName();  
	            switch (type) {  
	              
	              case XmlPullParser.START_TAG: 
	            	  
	            	  if(parserName.equals("projectId"))
		              {
	            		  projectId = pullParser.nextText();	
		              } 
		              
					default:
						break;
			}  
				type = pullParser.next();  
			}
	        return projectId;
		}

	
		  /**
		   * An empty files array still produces the plist and array wrapper. Errors, including a
		   * null array, are printed rather than thrown. The writer stays open for the caller, and
		   * endDocument flushes it.
		   */
		  public void writeXML(String[] files, Writer writer, String str)  
		    {  
		        XmlSerializer serializer = Xml.newSerializer();  
		        try {  
		            serializer.setOutput(writer);  
		            serializer.startDocument("UTF-8", true);  
		            serializer.startTag(null, "plist");  
		            serializer.attribute(null, "version", "1.0");  
		            serializer.startTag(null, "array");
		            if (files.length > 0)
		            {
			            for(int i = 0; i < files.length; i++)  
			            {  
			            	if((!(files[i].equals(str +"modify.xml"))) ||(!(files[i].equals("animationdesk.xml"))))
			            	{
				                serializer.startTag(null, "string");  
				                serializer.text(files[i]);  
				                serializer.endTag(null, "string");
			            	}
			            }  
		            }
		            serializer.endTag(null, "array");  
		            serializer.endTag(null, "plist");  
		            serializer.endDocument(); 
		            
		        } catch (Exception e) 
		        {  
		        	e.printStackTrace();  
		        }  
		    }
		
		  /**
		   * Needs at least two entries; a shorter array throws inside the try, is only printed,
		   * and leaves a partial document in the writer.
		   */
		  public void writeProjectXML(String[] files, Writer writer)  
		    { 
			  XmlSerializer serializer = Xml.newSerializer();  
			  try {  
		            serializer.setOutput(writer);  
		            serializer.startDocument("UTF-8", true);  
		            serializer.startTag(null, "plist");  
		            serializer.attribute(null, "version", "1.0");  
		            serializer.startTag(null, "array");
		            serializer.startTag(null, "projectid");
		            serializer.text(files[0]);
		            serializer.endTag(null, "projectid");
		            serializer.startTag(null, "version");
		            serializer.text(files[1]);
		            serializer.endTag(null, "version");
		            serializer.endTag(null, "array");
		            serializer.endTag(null, "plist");  
		            serializer.endDocument(); 
			  } catch (Exception e) 
		        {  
		        	e.printStackTrace();  
		        } 
		    }
		  
		  /**
		   * Same layout as writeProjectXML with a modify element for files[0]; readModifyXML reads
		   * it back as [modify, version].
		   */
		  public void writeModifyXML(String[] files, Writer writer)  
		    { 
			  XmlSerializer serializer = Xml.newSerializer();  
			  try {  
		            serializer.setOutput(writer);  
		            serializer.startDocument("UTF-8", true);  
		            serializer.startTag(null, "plist");  
		            serializer.attribute(null, "version", "1.0");  
		            serializer.startTag(null, "array");
		            serializer.startTag(null, "modify");
		            serializer.text(files[0]);
		            serializer.endTag(null, "modify");
		            serializer.startTag(null, "version");
		            serializer.text(files[1]);
		            serializer.endTag(null, "version");
		            serializer.endTag(null, "array");
		            serializer.endTag(null, "plist");  
		            serializer.endDocument(); 
			  } catch (Exception e) 
		        {  
		        	e.printStackTrace();  
		        } 
		    }
		  /**
		   * Unlike readXML, version values go into the fresh fileName list here, not the shared
		   * list.
		   */
		  public List<String>  readModifyXML(InputStream inStream) throws Exception {
				XmlPullParser pullParser = Xml.newPullParser();
				pullParser.setInput(inStream, "UTF-8");
				type = pullParser.getEventType();
				while (type != XmlPullParser.END_DOCUMENT) { 
		            parserName = pullParser.getName();  
		            switch (type) {  
		              case XmlPullParser.START_DOCUMENT:  
		            	  fileName = new ArrayList<String>(); 
		                  break;  
		              case XmlPullParser.START_TAG:  
			            	if (parserName.equals("modify")) {  
		                       fileName.add(pullParser.nextText());
			            	} else
			            	{
				            	if (parserName.equals("version")) {  
			                       fileName.add(pullParser.nextText()); 
				            	}
			            	}		            	
			              break;
		              case XmlPullParser.END_TAG:  
		            	  break; 
		                case XmlPullParser.TEXT:  
		                  break;   
				}  
					type = pullParser.next();  
				}
		  		return fileName;

			}

}
