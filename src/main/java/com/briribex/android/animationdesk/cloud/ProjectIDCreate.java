/*
 * Builds project identifiers from the current time plus a random number, and version stamps from
 * the current time in milliseconds.
 */
package com.briribex.android.animationdesk.cloud;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/** 创建一个project id, 格式如下：
* [创建project那一刻的时间(yyMMddHHmmss, 精确到秒)]+[1000~9999范围内的随机数]+[传入的名称]
*/
public class ProjectIDCreate {
	/** 传入模板名称，返回生成的project id
	* @param templateStr 模板名称
	* @return project id
	*/
	public String getProjectID(String templateStr) {
	      String time = null, id = null;
	      DateFormat df = new SimpleDateFormat("yyMMddHHmmss");
	      time = df.format(new Date());
	    
	      // Math.random() is in [0,1), so the rounded value lies in 1000..9999 and always has four
	      // digits.
	      Long num = Math.round(Math.random()*8999+1000);
	      
	      id = time + num + templateStr;
	    
		return id;
	}
	
	public String getProjectID() {
		long nowTimeStamp = new Date().getTime();
		long seconds = nowTimeStamp/1000;
		// Seconds since the epoch, followed by a six-digit number in 100000..999999.
		long randomNumber = Math.round(Math.random()*899999+100000);
		String projectId = Long.toString(seconds) + Long.toString(randomNumber);
		return projectId;
	}
	
	public long getVersion() {
		return new Date().getTime();
	}
	
}
