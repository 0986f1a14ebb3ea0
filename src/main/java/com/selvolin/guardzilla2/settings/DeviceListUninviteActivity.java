/*
 * Lists each pending invitation the signed-in user has sent for their own cameras and lets them
 * withdraw one. onCreate loads the list on a worker thread through RestHandler, with a blocking
 * progress dialog. A camera's emails are requested only when the camera is neither shared nor
 * without invitations. Each email becomes one InviteListItem row. Tapping a row opens a context
 * menu whose single Uninvite entry sends deleteShare on another worker thread. The row is dropped
 * only if the server reports Success. inviteList is changed only on the UI thread.
 */
package com.selvolin.guardzilla2.settings;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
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
import com.selvolin.guardzilla2.R;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.newsettings.OtherSettingsActivity;
import com.selvolin.guardzilla2.utilities.DeviceUninviteAdapter;
import com.selvolin.guardzilla2.utilities.InviteListItem;
import com.selvolin.guardzilla2.utilities.RestHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings( "deprecation" )
public class DeviceListUninviteActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnTouchListener, View.OnClickListener {

    private View btnNext;
    private View btnBackDeviceList;
    private View btnHelp;

    private DeviceUninviteAdapter deviceAdapter;
    private DeviceDataSource datasource;

    private ListView lvDeviceList;
    private List<InviteListItem> inviteList = null;

    // used for pressed effect
    private Rect touchArea;

    // used for spinner while working with the server
    ProgressDialog loading;

    /**
     * Gives worker threads and posted runnables access to the activity's fields and its
     * runOnUiThread.
     */
    private DeviceListUninviteActivity activity = this;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        setupTemplateLayout( R.layout.v2_settings_device_list_uninvite_activity, "Uninvite Users", false, "help" );

        // The template's Next button has no role on this screen and is hidden.
        btnNext = findViewById( R.id.btnNext );
        btnNext.setVisibility( View.INVISIBLE );

        btnBackDeviceList = findViewById( R.id.btnBack );
        btnHelp = findViewById( R.id.btnHelp );

        btnHelp.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Passes this screen's packageName and className (inherited fields) to the help
                // screen, then finishes this one.
                Intent i = new Intent( getApplicationContext(), HelpActivity.class );
                i.putExtra( "package", packageName );
                i.putExtra( "class", className );
                startActivity( i );
                finish();
            }
        });

        lvDeviceList = (ListView) findViewById( R.id.lvDeviceList );
        btnBackDeviceList.setOnClickListener( this );

        if( loading != null ) {
            loading.dismiss();
            loading = null;
        }

        // The dialog cannot be cancelled and stays up until the worker's UI runnable dismisses it,
        // whether the fetch worked or not.
        loading = new ProgressDialog( activity );
        loading.setTitle( "Updating Invitation List..." );
        loading.setMessage( getText( R.string.please_wait ) );
        loading.setCancelable( false );
        loading.setIndeterminate( true );
        loading.show();

        inviteList = new ArrayList<InviteListItem>();

        // The worker fills its own list. inviteList, the one the adapter wraps, is refilled and the
        // adapter notified only afterwards, on the UI thread.
        Thread thread = new Thread( new Runnable() {

            @Override
            public void run() {

                final List<InviteListItem> fetched = new ArrayList<InviteListItem>();

                // A UserID missing from signupPrefs falls back to 0. A null result leaves the list
                // empty.
                JSONObject result = RestHandler.getCameraList( application.signupPrefs.getInt( "UserID", 0 ) );

                if( result != null ) {
                    try {
                        JSONArray cameraList = result.getJSONArray( "CameraList" );

                        if( cameraList != null ) {
                            for( int x=0; x<cameraList.length(); x++ ) {
                                JSONObject camera = cameraList.getJSONObject(x);

                                // getBoolean and getString throw if a key is missing. That jumps
                                // to the outer catch and stops the scan, but rows gathered from
                                // earlier cameras are still shown.
                                boolean shared = camera.getBoolean( "IsShared" );
                                boolean hasInvites = camera.getBoolean( "HasInvites" );

                                String uid = camera.getString( "UID" );
                                String name = camera.getString( "Name" );

                                // Only cameras the user owns (not shared to them) that have
                                // invitations get a second request, one per camera, for their
                                // invited emails.
                                if( !shared && hasInvites ) {
                                    JSONArray invites = RestHandler.getShareList( application.signupPrefs.getInt( "UserID", 0 ), uid );

                                    if( invites != null ) {
                                        for( int y=0; y<invites.length(); y++ ) {
                                            try {
                                                String email = invites.getString( y );

                                                InviteListItem item = new InviteListItem( uid, name, email );
                                                fetched.add( item );
                                            }
                                            catch( JSONException e ) {
                                                Guardzilla.appendLog( Arrays.toString( e.getStackTrace() ) );
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch( Exception e ) {
                        Guardzilla.appendLog( Arrays.toString( e.getStackTrace() ) );
                    }
                }

                activity.runOnUiThread(new Runnable() {

                    public void run() {
                        if( loading != null ) {
                            loading.dismiss();
                            loading = null;
                        }
                        inviteList.clear();
                        inviteList.addAll( fetched );
                        deviceAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

        thread.start();

        // The adapter gets inviteList, which the UI thread refills from the worker's results.
        // Results show up only after notifyDataSetChanged.
        deviceAdapter = new DeviceUninviteAdapter( this, R.layout.device_layout_uninvite, inviteList );
        lvDeviceList.setAdapter( deviceAdapter );

        lvDeviceList.setOnItemClickListener(this);
        registerForContextMenu( lvDeviceList );
    }

    @Override
    public void onPause()
    {
        super.onPause();
        try {
            if( application.isApplicationSentToBackground( this ) ) {
                application.disconnectCamera();
                application.uninitCamera();
                System.exit( 0 );
            }
        }
        catch( Exception e ) {
            Guardzilla.appendLog( e.getMessage(), getClass().getSimpleName() );
        }
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
        if( v.getId() == R.id.lvDeviceList ) {
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The menu position indexes inviteList directly, which is valid because the adapter
            // wraps this same list.
            InviteListItem invite = inviteList.get( acmi.position );

            menu.setHeaderTitle( invite.Name );
            // The menu entry is matched by this exact title in onContextItemSelected. Changing one
            // text without the other disables uninviting.
            menu.add( "Uninvite" );
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final InviteListItem invite = inviteList.get( info.position );

        if( item.getTitle().equals( "Uninvite" ) ) {

            final String email = invite.Email;
            final String uid = invite.UID;

            if( loading != null ) {
                loading.dismiss();
                loading = null;
            }

            // Any earlier dialog is dismissed first, so only one progress dialog shows while the
            // server call runs.
            loading = new ProgressDialog( activity );
            loading.setTitle( "Updating Server..." );
            loading.setMessage( getText( R.string.please_wait ) );
            loading.setCancelable( false );
            loading.setIndeterminate( true );
            loading.show();

            Thread thread = new Thread( new Runnable() {

                @Override
                public void run() {

                    // A null result or a missing Success key counts as failure and leaves the row
                    // in place.
                    JSONObject result = RestHandler.deleteShare( application.signupPrefs.getInt( "UserID", 0 ), email, uid );
                    boolean success = false;

                    if( result != null ) {
                        try {
                            success = result.getBoolean( "Success" );
                        }
                        catch( JSONException e ) {
                            e.printStackTrace();
                        }
                    }
                    final boolean removed = success;

                    activity.runOnUiThread(new Runnable() {

                        public void run() {
                            if( loading != null ) {
                                loading.dismiss();
                                loading = null;
                            }
                            if( removed ) {
                                // Removes the captured item itself rather than the index, so a
                                // change to the list during the request does not remove the wrong
                                // row.
                                inviteList.remove( invite );
                            }
                            deviceAdapter.notifyDataSetChanged();
                        }
                    });
                }
            });

            thread.start();
        }

        // Returning true marks the selection as handled even for titles other than Uninvite.
        return true;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch( View view, MotionEvent event ) {
        switch ( event.getAction() ) {

            case MotionEvent.ACTION_DOWN:
                touchArea = new Rect( view.getLeft(), view.getTop(), view.getRight(), view.getBottom() );
                ImageView image = (ImageView) view;
                image.getDrawable().setColorFilter( 0x77000000, PorterDuff.Mode.SRC_ATOP );
                image.invalidate();
                break;

            // The release point is converted to parent coordinates to compare with touchArea. A
            // release outside gives no click.
            case MotionEvent.ACTION_UP:
                if(touchArea.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                    onClick(view);
                }

            // ACTION_UP falls through to here, so the pressed tint is cleared after a release as
            // well as a cancel.
            case MotionEvent.ACTION_CANCEL:
                image = (ImageView) view;
                image.getDrawable().clearColorFilter();
                view.invalidate();
                break;
        }

        return true;
    }

    @Override
    public void onClick( View view ) {

        Intent intent = null;

        switch ( view.getId() ) {
            case R.id.btnBack:
            case R.id.btnBackDeviceList:
                // Both back ids lead to the settings screen. This screen is then finished instead
                // of kept on the stack.
                intent = new Intent( getApplicationContext(), OtherSettingsActivity.class );
                break;
        }

        if( intent != null ) {
            startActivity( intent );
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        onClick( btnBackDeviceList );
    }

    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
        // Tapping a row opens the same Uninvite menu as a long press, since the list is registered
        // for context menus.
        lvDeviceList.showContextMenuForChild(view);
        Guardzilla.appendLog( "Clicked on a device!" );
    }
}
