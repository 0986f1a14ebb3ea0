/*
 * Shows setup tips as a swipeable pager of animated GIF slides, with a row of bullet dots marking
 * the current slide. TipsAdapter builds each slide from a layout and a raw GIF resource. The
 * page-change listener recolors the dots and records pageIndex, and onBackPressed reads pageIndex
 * to step back one slide before leaving for Step3Activity. The help button opens HelpActivity and
 * the next button is hidden.
 */
package com.selvolin.guardzilla2.addcamera.walkthrough;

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

import com.felipecsl.gifimageview.library.GifImageView;
import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class ResetActivity extends BaseActivity {

    private View btnNext;
    private View btnBack;
    private View btnHelp;

    private TextView lblTitle;
    private ViewPager showMeNewPager;
    private LinearLayout dotsLayout;

    private int dotsCount;
    private TextView[] dots;
    /**
     * Index of the slide on screen, kept current by onPageSelected and decremented by
     * onBackPressed.
     */
    private int pageIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_walkthrough_reset, "Setup Tips", false, "help");

        // Supply buttons for navigation bar
        btnHelp = findViewById(R.id.btnHelp);
        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                // packageName and className are not declared here, so they come from BaseActivity
                // and are passed on as extras.
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                ResetActivity.this.finish();
            }
        });

        // initialize components of UI
        lblTitle = (TextView) findViewById(R.id.lblTitle);
        showMeNewPager = (ViewPager) findViewById(R.id.showMeNewPager);
        TipsAdapter adapter = new TipsAdapter();
        showMeNewPager.setAdapter(adapter);

        // open on the cloud slide if the "cloud" extra is set
        if(getIntent().hasExtra("cloud")){
            pageIndex = 4;
            showMeNewPager.setCurrentItem(pageIndex, true);
        }
        else {
            showMeNewPager.setCurrentItem(0);
            pageIndex = 0;
        }
        // initialize bullet dots to show page count
        dotsLayout = (LinearLayout) findViewById(R.id.viewPagerCountDots);
        // One dot per slide, so the count comes from the adapter; with getCount returning 2 this
        // builds two dots.
        dotsCount = adapter.getCount();
        dots = new TextView[dotsCount];
        for (int i=0; i<dotsCount; i++) {
           dots[i] = new TextView(this);
           // The entity is rendered through Html.fromHtml as a single bullet character.
           dots[i].setText(Html.fromHtml("&#8226;"));
           dots[i].setTextSize(30);
           dots[i].setTextColor(getResources().getColor(android.R.color.darker_gray));
           dotsLayout.addView(dots[i]);
        }

        // set first dot as green
        dots[0].setTextColor(getResources().getColor(R.color.gz_green));

        showMeNewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // Every dot is reset to gray before the selected one is marked, so exactly one dot
                // is green after each page change.
                for(int j=0; j<dotsCount; j++)
                {
                    dots[j].setTextColor(getResources().getColor(android.R.color.darker_gray));
                }
                // Records the swiped-to page so onBackPressed steps back from where the user
                // actually is.
                pageIndex = i;
                dots[i].setTextColor(getResources().getColor(R.color.gz_green));
            }
            @Override
            public void onPageScrolled(int i, float v, int i1) { }
            @Override
            public void onPageScrollStateChanged(int i) { }
        });

        // Falls back to an ImageView attached to no layout when the layout has no next or back
        // button, so the calls below never run on a null view.
        if (btnNext == null) {
            btnNext = new ImageView(this);
        }
        if (btnBack == null) {
            btnBack = new ImageView(this);
        }
        btnNext.setVisibility(View.INVISIBLE);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), Step3Activity.class);
                startActivity(i);
                ResetActivity.this.finish();
            }
        });
    }



    @Override
    public void onStop() {
        // The adapter's stopAnimation acts only when its gifImageView field is non-null.
        super.onStop();
        ((TipsAdapter)showMeNewPager.getAdapter()).stopAnimation();
    }

    @Override
    public void onBackPressed(){
        // Back walks the pager one slide toward the start, for example from slide 1 to slide 0;
        // only on slide 0 does it leave through the back button to Step3Activity.
        if(pageIndex > 0){
            pageIndex--;
            showMeNewPager.setCurrentItem(pageIndex, true);
        }
        else btnBack.performClick();
    }

    /**
     * Creates each slide on demand: position 0 uses tips layout 1 with the green_blinking GIF, and
     * position 1 uses tips layout 2 with the reset GIF.
     */
    public class TipsAdapter extends PagerAdapter
    {
        private GifImageView gifImageView;

        @Override
        public int getCount()
        {
            // Fixed slide count; it also sizes the dot row built in onCreate.
            return 2;
        }

        public void stopAnimation() {
            if (gifImageView != null) {
                gifImageView.stopAnimation();
            }
        }
        @Override
        public Object instantiateItem(View collection, int position)
        {
            LayoutInflater inflater = (LayoutInflater) collection.getContext()
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
            // Stays 0 for any position other than 0 or 1, which getCount keeps the pager from
            // asking for.
            int resId = 0;
            switch (position)
            {
                case 0:
                    resId = R.layout.v2_walkthrough_tips_1;
                    break;
                case 1:
                    resId = R.layout.v2_walkthrough_tips_2;
                    break;
            }

            // Inflated without a parent; the view is attached to the pager once its GIF is set up.
            View view = inflater.inflate(resId, null);
            GifImageView gifImageView = (GifImageView)view.findViewById(R.id.gifImageView);
            if (gifImageView != null) {
                gifImageView.stopAnimation();
            }
                if(position == 0) {
                    byte[] image = new byte[0];
                    InputStream isInputStream = getApplicationContext().getResources().openRawResource(R.raw.green_blinking);
                    // The buffer is sized from available(), the byte count the stream reports as
                    // readable without blocking, and then filled by one read call.
                    try {
                        // read bytes
                        image = new byte[isInputStream.available()];
                        isInputStream.read(image);
                    } catch (IOException e) {
                        // A read failure only appends the stack trace to the app log, and setBytes
                        // still runs with the array allocated above.
                        Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                    }
                    gifImageView.setBytes(image);
                }
                else {
                    byte[] image = new byte[0];
                    InputStream isInputStream = getApplicationContext().getResources().openRawResource(R.raw.reset);
                    try {
                        // read bytes
                        image = new byte[isInputStream.available()];
                        isInputStream.read(image);
                    } catch (IOException e) {
                        Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                    }
                    gifImageView.setBytes(image);
                }

            // addView at index 0 puts the slide at the front of the pager's children, and because
            // the view itself is returned as the key, isViewFromObject matches it by identity.
            gifImageView.startAnimation();
            ((ViewPager) collection).addView(view, 0);

            return view;
        }

        /**
         * Removes a slide the pager no longer keeps; the key is the view returned by
         * instantiateItem, so it can be cast straight back to a View.
         */
        @Override
        public void destroyItem(View pager, int position, Object view)
        {
            ((ViewPager) pager).removeView((View)view);
        }
        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
    }
}
