/*
 * Product screen for a 360 camera, shown in the unbranded template with the help footer. It
 * records its caller from the "class" and "package" extras, so the Back button and the system back
 * key both restart that caller by component name and then finish this screen. Help opens
 * HelpActivity with this screen's own package and class so help can return here. Buy Now and Learn
 * More open web pages with ACTION_VIEW.
 */
package com.selvolin.guardzilla2;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class GO360SynopsisActivity extends BaseActivity {

    private View btnNext;
    private View btnLearnMore;
    private View btnBack;
    private TextView btnHelp;
    private View btnBuyNow;
    private GO360SynopsisActivity activity = this;

    private String parentClassName, parentPackageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTemplateLayout(R.layout.v2_go360_synopsis_activity, getText(R.string.guardzilla_360).toString(),false,"help");


        Intent intent = getIntent();

        // Null when the caller sent no extras; close() relies on both being set.
        parentClassName = intent.getStringExtra("class");
        parentPackageName = intent.getStringExtra("package");

        btnNext = findViewById(R.id.btnNext);
        btnBack = findViewById(R.id.btnBack);
        btnHelp = (TextView) findViewById(R.id.btnHelp);
        // Next is hidden because the screen has no step that follows it.
        btnNext.setVisibility(View.INVISIBLE);
        btnBuyNow = findViewById(R.id.btnBuyNow);
        btnLearnMore = findViewById(R.id.btnLearnMore);

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("package", packageName);
                i.putExtra("class", className);
                startActivity(i);
                // This screen is finished; HelpActivity gets its package and class to start it
                // again later.
                finish();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        btnBuyNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String url = "https://www.bestbuy.com/site/guardzilla-360-outdoor-hd-network-surveillance-panoramic-camera-white/6204590.p?skuId=6204590";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                // The browser opens on top, and this screen stays in the back stack.
                startActivity(i);
            }
        });

        btnLearnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String url = "https://www.camera-vendor.example/products/outdoor-360-camera/";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
    }

    /**
     * Goes back by starting the recorded caller explicitly and then finishing, so the return does
     * not depend on what lies below this screen in the back stack.
     */
    private void close(){
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(parentPackageName, parentClassName));
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        close();
    }
}
