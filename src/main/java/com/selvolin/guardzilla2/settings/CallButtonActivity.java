/*
 * Shows the camera's call-button contacts and lets the user add, edit or delete them. The contacts
 * are up to three email addresses kept in numbered server slots. updateContactList fetches the
 * slots on a worker thread and builds parallel lists of addresses and slot numbers, then swaps
 * both into mContacts and mSlots on the UI thread, so a row position indexes the same entry in
 * each. Add and Edit hand off to CallButtonContactActivity with a 0-based index and finish this
 * screen, while Delete saves an empty email to the row's slot and then reloads the list. A single
 * ProgressDialog field is shared and dismissed before each new one is shown.
 */
package com.selvolin.guardzilla2.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.selvolin.guardzilla2.BaseActivity;
import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.HelpActivity;
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.newsettings.OtherSettingsActivity;
import com.selvolin.guardzilla2.utilities.ContactButtonAdapter;
import com.selvolin.guardzilla2.utilities.RestHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CallButtonActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    View btnBack;
    View btnNext;
    View btnHelp;
    View btnAddContact;
    ListView lvContacts;
    /**
     * Backing list for the adapter; it and mSlots are only replaced together on the UI thread,
     * which keeps row positions aligned with slots.
     */
    List<String> mContacts = new ArrayList<String>();
    // Server slot (1 to 3) of each row in mContacts.
    List<Integer> mSlots = new ArrayList<Integer>();
    ArrayAdapter<String> mContactsAdapter;
    List<String> menuItems;
    
    CallButtonActivity activity = this;
    /**
     * Shared by loading and deleting; each path dismisses any previous dialog before showing a new
     * one, and its UI-thread callback dismisses and nulls it.
     */
    ProgressDialog loading = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupTemplateLayout(R.layout.v2_settings_call_button_activity, getString(R.string.call_buttons), false, "help");
        
        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        btnHelp = findViewById(R.id.btnHelp);
        btnAddContact = findViewById(R.id.btnAddContact);
        lvContacts = (ListView) findViewById(R.id.lvContacts);
        
        menuItems = new ArrayList<String>();
        menuItems.add("Delete");
        
        btnNext.setVisibility(View.INVISIBLE);
        
        btnAddContact.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The cap of three matches the three server slots. A new contact takes the index
				// of the first empty slot, so index 2 is saved to slot 3.
				if (mContacts.size() < 3) { 
					// For example, with mSlots [1, 3], index 0 is skipped because slot 1 is taken,
					// and index 1 is kept because slot 2 is free.
					int index = 0;
					while (mSlots.contains(index + 1)) {
						index++;
					}
					Intent i = new Intent(getApplicationContext(), CallButtonContactActivity.class);
					i.putExtra("index", index);
					i.putExtra("email", "");
					startActivity(i);
					// This screen ends here; the contact screen's Back starts a new
					// CallButtonActivity, whose onCreate fetches the list again.
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "You cannot have more than 3 contacts set!", Toast.LENGTH_SHORT).show();
				}
			}
		});
        
        btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), OtherSettingsActivity.class);
				startActivity(i);
				finish();
			}
		});
        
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
        
        // The adapter draws rows directly from mContacts, so later clear, addAll and
        // notifyDataSetChanged refresh the view without a new adapter.
        mContactsAdapter = new ContactButtonAdapter(this, R.layout.contact_button_layout, mContacts);
        lvContacts.setAdapter(mContactsAdapter);
        // A plain tap goes to onItemClick, which opens the same context menu as a long press.
        lvContacts.setOnItemClickListener(activity);
        registerForContextMenu(lvContacts);
        
        updateContactList();
         
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.lvContacts) {
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			menu.setHeaderTitle("Edit Contact");
			// The first row gets only Edit, so it cannot be removed from this menu, while other
			// rows get Edit and Delete; the titles are matched as plain text in
			// onContextItemSelected.
			if (acmi.position == 0) {
				menu.add("Edit");
			} else {
				menu.add("Edit");
				menu.add("Delete");
			}
		}

	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();  
    	final int position = info.position;
    	
    	// Items are told apart by their title, so these strings must match the ones added in
    	// onCreateContextMenu.
    	if (item.getTitle().equals("Edit")) {
    		// Load the edit contact screen
    		Intent i = new Intent(getApplicationContext(), CallButtonContactActivity.class);
			// mSlots holds 1-based slots and the contact screen expects a 0-based index, so a row
			// in slot 3 opens with index 2.
			i.putExtra("index", mSlots.get(position) - 1);
			i.putExtra("email", mContacts.get(position));
			startActivity(i);
			finish();
    		
    	} else if (item.getTitle().equals("Delete")) {
    		// Delete this contact by saving an empty email in its slot
    		final int slot = mSlots.get(position);
    		
    		activity.runOnUiThread(new Runnable() {
    	        @Override
    	        public void run() {
    	        	if (loading != null) {
    	            	loading.dismiss();
    	            	loading = null;
    	        	}   	
    	        	loading = new ProgressDialog(activity);
    	        	loading.setTitle(getString(R.string.call_button_saving));
    	            loading.setMessage(getText(R.string.please_wait));
    	            loading.setCancelable(false);
    	            loading.setIndeterminate(true);
    	            loading.show();

    				// The REST call runs on its own thread while the dialog blocks input; results
    				// come back through runOnUiThread.
    				new Thread(new Runnable() {
    	    			public void run() {
    	    				// Saving an empty email into the row's slot clears it. Each row's
    	    				// slot is kept in mSlots.
    	    				JSONObject result = com.selvolin.guardzilla2.utilities.RestHandler.addDeviceContact(application.signupPrefs.getInt("UserID", 0), application.getCamera().getUID(), "", slot);
    	    				int messageId;
    	    			    // A null reply gives the server-error message, Success false gives the
    	    			    // failed message, and a reply without a readable Success field throws
    	    			    // JSONException and is also shown as a server error.
    	    			    if (result == null) {
    	    			    	messageId = R.string.call_button_save_server_error;
    	    			    } else {
    	    			    	try {
									if (result.getBoolean("Success")) {
										messageId = R.string.call_button_save_succeeded;
									} else {
										messageId = R.string.call_button_save_failed;
									}
								} catch (JSONException e) {
									e.printStackTrace();
									messageId = R.string.call_button_save_server_error;
								}
    	    			    }
    	    			    final int toastMessageId = messageId;
    	    			    
    	    			    activity.runOnUiThread(new Runnable() {
    	 	    	   	        @Override
    	 		    	   	    public void run() {
    	 	    	   		        if (loading != null) {
    	 	    	   		            loading.dismiss();
    	 	    	   		            loading = null;
    	 	    	   		        }
    	    	        	    	Toast.makeText(activity, getString(toastMessageId), Toast.LENGTH_SHORT).show();
    	    	        	    	// The list is fetched again from the server instead of
    	    	        	    	// removing the row locally, so what is shown matches the
    	    	        	    	// stored slots.
    	    	        	    	updateContactList();
    	    	        	    }
    	    	        	});
    	    			}
    	    		}).start();
    	        }
    	    });
    		
    		
    	}
		// Returning true marks the selection as handled for every title.
		return true;
	}
	
	// ==================================================== Contact List ========================================================
    
    private void updateContactList() {
    	// Without a camera nothing is fetched and the current lists stay as they are.
    	if (application.getCamera() != null) {
	    	if (loading != null) {
	    		loading.dismiss();
	    		loading = null;
	    	}    	
	    	loading = new ProgressDialog(activity);
	    	loading.setTitle(getString(R.string.call_button_loading));
	        loading.setMessage(getText(R.string.please_wait));
	        loading.setCancelable(false);
	        loading.setIndeterminate(true);
	        loading.show();
	    	
			new Thread(new Runnable() {
				public void run() {
					// Load contacts
					final List<String> contacts = new ArrayList<String>();
					final List<Integer> slots = new ArrayList<Integer>();
					JSONObject result = RestHandler.getDeviceContactList(application.signupPrefs.getInt("UserID", 0), application.getCamera().getUID());
				    if (result == null) {
				    	// Fall back to the user as the only contact
				    	String email = RestHandler.decryptPostData(application.signupPrefs.getString("email", ""));
				    	contacts.add(email);
				    	slots.add(1);
				    } else {
				    	try {
							if (result.getBoolean("Success")) {
								String email1 = result.getString("EmailAddress1");
								String email2 = result.getString("EmailAddress2");
								String email3 = result.getString("EmailAddress3");
								// Blank or whitespace-only addresses are skipped along with their
								// slot, so "A", " ", "C" gives contacts [A, C] and slots [1, 3].
								if (email1.trim().length() > 0) {
									contacts.add(email1.trim());
									slots.add(1);
								}
								if (email2.trim().length() > 0) {
									contacts.add(email2.trim());
									slots.add(2);
								}
								if (email3.trim().length() > 0) {
									contacts.add(email3.trim());
									slots.add(3);
								}
							} else {
								// Fall back to the user as the only contact
					    		String email = RestHandler.decryptPostData(application.signupPrefs.getString("email", ""));
						    	contacts.add(email);
						    	slots.add(1);
							}
						} catch (JSONException e) {
							// A malformed reply leaves the list empty.
							e.printStackTrace();
						}
				    }
					
					activity.runOnUiThread(new Runnable() {
	    	    	   	    @Override
		    	    	   	public void run() {
	    	    		        if (loading != null) {
	    	    		            loading.dismiss();
	    	    		            loading = null;
	    	    		        }
	    	    	        	// clear and addAll keep the same list objects the adapter and the
	    	    	        	// click handlers hold.
	    	    	        	mContacts.clear();
	    	    	        	mContacts.addAll(contacts);
	    	    	        	mSlots.clear();
	    	    	        	mSlots.addAll(slots);
	    	    	        	mContactsAdapter.notifyDataSetChanged();
	    	    	        }
	    	    	});
				}
			}).start();
    	}    	
    }

	@Override
	public void onBackPressed() {
		// The system Back key follows the button's path to OtherSettingsActivity.
		btnBack.performClick();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// This calls onCreateContextMenu with this row's position, so the first row again gets
		// only Edit.
		lvContacts.showContextMenuForChild(view);
	    Guardzilla.appendLog("Clicked on a contact!");
	}	

}
