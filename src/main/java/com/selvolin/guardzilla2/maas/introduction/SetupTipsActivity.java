/*
 * Shows a four-page "How It Works" pager with a row of dot indicators that track the selected
 * page. A "cloud" extra opens the last page, which has a Buy Now button leading to
 * MaaSCloudServicesActivity. The help button opens HelpActivity with this screen's packageName and
 * className fields. The system back key steps back one page at a time; on the first page it
 * triggers the back button, which goes to MaaSCompleteActivity. pageIndex links the pager listener
 * and onBackPressed.
 */
package com.selvolin.guardzilla2.maas.introduction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.maas.MaaSCloudServicesActivity;
import com.selvolin.guardzilla2.maas.MaaSCompleteActivity;

public class SetupTipsActivity extends BaseActivity {

    private ViewPager showMeNewPager;
    private LinearLayout dotsLayout;
    private int dotsCount;
    private TextView[] dots;
    private TextView lblTitle;
    /**
     * The page currently shown; it is updated by onPageSelected and decremented by onBackPressed.
     */
    private int pageIndex;
    private String parent = "";
    private View btnHelp;
    private View btnNext;
    private View btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setupTemplateLayout(R.layout.v2_maas_how_it_works, "How It Works...", false, "help");

        btnHelp = findViewById(R.id.btnHelp);
        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        btnHelp = findViewById(R.id.btnHelp);

        // help button
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                finish();
            }
        });

        lblTitle = (TextView) findViewById(R.id.lblTitle);
        showMeNewPager = (ViewPager) findViewById(R.id.showMeNewPager);

        if (getIntent().hasExtra("source")) {
            parent = getIntent().getStringExtra("source");
        } else {
            parent = "intro";
        }

        MaaSHowItWorksPagerAdapter adapter = new MaaSHowItWorksPagerAdapter();
        showMeNewPager.setAdapter(adapter);
        // A "cloud" extra jumps straight to the last page (index 3), where the Buy Now button is.
        if (getIntent().hasExtra("cloud")) {
            pageIndex = 3;
            showMeNewPager.setCurrentItem(pageIndex, true);
        } else {
            showMeNewPager.setCurrentItem(0);
            pageIndex = 0;
        }

        dotsLayout = (LinearLayout) findViewById(R.id.viewPagerCountDots);
        // One dot is built per adapter page, so the dot count follows getCount().
        dotsCount = adapter.getCount();
        dots = new TextView[dotsCount];


        for (int i = 0; i < dotsCount; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(30);
            dots[i].setTextColor(getResources().getColor(android.R.color.darker_gray));
            dotsLayout.addView(dots[i]);
        }

        // The first dot is marked green as the starting highlight.
        dots[0].setTextColor(getResources().getColor(R.color.gz_green));

        showMeNewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Every page sets the same title.
                lblTitle.setText(getString(R.string.how_it_works));

                for (int i = 0; i < dotsCount; i++) {
                    dots[i].setTextColor(getResources().getColor(android.R.color.darker_gray));
                }
                pageIndex = position;
                // Greys all dots and then marks the selected one, so exactly one dot is green.
                dots[position].setTextColor(getResources().getColor(R.color.gz_green));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // A fallback detached ImageView keeps the calls below from throwing if the layout has no
        // Next or Back view.
        if (btnNext == null) {
            btnNext = new ImageView(this);
        }

        if (btnBack == null) {
            btnBack = new ImageView(this);
        }

        btnNext.setVisibility(View.INVISIBLE);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), MaaSCompleteActivity.class);
                startActivity(i);
                finish();
            }
        });
    }

    /**
     * Inflates a separate layout for each of the four pages and returns the inflated View as the
     * page key.
     */
    public class MaaSHowItWorksPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Uses the older View-based instantiateItem overload and casts the container to
            // ViewPager.
            LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int resId = 0;
            switch (position) {
                case 0:
                    resId = R.layout.v2_maas_how_it_works_1;
                    break;
                case 1:
                    resId = R.layout.v2_maas_how_it_works_2;
                    break;
                case 2:
                    resId = R.layout.v2_maas_how_it_works_3;
                    break;
                case 3:
                    resId = R.layout.v2_maas_how_it_works_4;
                    break;
            }
            View view = inflater.inflate(resId, null);
            // Only the last layout carries a Buy Now button; the null check covers a layout
            // without it.
            if (position == 3) {
                Button btnBuyNow = (Button)view.findViewById(R.id.btnBuyNow);
                if (btnBuyNow != null) {
                    btnBuyNow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getApplicationContext(), MaaSCloudServicesActivity.class);
                            i.putExtra("package", packageName);
                            i.putExtra("class", className);
                            startActivity(i);
                            finish();
                        }
                    });
                }
            }
            ((ViewPager) container).addView(view, 0);
            // Returning the view itself is what lets isViewFromObject match pages with a plain
            // identity check.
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
    public void onBackPressed() {
        // Steps back one page with animation; on page 0 it runs the Back button's click handler
        // instead.
        if (pageIndex > 0) {
            pageIndex--;
            showMeNewPager.setCurrentItem(pageIndex, true);
        } else {
            btnBack.performClick();
        }
    }


}
