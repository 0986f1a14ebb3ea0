/*
 * Shows a list of help tiles fetched over REST and lets the user open a tile's file or video, or
 * return to the screen that opened it. The caller's package and class arrive as "package" and
 * "class" extras. They are kept so the Back button, the back key and the video screen can all lead
 * back to that caller. The fetch runs on a background thread behind a blocking progress dialog.
 * The parsed tiles are then handed to the UI thread, which fills the list shared with the adapter.
 */
package com.selvolin.guardzilla2;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvolin.guardzilla2.utilities.HelpTileAdapter;
import com.selvolin.guardzilla2.utilities.HelpTileItem;
import com.selvolin.guardzilla2.utilities.RestHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpActivity extends BaseActivity implements View.OnClickListener {

  /**
   * Kept so the anonymous Runnables below can reach the activity, because inside them `this` is
   * the Runnable.
   */
  private HelpActivity activity = this;

  private List<HelpTileItem> tiles;
  private ListView lvTiles;
  private HelpTileAdapter adapter;
  private View btnBack;
  private View btnNext;
  /**
   * Together with parentPackageName, this names the component that close() restarts, and showVideo
   * forwards both unchanged.
   */
  private String parentClassName;
  private String parentPackageName;
  private TextView btnHelp;
  private TextView btnSupport;
  ProgressDialog loading;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    parentClassName = getIntent().getStringExtra("class");
    parentPackageName = getIntent().getStringExtra("package");

    int resId;
    resId = R.layout.v2_help_tiles;
    setupTemplateLayout(resId, getText(R.string.tips_and_help).toString(), false, "help");

    btnNext = findViewById(R.id.btnNext);
    btnBack = findViewById(R.id.btnBack);
    btnHelp = (TextView) findViewById(R.id.btnHelp);
    btnNext.setVisibility(View.INVISIBLE);
    btnHelp.setText(getText(R.string.guardzilla_support));
    btnHelp.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Opens the support page through ACTION_VIEW, so the system picks the app that handles the
        // link.
        String url = "https://www.vendor.example/support";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
      }
    });

    lvTiles = (ListView)findViewById(R.id.lvTiles);
    // The adapter shares this same list, so the UI thread swaps the fetched tiles into it and then
    // only needs a notify.
    tiles = new ArrayList<>();
    adapter = new HelpTileAdapter(this, tiles, application);
    lvTiles.setAdapter(adapter);

    btnBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        close();
      }
    });

    // The dialog cannot be cancelled, so the screen stays blocked until the UI-thread callback
    // dismisses it. The callback runs even when the fetch or parse fails.
    loading = new ProgressDialog(activity);
    loading.setTitle("Loading...");
    loading.setMessage("Please wait.");
    loading.setCancelable(false);
    loading.setIndeterminate(true);
    loading.show();
    new Thread(new Runnable() {
      public void run() {
        // The network call runs off the main thread, and its result may be null.
        JSONObject result = RestHandler.getTilesJSON();
        final List<HelpTileItem> fetched = new ArrayList<>();
        // If the result is null or lacks either key, fetched stays empty and the list is emptied.
        if (result != null && result.has("baseurl") && result.has("itemlist")) {
          try {
            String baseurl = result.getString("baseurl");
            JSONArray itemlist = result.getJSONArray("itemlist");
            for (int i = 0; i < itemlist.length(); i++) {
              HelpTileItem tile = new HelpTileItem();
              JSONObject item = itemlist.getJSONObject(i);
              // The paths are joined to baseurl with nothing added between them. For example,
              // baseurl "B/" with image "a.png" gives "B/a.png", while baseurl "B" gives "Ba.png".
              tile.PreviewURL = String.format("%s%s", baseurl, item.getString("image"));
              tile.VideoURL = String.format("%s%s", baseurl, item.getString("video"));
              tile.FileURL = String.format("%s%s", baseurl, item.getString("file"));
              tile.Description = item.getString("desc");
              fetched.add(tile);
            }
          } catch (JSONException e) {
            // A bad or missing key in any item stops the loop, but tiles parsed before it stay in
            // fetched and are still shown.
            e.printStackTrace();
          }
        }
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The field is nulled after dismissing so a later pass does not dismiss again. A
            // failing dismiss is logged and does not stop the list update.
            if (loading != null) {
              try {
                loading.dismiss();
              } catch (Exception e) {
                Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
              }
              loading = null;
            }
            // The list is cleared first so it holds only this fetch's results.
            tiles.clear();
            tiles.addAll(fetched);
            adapter.notifyDataSetChanged();
          }
        });
      }
    }).start();
  }

  public void showFile (String fileURI) {
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setData(Uri.parse(fileURI));
    startActivity(i);
  }

  /**
   * The caller's class and package are passed on so the video screen can restart this one with the
   * same return target. This screen finishes, so coming back runs onCreate and the fetch again.
   */
  public void showVideo (String videoURI) {
    Intent i = new Intent(getApplicationContext(), HelpVideoActivity.class);
    i.putExtra("class", parentClassName);
    i.putExtra("package", parentPackageName);
    i.putExtra("video", videoURI);
    startActivity(i);
    finish();
  }

  /**
   * Starts the caller by explicit component and finishes this screen. The Back button and the back
   * key both end here.
   */
  private void close () {
    Intent intent = new Intent();
    intent.setComponent(new ComponentName(parentPackageName, parentClassName));
    startActivity(intent);
    finish();
  }

  @Override
  public void onBackPressed() {
    close();
  }

  @Override
  public void onClick(View v) {
    // Only a non-empty String tag is opened as a URI. A null or empty tag does nothing.
    String tag = (String)v.getTag();
    if (tag != null && tag.length() > 0) {
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse(tag));
      startActivity(i);
    }
  }
}
