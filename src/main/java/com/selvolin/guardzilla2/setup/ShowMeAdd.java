/*
 * Walks the user through five pages that lead from pressing home, through settings and WiFi, to
 * picking the home WiFi and returning to the app. A ViewPager fed by the inner adapter shows one
 * layout per page. A row of dot TextViews and the title label follow the selected page through the
 * page-change listener. pageIndex mirrors the current page so the back key can step back one page
 * at a time; only on the first page does it take the Back button's route to Step3bActivity.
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

public class ShowMeAdd extends BaseActivity {
	
	private ViewPager showMeNewPager;
	/**
	 * One bullet TextView per page, built in onCreate; index i matches pager position i, so the
	 * array length must equal the adapter count.
	 */
	private TextView[] dots;
	private LinearLayout dotsLayout;
	private int dotsCount;
	private View btnBack;
	private View btnNext;
	private View btnHelp;
	private TextView lblTitle;
	/**
	 * Position last reported by onPageSelected, starting at 0; onBackPressed decrements it to move
	 * the pager back.
	 */
	private int pageIndex;
	
	/**
	 * Supplies the pager with its pages, inflating a fresh layout for a position when the pager
	 * asks for it and removing it when the pager discards it.
	 */
	public class ShowMeNewPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Fixed page count that also sizes the dot row in onCreate; the switch below and
            // onPageSelected handle positions 0 to 4.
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
	            	resID = R.layout.v2_showme_wifi_home;
	                break;
	            case 4:
	            	resID = R.layout.v2_showme_connected;
	                break;
        	}

        	// The inflated view is added to the pager and returned as the page key, which is what
        	// lets isViewFromObject compare by identity.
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
			// Identity comparison holds because instantiateItem returns the same view it added.
			return view == object;
		}
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The initial title covers page 0, since onPageSelected only fires when the page changes.
		setupTemplateLayout(R.layout.v2_showme_new, "Press Home", false, "help");
		
		btnNext = findViewById(R.id.btnNext);
		btnBack = findViewById(R.id.btnBack);
		lblTitle = (TextView)findViewById(R.id.lblTitle);
		
		btnHelp = findViewById(R.id.btnHelp);
		// Opens the shared help screen, passing this activity's package and class names from
		// BaseActivity so it can tell who called, and finishes this screen.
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
        // pageIndex is reset together with the pager so the back key starts counting from the
        // first page.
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

        // Page 0 is highlighted by hand because no page-change event is delivered for the initial
        // item.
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
		            	lblTitle.setText(getText(R.string.select_home_wifi));
		                break;
		            case 4:
		            	lblTitle.setText(getText(R.string.return_to_app));
		                break;
				}
				
				// All dots are greyed first and then only the selected one gets the highlight
				// colour, so exactly one dot stands out; moving from page 2 to 3 greys dot 2 and
				// highlights dot 3.
				for(int i = 0; i < dotsCount; i++){
		            dots[i].setTextColor(getResources().getColor(android.R.color.darker_gray));
		        }
				
				dots[pos].setTextColor(getResources().getColor(R.color.gz_green));
				
				pageIndex = pos;
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
        
        // Fallback detached views for any button missing from the inflated template, so the
        // visibility and listener calls below do not operate on null.
        if (btnHelp == null) {
			btnHelp = new TextView(this);
        }
        if (btnNext == null) {
			btnNext = new ImageView(this);
        }
        if (btnBack == null) {
			btnBack = new ImageView(this);
        }
        
        btnNext.setVisibility(View.INVISIBLE);
        
        btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back leaves the walkthrough for Step3bActivity and finishes this screen.
				Intent i = new Intent(getApplicationContext(), Step3bActivity.class);	
				startActivity(i);
				finish();
			}
		});
	} 
	
	@Override
	public void onBackPressed()
	{
		// Example: on page 3 the back key animates the pager to page 2; on page 0 it acts like the
		// Back button.
		if(pageIndex > 0) {
			pageIndex--;
			showMeNewPager.setCurrentItem(pageIndex, true);
		} else {
			btnBack.performClick();
		}
	}
}
