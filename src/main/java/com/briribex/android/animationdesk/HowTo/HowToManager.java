/*
 * Shows a three-page how-to guide in which each page is a RelativeLayout with a help image as its
 * background and white bold labels on top. The labels are placed from parallel arrays of
 * HowtoLabel boxes and string resources. onCreate binds the views, sizes them through ScreenSize
 * in matchHowToLayout, then builds the pages and the ViewPager in initViewPage. The arrow buttons
 * and page swipes both keep the 1-based Current counter in step with the pager and refresh the
 * page label, such as "01/03". onStart and onStop report the screen to EasyTracker.
 */
package com.briribex.android.animationdesk.HowTo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.ScreenSize;

import java.util.ArrayList;
import java.util.List;

public class HowToManager extends Activity{
	public RelativeLayout howToManager;
	ImageView previousHowto,nextHowto;
	/**
	 * Page count shown in the counter and upper bound for the next arrow; it matches the three
	 * pages built in initViewPage.
	 */
	int Totals=3;
	/**
	 * 1-based index of the visible page, so the pager item is always Current-1; both arrows and
	 * onPageSelected write it.
	 */
	int Current=1;
	public TextView showCurrentHowto;
	RelativeLayout contentLayout;
	RelativeLayout howtoLayout;
	
	public List<View> listViews;
	public ViewPager viewPager;
	private void contentsAccordingIndex(){
	}
	/**
	 * Label boxes for page one, paired by index with text1; each box is passed to
	 * ScreenSize.matchSizeWithLabel to size and place one TextView.
	 */
	HowtoLabel[]rect1={new HowtoLabel(100,50,420,13,0,0)
	,new HowtoLabel(120,50,420,72,0,0),
	new HowtoLabel(100,50,420,425,0,0),
	new HowtoLabel(100,50,420,493,0,0),
	new HowtoLabel(230,100,420,570,0,0),
	new HowtoLabel(400,100,750,13,0,0),
	new HowtoLabel(400,100,750,130,0,0),
	new HowtoLabel(470,50,750,270,0,0)};
	
	 int[] text1={ R.string.Undo, R.string.Redo, R.string.Share, R.string.Eraser, R.string.Slider_To_select_brush, R.string.Change_Size, R.string.Change_Opacity, R.string.Open_Color_Plattern};

	
	
	
	HowtoLabel[]rect2={new HowtoLabel(270,50,75,18,0,0)
			,new HowtoLabel(400 ,50,75,93,0,0),
			new HowtoLabel(230 ,50,75,165,0,0),
			
			new HowtoLabel(420,100,75,244,0,0),
			new HowtoLabel(220 ,100,75,316,0,0),
			new HowtoLabel(450 ,100,75,395,0,0),
			new HowtoLabel(350 ,100,75,470,0,0),
			
			
			new HowtoLabel(100 ,50,75,545,0,0),
			new HowtoLabel(350 ,100,75,615,0,0),
			new HowtoLabel(300 ,50,75,690,0,0),
			new HowtoLabel(220 ,100,75,768,0,0),
			new HowtoLabel(450 ,100,75,845,0,0)};
	
	int[] text2={ R.string.Project_Manager/*project manager*/,R.string.CurrentFrame_TotalFrame /*CurrentFrame_TotalFrame*/,
			 R.string.PrevivousFrame/*PrevFrame*/ ,R.string.PrevivousNextFrame/*Prev and Next Frame*/,
			 R.string.NextFrame/*NextFrame*/  ,
			 R.string.Play_Speed/*Play_Speed*/  ,
			 R.string.First_Frame/*First_Frame*/  ,
			 R.string.Play/*Play*/  ,
			 R.string.Last_Frame/*Last_frame*/  ,
			 R.string.Loop_PlayOnce/*Loop_PlayOnce*/  ,
			 R.string.Onion_skin/*Onion_skin*/  ,
			 R.string.show_hiddenBackground/*show_hiddenBackground*/
			 };
	
	
	HowtoLabel[]rect3={new HowtoLabel(250,50,140,220,0,0)
			,new HowtoLabel(320 ,50,140,297,0,0),
			new HowtoLabel(420 ,50,140,370,0,0),
			
			new HowtoLabel(390,50,140,687,0,0),
			new HowtoLabel(420 ,50,140,760,0,0),
			new HowtoLabel(390 ,50,140,836,0,0)};

	int[] text3={ R.string.PrevivousFrame,
			 R.string.Frame_Manager,
			 R.string.Add_Next_Frame,
			 R.string.move_Frame,
			 R.string.switch_Forground,
			 R.string.switch_Midground,
			 };
	
	HowtoLabel[]rect4={new HowtoLabel(300,50,220,320,0,0)
			,new HowtoLabel(500 ,50,220,735,0,0),
			new HowtoLabel(650 ,50,220,785,0,0)
			};
	
	int[] text4={ R.string.mode_switch,
			 R.string.Thumbnail,
			 R.string.Project_Information,
			
			 };
	
	/**
	 * Indexed by page, so rects[i] and texts[i] describe page i; initViewPage reads texts[i][j]
	 * for every j of rects[i], so each text array must be at least as long as its rect array.
	 */
	HowtoLabel[][] rects={rect1,rect2,rect3,rect4};
	int [][] texts={text1,text2,text3,text4};
	RelativeLayout layout=null;
	Bitmap[] showImage=new Bitmap[4];
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		 
		setContentView(R.layout.howto_manager_layout);
		howToManager=(RelativeLayout)findViewById(R.id.howto_manager);
		contentLayout=(RelativeLayout)howToManager.findViewById(R.id.content_layout);
		showCurrentHowto=(TextView)howToManager.findViewById(R.id.current_help);
		
		previousHowto=(ImageView)howToManager.findViewById(R.id.last_howto);
		previousHowto.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 // Clamps at the first page: from Current 2 it becomes 1 and selects pager item 0,
				 // and from 1 it stays 1.
				 Current=Current>1?Current-1:1;
				viewPager.setCurrentItem(Current-1);
			
			}
		});
		
		nextHowto=(ImageView)howToManager.findViewById(R.id.next_howto);
		nextHowto.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clamps at Totals: with Current 3 and Totals 3 it stays 3, so the pager is asked
				// for item 2, the last page.
				Current=Current<Totals?Current+1:Totals;
				viewPager.setCurrentItem(Current-1);
			
			}
		});
		// Both calls rely on the views bound above; initViewPage also sets the viewPager field
		// that the arrow listeners use, so arrow taps depend on it having run.
		matchHowToLayout();
		initViewPage();
		
	
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	@Override
    protected void onDestroy() {
         super.onDestroy();
       previousHowto=null;
       nextHowto=null;
       viewPager=null;
       // Recycles each bitmap slot that is non-null and not yet recycled, then clears that slot.
       for (int i = 0; i < showImage.length; i++) {
			if(showImage[i]!=null&&!showImage[i].isRecycled()){
				showImage[i].recycle();
				showImage[i]=null;
			}
		}
       
       layout=null;
       // The pager adapter holds this same list object, so clearing it also empties the adapter's
       // pages.
       listViews.clear();
       listViews=null;
       showCurrentHowto=null;
       showCurrentHowto=null;
       contentLayout=null;
       howToManager=null;
       System.gc();
    }
	private void matchHowToLayout(){
		RelativeLayout.LayoutParams contentParams=(RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(contentParams, 1280, 959, 324, 82 ,0, 0);

		showCurrentHowto.setTextColor(Color.WHITE);
		showCurrentHowto.setTypeface(Typeface.DEFAULT_BOLD);
		// Scales the base size of 30 by ScreenSize.scale and divides by density, e.g. scale 0.5
		// and density 2 give a text size of 7.5.
		showCurrentHowto.setTextSize(30*ScreenSize.shareScreenSize().scale/ScreenSize.shareScreenSize().density);
		
		RelativeLayout.LayoutParams howtoParam=(RelativeLayout.LayoutParams) showCurrentHowto.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMarginWithRules(howtoParam, 100, 60, 940 , 0, 0, 0,RelativeLayout.ALIGN_PARENT_BOTTOM,-100);
		
		
        
		RelativeLayout.LayoutParams preParam=(RelativeLayout.LayoutParams) previousHowto.getLayoutParams();
		ScreenSize.shareScreenSize().matchSize(preParam, 60, 60);
		
		
		RelativeLayout.LayoutParams nextParam=(RelativeLayout.LayoutParams) nextHowto.getLayoutParams();
		ScreenSize.shareScreenSize().matchSize( nextParam, 60, 60);
		
		contentsAccordingIndex();
	}
	
	
	public void initViewPage() {

        
       int[] helps={R.drawable.help01,R.drawable.help02,R.drawable.help03,R.drawable.help04};

       listViews = new ArrayList<View>();


       // One MATCH_PARENT params object is shared by every page layout.
       RelativeLayout.LayoutParams paramas=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
            // Builds pages 0 to 2; each new RelativeLayout replaces the layout field, which ends
            // up holding the last page built.
            for (int i=0;i<3;i++) {
				
			
            layout=new RelativeLayout(this);
            
        	
            	layout.setLayoutParams(paramas);
            	
            	// The background image for page i is helps[i], so page order follows the drawable
            	// order in helps.
            	layout.setBackgroundResource(helps[i]);
            	
            HowtoLabel[] tempRect=rects[i];
            int[] tempText=texts[i];
            for (int j = 0; j < tempRect.length; j++) {
            TextView textView=new TextView(this);
            textView.setText(tempText[j]);
            textView.setTextColor(Color.WHITE);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            textView.setTextSize(30*ScreenSize.shareScreenSize().scale/ScreenSize.shareScreenSize().density);
            
            RelativeLayout.LayoutParams textpParams=new RelativeLayout.LayoutParams(100,100);
            // ScreenSize fills these params from box j, so label j and text j must describe the
            // same element on the page.
            ScreenSize.shareScreenSize().matchSizeWithLabel(textpParams, tempRect[j]);
            layout.addView(textView, textpParams);
			}
            
            
            // List order is page order; the adapter maps pager position straight to this index.
            listViews.add(layout);
		}

      


        viewPager = (ViewPager) findViewById(R.id.v_Pager);
        viewPager.setAdapter(new MyPagerAdapter(listViews));
        viewPager.setCurrentItem(0);
        
        // Zero-pads by string concatenation, e.g. Current 1 and Totals 3 give "01/03".
        showCurrentHowto.setText("0"+Current+"/0"+Totals);
        viewPager.setOnPageChangeListener(new OnPageChangeListener() {			
			@Override
			public void onPageSelected(int position) {
				 // Swipes land here and so do arrow taps that move the pager; the 0-based position
				 // becomes the 1-based Current, e.g. position 2 gives 3 and "03/03".
				 Current=position+1;
				showCurrentHowto.setText("0"+Current+"/0"+Totals);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				Log.d("jdoe","onPageScrollStateChanged"+state);
			}
		});

   }
	
	/**
	 * Serves a fixed list of prebuilt views; positions index straight into that list and each view
	 * itself is the page key.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		private List<View> mListView;

		private MyPagerAdapter(List<View> list) {
			mListView = list;
		}

		@Override
		public void finishUpdate(View container) {
			Log.d("jdeo","finishUpdate");
		}

		/**
		 * Detaches the view at this position from the pager; it stays in the list, so
		 * instantiateItem can add it back later.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewGroup) container).removeView(mListView.get(position));

		}

		/**
		 * Inserts the stored view at child index 0 of the container and returns that same view as
		 * the key that isViewFromObject compares.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewGroup) container)
					.addView(mListView.get(position), 0);
			return mListView.get(position);
		}

		@Override
		public int getCount() {
			return mListView.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// An identity check is enough because instantiateItem returns the page view itself.
			return view == object;
		}

		@Override
		public void startUpdate(View container) {
			Log.d("jdeo","startUpdate");
			
		}

	}
	
}
