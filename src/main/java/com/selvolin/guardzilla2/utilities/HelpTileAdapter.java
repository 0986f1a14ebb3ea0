/*
 * Feeds the help screen's tiles from a list of HelpTileItem, each showing a description, a preview
 * image and a play button. The play button passes the item's FileURL to the activity's showFile.
 * Each getView call starts a thread that downloads the preview, then posts it to the UI thread.
 * The image view's tag holds the item, so a late download is dropped if the row has since been
 * recycled.
 */
package com.selvolin.guardzilla2.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;

import java.net.URL;
import java.util.List;

public class HelpTileAdapter extends BaseAdapter {

	HelpActivity context;
	private LayoutInflater mInflater;
	private List<HelpTileItem> tileList;
	private Guardzilla application;
	String response;
	/**
	 * Starts at -1, meaning no tile is selected, and changes only through setSelectedItem.
	 */
	public int selectedItem = -1;
	
	public HelpTileAdapter(HelpActivity context, List<HelpTileItem> tList, Guardzilla app) {
		this.context = context;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tileList = tList;
        application = app;
    }
	
	public void setSelectedItem(int position)
	{
		selectedItem = position;
	}
	
	/**
	 * Returns the item's own Id, not its position.
	 */
	@Override
    public long getItemId(int position)
    {
		HelpTileItem item = tileList.get(position);
        return item.Id;
    }
	
	public HelpTileItem getItem(int position)
    {
        return tileList.get(position);
    }
	
 	@Override
    public int getCount()
    {
        return tileList.size();
    }
	
	 @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
		 final HelpTileItem tileItem = tileList.get(position);
		 LinearLayout tileView;
		 int resourceId = R.layout.help_tile_item_layout;
		 if (convertView == null) {
		      tileView = new LinearLayout(context);
		      mInflater.inflate(resourceId, tileView, true); 
		    }
		 else
		 {
	         tileView = (LinearLayout) convertView;
	         // A recycled container with no children gets the layout inflated into it again before
	         // its views are looked up.
	         if (tileView.getChildCount() == 0)
	        	 mInflater.inflate(resourceId, tileView, true); 
		 }
		 
		 final ImageView imgPreview = (ImageView) tileView.findViewById(R.id.imgPreview);
		 // Clears the last bitmap of a recycled row and tags the view with this item, for the
		 // identity check once the download ends.
		 imgPreview.setImageResource(R.color.transparent_white);
		 imgPreview.setTag(tileItem);
		 TextView txtDescription = (TextView) tileView.findViewById(R.id.txtDescription);
		 txtDescription.setText(tileItem.Description);

		 ImageButton btnPlay = (ImageButton) tileView.findViewById(R.id.btnPlay);
		 // The click handler reads the URL from the tag of the clicked view.
		 btnPlay.setTag(tileItem.FileURL);
		 btnPlay.setOnClickListener(null);
		 btnPlay.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
                 context.showFile((String) v.getTag());
			 }
		 });

		 // do image load async
		 new Thread(new Runnable() {
			 public void run() {
					 try {
						 URL imageUrl = new URL(tileItem.PreviewURL);
						 final Bitmap preview = BitmapFactory.decodeStream(imageUrl.openConnection().getInputStream());
						 context.runOnUiThread(new Runnable() {
                             public void run() {
								 // Compares by identity, so a row rebound to another item in the
								 // meantime keeps its own image.
								 if (imgPreview.getTag() == tileItem)
									 imgPreview.setImageBitmap(preview);
                             }
						 });
					 } catch (Exception e) {
						 // On a failed download the error is only printed and the tile keeps the
						 // placeholder.
						 e.printStackTrace();
					 }
			 }
		 }).start();

		 return tileView;
	 }
}
