/*
 * Six layout numbers for one how-to label, copied in constructor order into w, h, ml, mt, mr, mb.
 */
package com.briribex.android.animationdesk.HowTo;

public class HowtoLabel {
  public   int  w,h;
  public     int ml,mt,mr,mb;

	public HowtoLabel(int tw,int th,int tml,int tmt, int tmr,int tmb){
		w=tw;
		h=th;
		ml=tml;
		mt=tmt;
		mr=tmr;
		mb=tmb;
	}
}
