/*
 * Shows the signed-in user's cameras and pending share invitations in one list and acts on them
 * through a context menu. onCreate fills the shared devices list from the local database, then a
 * background thread appends server invitations. Local cameras can be connected, edited, deleted or
 * reordered, and invitations can be accepted or declined. Background threads hand every change to
 * devices back through runOnUiThread before the adapter is notified. Each navigation action starts
 * the next activity and finishes this one.
 */
package com.selvolin.guardzilla2.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.MainActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.smartconfig.addcamera.SmartAddChooseActivity;
import com.selvolin.guardzilla2.utilities.DeviceAdapter;
import com.selvolin.guardzilla2.utilities.DeviceListItem;
import com.selvolin.guardzilla2.utilities.DynamicListView;
import com.selvolin.guardzilla2.utilities.RestHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListActivity extends BaseActivity 
	implements android.widget.AdapterView.OnItemClickListener, View.OnTouchListener, View.OnClickListener 
{
	/**
	 * Drag-and-drop list; it is given the same devices list as the adapter and holds a
	 * back-reference to this activity so a reorder can reach updateSortOrder.
	 */
	private DynamicListView lvDeviceList;
	private View btnBackDeviceList, btnDeviceListAddDevice, btnDeviceListShareDevice, btnHelp;
	private View btnNext;
	private DeviceAdapter deviceAdapter;
	/**
	 * Bounds of the pressed view in its parent's coordinates, recorded on ACTION_DOWN and tested
	 * on ACTION_UP.
	 */
	private Rect touchArea;
	/**
	 * Reused by onCreate, updateSortOrder and the delete handler, each of which opens it and
	 * closes it again.
	 */
	private DeviceDataSource datasource;
	/**
	 * Context menu titles; onContextItemSelected matches on these exact strings, so a renamed
	 * entry must be renamed in both places.
	 */
	private ArrayList<String> menuItems, sharedMenuItems, inviteMenuItems;
	/**
	 * Backing list shared by the adapter and the list view: local cameras first, then invitations
	 * appended later by the background loaders.
	 */
	private List<DeviceListItem> devices;
	/**
	 * Lets the anonymous listeners and threads reach this activity for runOnUiThread and dialog
	 * contexts.
	 */
	private DeviceListActivity activity;
	private Device currentDevice;
	/**
	 * Progress dialog shown while an invitation is accepted; it is null whenever no dialog is
	 * open.
	 */
	ProgressDialog loading;
	
	public DeviceListActivity()
	{
		devices = null;
		// Stored here so the inner Runnables and listeners below can call the activity directly.
		activity = this;
	}
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedState) 
    {
    	super.onCreate(savedState);
    	
        setupTemplateLayout(R.layout.v2_device_list_2, "Camera Listing", false, "help");
        
        btnNext = findViewById(R.id.btnNext);
        btnNext.setVisibility(View.INVISIBLE);
        
        btnBackDeviceList = findViewById(R.id.btnBack);
        
        btnDeviceListAddDevice = findViewById(R.id.btnDeviceListAddDevice);
        btnDeviceListAddDevice.setOnClickListener(this);
        
        btnDeviceListShareDevice = findViewById(R.id.btnDeviceListShareDevice);
        btnDeviceListShareDevice.setOnClickListener(this);

		btnHelp = findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {			
		    	Intent i = new Intent(getApplicationContext(), HelpActivity.class);
		    	i.putExtra("package", packageName);
		    	i.putExtra("class", className);
		    	startActivity(i);
		    	finish();
			}
		});

        menuItems = new ArrayList<>();
        menuItems.add("Connect");
        menuItems.add("Edit");
        menuItems.add("Delete");
        menuItems.add("Sort");
        
        sharedMenuItems = new ArrayList<>();
        sharedMenuItems.add("Connect");
        sharedMenuItems.add("Delete");
        sharedMenuItems.add("Sort");
        
        inviteMenuItems = new ArrayList<>();
        inviteMenuItems.add("Accept");
        inviteMenuItems.add("Decline");

        lvDeviceList = (DynamicListView) findViewById(R.id.lvDeviceList);
        
        btnBackDeviceList.setOnClickListener(this);

        datasource = new DeviceDataSource(this);
    	datasource.open();

		// A missing UserID falls back to 0, the same default used by every later lookup in this
		// class.
		List<Device> deviceList = datasource.getAllDevicesForUserID(application.signupPrefs.getInt("UserID", 0));
		
		devices = new ArrayList<>();
		for(Device device : deviceList)
		{
			DeviceListItem item = new DeviceListItem();
			item.UID = device.getUID();
			item.Name = device.getName();
			// The database stores the shared flag as an int, so any non-zero value counts as
			// shared.
			item.Shared = (device.getShared() != 0);
			item.Type = "local";
			item.Email = "";
			item.Guid = "";
			devices.add(item);
		}
		
		// Started before the adapter exists; this is fine because the append is posted to the UI
		// thread and runs only after onCreate has returned.
		getInvitationList();
		
		// The background image follows the connected camera if there is one, otherwise the UID
		// saved under LAST_UID by the Connect action.
		if(application.getCamera() != null)
		{
			currentDevice = datasource.getDeviceByUID(application.getCamera().getUID(), application.signupPrefs.getInt("UserID", 0));
		}
		else
		{
		    currentDevice = datasource.getDeviceByUID(application.getAlarmSettings().getString("LAST_UID", ""), application.signupPrefs.getInt("UserID", 0));
		}
		
		datasource.close();
		
        deviceAdapter = new DeviceAdapter(this, R.layout.device_layout_2, devices);
        deviceAdapter.setParent(this);
        lvDeviceList.setAdapter(deviceAdapter);
        lvDeviceList.setItemList(devices);
        lvDeviceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvDeviceList.setOnItemClickListener(this);
        lvDeviceList.deviceListActivity = this;
        
        // Lets a long press open the menu built in onCreateContextMenu; onItemClick opens the same
        // menu on a plain tap.
        registerForContextMenu(lvDeviceList);

        if(currentDevice != null)
        {
        	setBackgroundImage(currentDevice.getUID());
        }
    }

	/**
	 * Writes each list position back as the device's sort order and sends the device to the
	 * server, all on the calling thread. Items with no local record, such as invitations, are
	 * skipped, but they still use up an index: with two cameras and then an invitation, the
	 * cameras get orders 0 and 1 and index 2 is simply passed over.
	 */
	public void updateSortOrder()
	{
    	datasource = new DeviceDataSource(this);
    	datasource.open();
        
    	for(int i = 0; i < devices.size(); i++)
        {
    		Device device = datasource.getDeviceByUID(devices.get(i).UID, application.signupPrefs.getInt("UserID", 0));
    		if(device == null)
    		{
    			continue;
    		}
    		device.setOrder(i);
        	datasource.updateDevice(device);
        	
        	RestHandler.addCameraDevice(application.signupPrefs.getInt("UserID", 0),
					device, application.getTimezoneOffset());
        }

    	datasource.close();
	}
	
	/**
	 * Fetches pending invitations off the UI thread. Parsed items are collected in a separate list
	 * and appended to devices on the UI thread, so the adapter never sees the list change from
	 * another thread.
	 */
	private void getInvitationList()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				JSONObject result = RestHandler.getInvitationList(application.signupPrefs.getInt("UserID", 0));
				if(result != null)
				{
					try
					{
						JSONArray invitations = result.getJSONArray("InviteList");
						// When there is no result or the JSON is malformed, the list keeps only
						// its local cameras.
						if(invitations != null)
						{
							final List<DeviceListItem> invited = new ArrayList<>();
							for(int i = 0; i < invitations.length(); i++)
							{
								JSONObject invite = invitations.getJSONObject(i);
								
								DeviceListItem item = new DeviceListItem();
								item.UID = invite.getString("UID");
								item.Name = invite.getString("Name");
								item.Shared = false;
								item.Type = "invitation";
								item.Email = invite.getString("InvitedByEmail");
								item.Guid = invite.getString("InvitationGUID");
								
								invited.add(item);
							}
							
							activity.runOnUiThread(new Runnable()
							{
								public void run()
								{
									devices.addAll(invited);
									deviceAdapter.notifyDataSetChanged();
								}
							});
						}
					}
					catch(JSONException e)
					{
				        e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
    public void onPause() 
	{
		super.onPause();
		
		try {
			// When the app as a whole has gone to the background, the camera is disconnected and
			// released and the process ends; any exception is only logged.
			if(application.isApplicationSentToBackground(this))
			{
				application.disconnectCamera();
				application.uninitCamera();
				System.exit(0);
			}
		} catch (Exception e) {
			Guardzilla.appendLog(e.getMessage(), this.getClass().getSimpleName());
		}
    }

	@SuppressLint("ClickableViewAccessibility")
	@Override
    public boolean onTouch(View view, MotionEvent event)
    {
        // Press feedback for ImageView buttons that use this as a touch listener; returning true
        // consumes the whole gesture.
        switch (event.getAction())
        {
        	case MotionEvent.ACTION_DOWN:
        	{
        		// Stored in the parent's coordinates so the release point can be compared after
        		// adding the view's offset.
        		touchArea = new Rect(view.getLeft(), view.getTop(),
        				view.getRight(), view.getBottom());

        		ImageView image = (ImageView) view;
        		image.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
        		image.invalidate();
        		break;
        	}
        	case MotionEvent.ACTION_UP:
        	{
        		// Event coordinates are relative to the view, so the left and top offsets are
        		// added. For a view at left 100, top 50, 40 by 40, a release at (10, 20) becomes
        		// (110, 70), which lies inside (100, 50)-(140, 90) and counts as a click.
        		if(touchArea.contains(view.getLeft() + (int) event.getX(),
        				view.getTop() + (int) event.getY()))
        		{
        			onClick(view);
        		}
	        			
        	}	
        	case MotionEvent.ACTION_CANCEL:
        	{	
        		ImageView image = (ImageView) view;
        		image.getDrawable().clearColorFilter();
        		view.invalidate();
        		break;
        	}
        }

        return true;
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
	    if (v.getId() == R.id.lvDeviceList) 
	    {
	    	AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
			DeviceListItem device = devices.get(acmi.position);
			
			menu.setHeaderTitle(device.Name);
			
			ArrayList<String> items = null;
			
			// Menu choice: an unshared local camera gets Connect, Edit, Delete and Sort; a shared
			// one gets the same without Edit; anything else, meaning an invitation, gets Accept
			// and Decline.
			if(device.Type.equals("local"))
			{
				if(device.Shared)
				{
					items = sharedMenuItems;
				}
				else
				{
					items = menuItems;
				}
			}
			else
			{
				items = inviteMenuItems;
			}

		    for (int i=0; i<items.size(); i++)
		    {
		      menu.add(items.get(i));
		    }
	  }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		// Position comes from the menu info, so it indexes the same devices list the adapter
		// shows.
		final DeviceListItem deviceListItem = devices.get(info.position);
		
		DeviceDataSource ds = new DeviceDataSource(application);
		ds.open();
		// For an invitation there is usually no local record, so device may be null; only the
		// Accept and Decline branches, which do not use it, are reachable for invitations.
		final Device device = ds.getDeviceByUID(deviceListItem.UID, application.signupPrefs.getInt("UserID", 0));
		ds.close(); 
		
		Intent intent = null;
		
		if(item.getTitle().equals("Connect"))
		{
			application.getAlarmSettings().edit();
			// Remembers this camera so onCreate can pick its background image on a later visit
			// even when no camera is connected.
			application.getAlarmSettings().putString("LAST_UID", device.getUID());
			application.getAlarmSettings().commit();
			
			// Connection starts before MainActivity is launched at the end of this method.
			application.connectCamera(device);
			
			intent = new Intent(getApplicationContext(), MainActivity.class);
		}
		else if(item.getTitle().equals("Edit"))
	    {
	    	intent = new Intent(getApplicationContext(), AddCameraActivity.class);
		    // Extras tell AddCameraActivity to open in edit mode for this camera and where to
		    // return to.
		    intent.putExtra("DEVICE", true);
	    	intent.putExtra("UID", device.getUID());
	    	intent.putExtra("NAME", device.getName());
	    	intent.putExtra("PASS", device.getPassword());
	    	intent.putExtra("PARENT", "device_list");
	    }
		else if(item.getTitle().equals("Delete"))
		{
			new AlertDialog.Builder(activity)
		    .setTitle("Are you sure?")
		    .setMessage("This will delete your camera and remove it from your account. Do you want to continue?")
		    .setCancelable(true)
		    .setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		            dialog.dismiss();
		        }
		    })
		    .setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) 
		        {
		        	//Disconnect camera from service if device is the current device
		        	//Because it will be deleted from the SQLite database...
					if((application.getCamera() != null) && (application.getCamera().getUID().equals(device.getUID())))
					{
						application.disconnectCamera();
					}
		        	
		            //Delete camera record from database
					final String delete_uid = device.getUID();
					
		            // The server delete runs in the background, while the local events, database
		            // row and list entry are removed right away without waiting for it.
		            new Thread(new Runnable() {
						public void run() {
							RestHandler.deleteCamera(application.signupPrefs.getInt("UserID", 0), delete_uid);
						} }).start();
		            
		            application.deleteEventsForUID(delete_uid);
		        	datasource.open();
					datasource.deleteDevice(device);
					datasource.close();
					devices.remove(deviceListItem);
					deviceAdapter.notifyDataSetChanged();
		        }
		    })
		    .show();
		}
		else if(item.getTitle().equals("Sort"))
		{
			// Turns on drag handles in the adapter and dragging in the list; the new order is
			// saved through updateSortOrder.
			deviceAdapter.DragNDropEnable = true;
			lvDeviceList.setDragNDropEnable(true);
	    	deviceAdapter.notifyDataSetChanged();
		}
		else if(item.getTitle().equals("Accept"))
		{
			final String guid = deviceListItem.Guid;
			
			if (loading != null)
			{
				loading.dismiss();
				loading = null;
			}
			
			// Non-cancelable, so the user cannot act on the list while it is being rebuilt.
			loading = new ProgressDialog(activity);
			loading.setTitle("Updating Server...");
			loading.setMessage(getText(R.string.please_wait));
			loading.setCancelable(false);
			loading.setIndeterminate(true);
			loading.show();
			
			new Thread(new Runnable()
			{
				public void run()
				{
					JSONObject result = RestHandler.acceptInvitation(application.signupPrefs.getInt("UserID", 0), guid);
					if(result != null)
					{
						try
						{
							JSONArray invites = result.getJSONArray("InviteList");
							if(invites != null)
							{
								final List<DeviceListItem> rebuilt = new ArrayList<>();
								
								DeviceDataSource ds = new DeviceDataSource(application);
								ds.open();
								
								JSONArray cameras = result.getJSONArray("CameraList");
								// Every camera the server returns that has no local row gets one,
								// with its password encrypted and Base64-encoded before it is
								// stored.
								for(int i = 0; i < cameras.length(); i++)
								{
									JSONObject camera = cameras.getJSONObject(i);
									
									String uid = camera.getString("UID");
									String name = camera.getString("Name");
									String pass = camera.getString("Password");
									boolean shared = camera.getBoolean("IsShared");
									int type = camera.getInt("CameraType");
									
									// does the camera exist in the local database?
									final Device device = ds.getDeviceByUID(uid, application.signupPrefs.getInt("UserID", 0));
									if(device == null)
									{
										// then create a local device record
										ds.createDevice(uid, name, Base64.encodeToString(RestHandler.encryptPostData(pass), Base64.DEFAULT), type,
												application.signupPrefs.getInt("UserID", 0), shared ? 1 : 0, "", "");
									}
								}
								
								// The list is rebuilt from the database rather than patched, so an
								// accepted camera appears alongside the existing ones, followed by
								// the remaining invitations.
								List<Device> deviceList = ds.getAllDevicesForUserID(application.signupPrefs.getInt("UserID", 0));
								
								ds.close();
								
								for(Device device : deviceList)
								{
									DeviceListItem item = new DeviceListItem();
									item.UID = device.getUID();
									item.Name = device.getName();
									item.Shared = (device.getShared() != 0);
									item.Type = "local";
									item.Email = "";
									item.Guid = "";
									rebuilt.add(item);
								}
								
								for(int i = 0; i < invites.length(); i++)
								{
									JSONObject invite = invites.getJSONObject(i);
									
									DeviceListItem item = new DeviceListItem();
									item.UID = invite.getString("UID");
									item.Name = invite.getString("Name");
									item.Shared = false;
									item.Type = "invitation";
									item.Email = invite.getString("InvitedByEmail");
									item.Guid = invite.getString("InvitationGUID");
									
									rebuilt.add(item);
								}
								
								// Posted before the Runnable below, so the list is replaced before
								// notifyDataSetChanged runs.
								activity.runOnUiThread(new Runnable()
								{
									public void run()
									{
										devices.clear();
										devices.addAll(rebuilt);
									}
								});
							}
						}
						catch(JSONException e)
						{
							Guardzilla.appendLog("Error - " + Arrays.toString(e.getStackTrace()));
						}
					}
					
					// Runs whether or not the request or parsing worked, so the progress dialog is
					// always dismissed.
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							if (loading != null)
							{
								loading.dismiss();
								loading = null;
							}
							
							deviceAdapter.notifyDataSetChanged();
						}
					});
				}
			}).start();
			
		}
		else if(item.getTitle().equals("Decline"))
		{
			final String guid = deviceListItem.Guid;
			
			new Thread(new Runnable()
			{
				public void run()
				{
					// Fire and forget: the server result is ignored and the item is removed
					// locally at once.
					RestHandler.declineInvitation(application.signupPrefs.getInt("UserID", 0), guid);
				}
			}).start();
			
			devices.remove(deviceListItem);

			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (loading != null)
					{
						loading.dismiss();
						loading = null;
					}
					
					deviceAdapter.notifyDataSetChanged();
				}
			});
		}
		
		if(intent != null)
		{
			startActivity(intent);
			finish();
		}
		
		return true;
	}
	
	public void onClick(View view)
	{
		Intent intent = null;
		
		switch(view.getId())
		{
			case R.id.btnDeviceListAddDevice:
			{
				intent = new Intent(getApplicationContext(), SmartAddChooseActivity.class);
				
                SharedPreferences.Editor editor = application.signupPrefs.edit();
                // Tells the add-camera flow that it starts from scratch rather than from an
                // existing camera.
                editor.putString("add_path", "new");
                
                editor.commit();
				break;
			}
			case R.id.btnDeviceListShareDevice:
			{
				intent = new Intent(getApplicationContext(), DeviceListShareActivity.class);
				break;
			}
			// btnBackDeviceList was looked up with R.id.btnBack, so this case is the one its
			// clicks reach.
			case R.id.btnBack:
			case R.id.btnBackDeviceList:
			{
				intent = new Intent(getApplicationContext(), MainActivity.class);
				break;
			}
		}

		if(intent != null)
		{
			// Finishing keeps this screen off the back stack, so returning to it runs onCreate
			// again and reloads the list.
			startActivity(intent);
			finish();
		}
	}
	
	@Override
    public void onBackPressed()
    {
        // Hardware back behaves like the on-screen back button and opens MainActivity.
        onClick(btnBackDeviceList);
    }
	
	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id)
	{
		// A single tap opens the same context menu as a long press.
		lvDeviceList.showContextMenuForChild(view);
		Guardzilla.appendLog("Clicked on a device!");
	}
}
