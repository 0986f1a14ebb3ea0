/*
 * Seven-page swipeable quick start guide with a row of dots and a title that tracks the current
 * page. The adapter inflates one layout per position. The page listener sets the title, marks the
 * matching dot and records pageIndex. The back key uses pageIndex to step back one page at a time,
 * and only from the first page does it leave for MainActivity. The help button opens HelpActivity
 * with this screen as its return target.
 */
package com.selvolin.guardzilla2;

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

public class QuickstartGuide extends BaseActivity {

  private View btnBack;
  private View btnNext;
  private View btnHelp;
  private ViewPager showMeNewPager;
  /**
   * Taken from adapter.getCount(), so there is exactly one dot per page.
   */
  private int dotsCount;
  /**
   * Mirrors the selected page. It is updated by the page listener and by onBackPressed.
   */
  private int pageIndex;
  private LinearLayout dotsLayout;
  private TextView[] dots;
  private TextView lblTitle;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupTemplateLayout(R.layout.v2_quickstart, "Quickstart Guide", false, "help");

    btnHelp = findViewById(R.id.btnHelp);
    btnNext = findViewById(R.id.btnNext);
    btnBack = findViewById(R.id.btnBack);
    btnHelp = findViewById(R.id.btnHelp);
    btnHelp.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick (View view){
        Intent i = new Intent(getApplicationContext(), HelpActivity.class);
        // This screen's package and class are sent so HelpActivity's close comes back here.
        i.putExtra("package", packageName);
        i.putExtra("class", className);
        startActivity(i);
        finish();
      }
    });

    lblTitle = (TextView)findViewById(R.id.lblTitle);

    //Quickstart page adapter
    showMeNewPager = (ViewPager) findViewById(R.id.showMeNewPager);
    QuickStartPagerAdapter adapter = new QuickStartPagerAdapter();
    showMeNewPager.setAdapter(adapter);
    // The page listener is attached only further down, so this initial selection fires no
    // callback. That is why the first dot is colored by hand below.
    showMeNewPager.setCurrentItem(0);
    pageIndex = 0;
    dotsLayout = (LinearLayout) findViewById(R.id.viewPagerCountDots);
    dotsCount = adapter.getCount();
    dots = new TextView[dotsCount];
    for (int i = 0; i < dotsCount; i++) {
      dots[i] = new TextView(this);
      // Each dot is a TextView showing one HTML-entity character, sized and colored as text.
      dots[i].setText(Html.fromHtml("&#8226;"));
      dots[i].setTextSize(30);
      dots[i].setTextColor(getResources().getColor(android.R.color.darker_gray));
      dotsLayout.addView(dots[i]);
    }
    //Set first dot as selected
    dots[0].setTextColor(getResources().getColor(R.color.gz_green));
    //Quickstart page change listener
    showMeNewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }
      public void onPageSelected(int position) {
        // Positions 0 to 6 match the adapter's pages. Any other position leaves the title
        // unchanged.
        switch (position) {
          case 0:
            lblTitle.setText(getText(R.string.quick_start));
            break;
          case 1:
            lblTitle.setText(getText(R.string.quick_start_arming));
            break;
          case 2:
            lblTitle.setText(getText(R.string.quick_start_viewing));
            break;
          case 3:
            lblTitle.setText(getText(R.string.quick_start_activity));
            break;
          case 4:
            lblTitle.setText(getText(R.string.quick_start_notifications));
            break;
          case 5:
            lblTitle.setText(getText(R.string.quick_start_panic));
            break;
          case 6:
            lblTitle.setText(getText(R.string.quick_start_add_camera));
            break;
        }
        // Every dot is reset to gray before the selected one turns green, so exactly one dot is
        // highlighted.
        for (int i = 0; i < dotsCount; i++) {
          dots[i].setTextColor(getResources().getColor(android.R.color.darker_gray));
        }
        pageIndex = position;
        // position is always below dotsCount because both come from the same adapter count.
        dots[position].setTextColor(getResources().getColor(R.color.gz_green));
      }
      public void onPageScrollStateChanged(int state) {
      }});

    // If the layout lacks these views, a detached ImageView takes each one's place so the calls
    // below have a non-null target. These views are never shown.
    if (btnNext == null)
      btnNext = new ImageView(this);
    if (btnBack == null)
      btnBack = new ImageView(this);

    btnNext.setVisibility(View.INVISIBLE);
    btnBack.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick (View v){
          Intent i = new Intent(getApplicationContext(), MainActivity.class);
          startActivity(i);
          finish();
        }
    });

  }

  @Override
  public void onBackPressed() {
    // For example, on page 3 the back key scrolls with animation to page 2. On page 0 it clicks
    // Back and goes to MainActivity.
    if (pageIndex > 0) {
      pageIndex--;
      showMeNewPager.setCurrentItem(pageIndex, true);
    } else {
      btnBack.performClick();
    }
  }

  //ViewPager Pager Adapter
  public class QuickStartPagerAdapter extends PagerAdapter {
    /**
     * Fixed at 7. The switch cases here and in the page listener must cover the same positions.
     */
    public int getCount() { return 7; }
    /**
     * Inflates the layout for this position and adds it to the pager. The view itself is returned
     * as the page key, which isViewFromObject compares by identity.
     */
    public Object instantiateItem(View collection, int position) {
      LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      int resId = 0;
      switch (position) {
        case 0:
          resId = R.layout.v2_quickstart_1;
          break;
        case 1:
          resId = R.layout.v2_quickstart_2;
          break;
        case 2:
          resId = R.layout.v2_quickstart_3;
          break;
        case 3:
          resId = R.layout.v2_quickstart_4;
          break;
        case 4:
          resId = R.layout.v2_quickstart_5;
          break;
        case 5:
          resId = R.layout.v2_quickstart_6;
          break;
        case 6:
          resId = R.layout.v2_quickstart_7;
          break;
      }
      View view = inflater.inflate(resId, null);
      ((ViewPager) collection).addView(view, 0);
      return view;
    }
    @Override
    public void destroyItem(View arg0, int arg1, Object arg2) {
      ((ViewPager) arg0).removeView((View) arg2);
    }
    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
      return arg0 == arg1;
    }
  }
}
