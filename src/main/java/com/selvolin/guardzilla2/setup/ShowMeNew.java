/*
 * Guides the user through five pages that end with joining the camera's WiFi and returning to the
 * app, on the first-setup path. The inner adapter inflates one layout per ViewPager position. The
 * page-change listener keeps the title label, the row of dot TextViews and pageIndex in step with
 * the visible page. The back key walks pageIndex down one page at a time and, from page 0,
 * performs the Back button's click, which reopens Step3aActivity.
 */
package com.selvolin.guardzilla2.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;

public class ShowMeNew extends BaseActivity {
	
	private ViewPager showMeNewPager;
	/**
	 * Bullet indicators, one per page; position i of the pager lights dots[i], so the array is
	 * sized from the adapter count.
	 */
	private TextView[] dots;
	private LinearLayout dotsLayout;
	private int dotsCount;
	private View btnBack;
	private View btnNext;
	private View btnHelp;
	private TextView lblTitle;
	/**
	 * Current page as last set in onCreate or onPageSelected; read by onBackPressed to decide
	 * between paging back and leaving.
	 */
	private int pageIndex;
	
	/**
	 * Builds each page on demand by inflating the layout for its position into the pager, and
	 * removes it when the pager drops it.
	 */
	public class ShowMeNewPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Page count used both by the pager and to size the dot row; the layout switch and
            // title switch cover positions 0 to 4.
            return 5;
        }

        @Override
        public Object instantiateItem(View collection, int position) {
        	
        	LayoutInflater inflater = (LayoutInflater) collection.getContext()
        	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	
        	int resID = 0;
        	
        	switch (position) {
	            case 0:
	            	resID = R.layout.v2_showme_home;
	                break;
	            case 1:
	            	resID = R.layout.v2_showme_settings;
	                break;
	            case 2:
	            	resID = R.layout.v2_showme_wifi;
	                break;
	            case 3:
	            	// Page 3 differs from the add-phone walkthrough by showing the camera's WiFi
	            	// instead of the home network.
	            	resID = R.layout.v2_showme_wifi_guardzilla;
	                break;
	            case 4:
	            	resID = R.layout.v2_showme_connected;
	                break;
        	}

        	// Returning the same view that was added lets isViewFromObject match pages by
        	// reference.
        	View view = inflater.inflate(resID, null);
            ((ViewPager) collection).addView(view, 0);

            return view;
        }
        
        @Override
        public void destroyItem(View pager, int position, Object view) {
            ((ViewPager) pager).removeView((View) view);
        }

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Sets the page 0 title up front, because the listener is not called for the page shown
		// first.
		setupTemplateLayout(R.layout.v2_showme_new, "Press Home", false, "help");
		
		btnNext = findViewById(R.id.btnNext);
		btnBack = findViewById(R.id.btnBack);
		lblTitle = (TextView)findViewById(R.id.lblTitle);
		
		btnHelp = findViewById(R.id.btnHelp);
		// Help opens the shared help screen with this activity's package and class names and
		// finishes the walkthrough.
		btnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), HelpActivity.class);
				i.putExtra("package", packageName);
				i.putExtra("class", className);
				startActivity(i);
				finish();
			}
		});
		
		showMeNewPager = (ViewPager) findViewById(R.id.showMeNewPager);
		ShowMeNewPagerAdapter adapter = new ShowMeNewPagerAdapter();

        showMeNewPager.setAdapter(adapter);
        // Starting item and pageIndex are set together so the back key and the visible page agree
        // from the start.
        showMeNewPager.setCurrentItem(0);
        pageIndex = 0;
        
        dotsLayout = (LinearLayout)findViewById(R.id.viewPagerCountDots);
        dotsCount = adapter.getCount();
        dots = new TextView[dotsCount];

        for(int i = 0; i < dotsCount; i++){
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(30);
            dots[i].setTextColor(getResources().getColor(android.R.color.darker_gray));
            dotsLayout.addView(dots[i]);
        }

        // The first dot is highlighted directly since selecting item 0 at setup raises no
        // onPageSelected.
        dots[0].setTextColor(getResources().getColor(R.color.gz_green));
        
        showMeNewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int pos) {
				switch (pos) {
		            case 0:
		            	lblTitle.setText(getText(R.string.press_home));
		                break;
		            case 1:
		            	lblTitle.setText(getText(R.string.select_settings));
		                break;
		            case 2:
		            	lblTitle.setText(getText(R.string.select_wifi));
		                break;
		            case 3:
		            	lblTitle.setText(getText(R.string.select_guardzilla_wifi));
		                break;
		            case 4:
		            	lblTitle.setText(getText(R.string.return_to_app));
		                break;
				}
				
				// Resetting every dot before highlighting one keeps a single dot lit; swiping from
				// page 1 to 2 greys dot 1 and lights dot 2.
				for(int i = 0; i < dotsCount; i++){
		            dots[i].setTextColor(getResources().getColor(android.R.color.darker_gray));
		        }
				
				pageIndex = pos;
				
				dots[pos].setTextColor(getResources().getColor(R.color.gz_green));
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
        
        if (btnNext == null) {
			btnNext = new ImageView(this);
        }
        if (btnBack == null) {
			btnBack = new ImageView(this);
        }
        
        btnNext.setVisibility(View.INVISIBLE);
        
        btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back returns to Step3aActivity and finishes the walkthrough.
				Intent i = new Intent(getApplicationContext(), Step3aActivity.class);	
				startActivity(i);
				finish();
			}
		});
	} 
	
	@Override
	public void onBackPressed()
	{
		// Pages back by one while above page 0; e.g. from page 4 the pager moves to 3. From page 0
		// it fires the Back button's handler.
		if(pageIndex > 0) {
			pageIndex--;
			showMeNewPager.setCurrentItem(pageIndex, true);
		} else {
			btnBack.performClick();
		}
	}
}
