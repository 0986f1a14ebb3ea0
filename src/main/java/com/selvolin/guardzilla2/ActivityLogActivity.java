/*
 * Shows the user's event history as a list backed by a local events database, with marketing rows
 * mixed in, and lets the user delete, open or play events. onCreate wires the views and starts a
 * background initEventList. That method imports pending JSON events into the database, reads a
 * page-limited batch, builds rows in tempEvents and copies them into events on the UI thread only
 * when the id sequence has changed. runSyncProcess starts an application sync with this activity
 * as listener, plus a ProgressTask that animates the progress bar until the sync stops. The sync
 * callbacks and scrolling to the list's end call initEventList again, and currentPage grows when
 * the loaded real rows fill whole pages. The adapter's selectedItem is kept in step across deletes
 * and scrolling, and reloads are held back while the selected row is on screen.
 */
package com.selvolin.guardzilla2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.database.DeviceEvent;
import com.selvolin.guardzilla2.database.EventDataSource;
import com.selvolin.guardzilla2.maas.MaaSIntroActivity;
import com.selvolin.guardzilla2.newsettings.ProMonitoringActivity;
import com.selvolin.guardzilla2.settings.CloudServicesActivity;
import com.selvolin.guardzilla2.utilities.EventAdapter;
import com.selvolin.guardzilla2.utilities.EventItem;
import com.selvolin.guardzilla2.utilities.IActivitySyncListener;
import com.selvolin.guardzilla2.utilities.ProductItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the back button's click listener, the list's item click listener and the sync listener
 * passed to the application in runSyncProcess.
 */
public class ActivityLogActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, IActivitySyncListener, SurfaceHolder.Callback {
    private View btnHelp;
    private View btnClear;
    private View btnBackActivityLog;
    private Rect touchArea;
    private View btnNext;
    /**
     * Rows the adapter displays, holding both database events and marketing rows. It is replaced
     * on the UI thread when a load publishes, emptied by delete-all and shrunk by single deletes.
     */
    private ArrayList<EventItem> events = new ArrayList<>();
    /**
     * Filled by initEventList on a background thread. It is also the lock that keeps two loads
     * from running at once, and it is copied into events on the UI thread.
     */
    private final List<EventItem> tempEvents = new ArrayList<>();
    private ArrayList<String> menuItems;
    DeviceDataSource datasource;
    private ListView lvEventLog;
    private ProgressBar syncStatus;
    private SwipeRefreshLayout srlSwipeRefresh;
    private EventAdapter eventAdapter;
    private final ActivityLogActivity activity = this;
    boolean isLoaded = false;
    /**
     * Set true by the sync callbacks when they skip a reload because the selected row is visible.
     */
    private boolean eventsUpdated = false;
    /**
     * Rows per page. The query limit is pageSize × (currentPage + 1), so page 0 reads 50 rows and
     * page 2 reads 150.
     */
    private int pageSize = 50;
    private int currentPage = 0;

    /**
     * True from the start of initEventList until it publishes, finds nothing changed or fails. The
     * sync callbacks skip reloading while it is set.
     */
    private boolean isLoading = false;
    private Drawable upgradeButton = null;

    private WebView wvSubscription = null;
    private LinearLayout vwCommandPanel = null;
    private Boolean isSubscribed = false;
    private boolean testMode = false;

    private boolean resizePane = false;

    /**
     * Fits the view's bitmap into a 250 dp square while keeping its aspect ratio, then sizes the
     * view's layout to match. A view without a drawable, or without a bitmap, ends in
     * NoSuchElementException.
     */
    private void scaleImage(ImageView view) throws NoSuchElementException
    {
        // Get bitmap from the the ImageView.
        Bitmap bitmap = null;

        // A drawable that is not a BitmapDrawable is ignored here and leaves bitmap null. The
        // width read below then turns it into the same NoSuchElementException.
        try
        {
            Drawable drawing = view.getDrawable();
            bitmap = ((BitmapDrawable) drawing).getBitmap();
        }
        catch (NullPointerException e)
        {
            throw new NoSuchElementException("No drawable on given view");
        }
        catch (ClassCastException e)
        {
        }

        // Get current dimensions AND the desired bounding box
        int width = 0;

        try
        {
            width = bitmap.getWidth();
        }
        catch (NullPointerException e)
        {
            throw new NoSuchElementException("Can't find bitmap on given view/drawable");
        }

        int height = bitmap.getHeight();
        // The target box side in pixels, for example 500 px at density 2.0.
        int bounding = dpToPx(250f);
        Log.i("Test", "original width = " + Integer.toString(width));
        Log.i("Test", "original height = " + Integer.toString(height));
        Log.i("Test", "bounding = " + Integer.toString(bounding));

        // Determine how much to scale: maintain aspect ratio
        float xScale = (float) bounding / width;
        float yScale = (float) bounding / height;
        // The smaller factor wins, so both sides fit. A 1000×500 bitmap with a 500 px box gives
        // xScale 0.5 and yScale 1.0, so scale is 0.5 and the result is 500×250. Small bitmaps are
        // scaled up the same way.
        float scale = (xScale <= yScale) ? xScale : yScale;
        Log.i("Test", "xScale = " + Float.toString(xScale));
        Log.i("Test", "yScale = " + Float.toString(yScale));
        Log.i("Test", "scale = " + Float.toString(scale));

        // Create a matrix for the scaling and add the scaling data
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        // Create a new bitmap and convert it to a format understood by the ImageView
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        width = scaledBitmap.getWidth(); // re-use
        height = scaledBitmap.getHeight(); // re-use
        Log.i("Test", "scaled width = " + Integer.toString(width));
        Log.i("Test", "scaled height = " + Integer.toString(height));

        view.setImageBitmap(scaledBitmap);

        // Invalidate layout
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
        params.width = width;
        // The layout height is half again the scaled bitmap height, so 250 becomes 375, while the
        // width equals the bitmap width.
        params.height = (int)(height * 1.50);
        view.setLayoutParams(params);

        Log.i("Test", "done");
    }

    /**
     * Rounds to the nearest pixel; 250 dp at density 1.5 gives 375 px.
     */
    private int dpToPx(float dp)
    {
        float density = getApplicationContext().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Inverse of dpToPx, also rounded; 500 px at density 1.5 gives 333 dp.
     */
    private int pxToDp(int px)
    {
        float density = getApplicationContext().getResources().getDisplayMetrics().density;
        return Math.round(px/density);
    }

    /**
     * Counts only rows that came from the database, skipping marketing rows, so the paging math
     * works on real events. Ten events with two marketing rows give 10.
     */
    private int countEventRows() {
        int count = 0;
        for (EventItem item : events) {
            if (!"marketing".equals(item.Message))
                count++;
        }
        return count;
    }

    public void surfaceCreated(SurfaceHolder holder) {

    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    private void setupWebView() {

    }

    /**
     * Marked for JavaScript access. Logs a report entry, opens the cloud services screen tagged
     * with source ActivityLog, and finishes this activity.
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void openCloud() {
        application.addReportLog("Event History Cloud Start", "", 0);
        Intent i = new Intent(getApplicationContext(), CloudServicesActivity.class);
        i.putExtra("source", "ActivityLog");
        startActivity(i);
        finish();
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void openMonitoring() {
        application.addReportLog("Event History Monitoring Trial Start", "", 0);
        // MaaS subscribers get the monitoring screen, otherwise the intro opens when MaaS is
        // available. With neither, the report entry is still logged, but nothing opens and this
        // activity stays.
        Intent i = null;
        if (application.hasMaaSSubscriptions())
            i = new Intent(getApplicationContext(), ProMonitoringActivity.class);
        else if (application.isMaaSAvailable())
            i = new Intent(getApplicationContext(), MaaSIntroActivity.class);
        if (i == null)
            return;
        i.putExtra("source", "ActivityLog");
        startActivity(i);
        finish();
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void openGZ360() {
        // Opens the store address in whichever app handles ACTION_VIEW. Unlike the other two
        // handlers, it leaves this activity running.
        application.addReportLog("Event History GZ360 Buy Now", "", 0);
        String url = "https://store.example/buy/";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void resize(float height) {

    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupTemplateLayout(R.layout.v2_activity_log, "Event History",
				false, "help");
		btnNext = findViewById(R.id.btnNext);
		// The template's next button exists in the layout but is hidden on this screen.
		btnNext.setVisibility(View.INVISIBLE);
		btnBackActivityLog = findViewById(R.id.btnBack);
        btnHelp = findViewById(R.id.btnHelp);
        wvSubscription = (WebView)findViewById(R.id.wvSubscription);
        vwCommandPanel = (LinearLayout)findViewById(R.id.vwCommandPanel);
        lvEventLog = (ListView) findViewById(R.id.lvEventLog);
		btnClear = findViewById(R.id.btnHeaderDelete);
        syncStatus = (ProgressBar) findViewById(R.id.syncStatus);
        srlSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.srlSwipeRefresh);
        // A pull starts a sync if none is running and stops the swipe spinner at once; the
        // progress bar shown by ProgressTask then shows the work instead.
        srlSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            runSyncProcess();
            srlSwipeRefresh.setRefreshing(false); } });

		btnHelp.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						HelpActivity.class);
				i.putExtra("package", packageName);
				i.putExtra("class", className);
				startActivity(i);
				finish();
			}
		});

        // Subscribed when any in-app billing product reports a subscription. The first match ends
        // the loop.
        isSubscribed = false;
        List<ProductItem> products = application.getIABProducts();
        for (int i =0; i < products.size(); i++) {
            if (products.get(i).Subscribed) {
                isSubscribed = true;
                break;
            }
        }

        // Without a purchase, a stored promo can still count. PromoStart and PromoEnd are compared
        // with the current time in seconds.
        if (!isSubscribed && application.signupPrefs.getBoolean("HasPromo", false)) {
            long start = application.signupPrefs.getLong("PromoStart", 0);
            long end = application.signupPrefs.getLong("PromoEnd", 0);
            // With a positive end, the current second must lie inside the window, inclusive at
            // both ends. Start 1000, end 2000 and now 1500 count; now 2001 does not.
            if (end > 0) {
                long current = System.currentTimeMillis() / 1000L;
                if (current <= end && start <= current) {
                    isSubscribed = true;
                }
            }
            else {
                // A promo with no positive end counts as subscribed without checking its start.
                isSubscribed = true;
            }
        }

        // The only context menu entry; onContextItemSelected matches it by this exact title.
        this.menuItems = new ArrayList<>();
        this.menuItems.add("Delete");

		btnBackActivityLog.setOnClickListener(this);

		application = (Guardzilla) getApplication();
        application.setContext(this);
        if (events == null)
            events = new ArrayList<>();
        else
            events.clear();
		eventAdapter = new EventAdapter(this, events, application);
        // The adapter receives the subscription result computed above.
        eventAdapter.Subscribed = isSubscribed;
        // The first load runs off the UI thread because it reads and writes the database. Its rows
        // arrive later through runOnUiThread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                initEventList();
            }
        });
        thread.start();

		// The background load can only publish through runOnUiThread after onCreate returns, so
		// this check sees the list before any loaded rows.
		if (eventAdapter.isEmpty())
			btnClear.setVisibility(View.GONE);
		else
			btnClear.setVisibility(View.VISIBLE);

        lvEventLog.setAdapter(eventAdapter);
        // The adapter keeps references to the list and the swipe layout.
        eventAdapter.ParentListView = lvEventLog;
        eventAdapter.ParentSwipeRefresh = srlSwipeRefresh;
        lvEventLog.setOnItemClickListener(this);
        lvEventLog.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Scroll changes are ignored while the list is disabled.
                if (lvEventLog.isEnabled()) {
                    // 0 is the idle state, so these checks run once scrolling has stopped.
                    if (scrollState == 0) {
                        int start = lvEventLog.getFirstVisiblePosition();
                        int end = lvEventLog.getLastVisiblePosition();
                        // A selected row scrolled out of view loses its selection, so it no longer
                        // blocks sync reloads.
                        if (eventAdapter.selectedItem > end || eventAdapter.selectedItem < start) {
                            eventAdapter.selectedItem = -1;
                        }

                        // Load the next page once the end of the list is reached.
                        if (lvEventLog.getLastVisiblePosition() == events.size() - 1) {
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Moves to the next page only when the real rows fill whole
                                    // pages. With 50 rows loaded, currentPage becomes 1 and the
                                    // limit 100. With 37 rows the database had no more, so the
                                    // same limit is simply re-read.
                                    int loaded = countEventRows();
                                    if (loaded % pageSize == 0) {
                                        currentPage = loaded / pageSize;
                                    }
                                    initEventList();
                                }
                            });
                            thread.start();
                        }
                    }

                    // On every scroll state change, the adapter's media controller is hidden if
                    // one exists.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (eventAdapter.mediaController != null)
                                eventAdapter.mediaController.hide();
                        }
                    });
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // A long press on a row opens the context menu built in onCreateContextMenu.
        registerForContextMenu(lvEventLog);

		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle(getText(R.string.clear_activity_log))
						.setMessage(getText(R.string.clear_activity_log_msg))
						.setCancelable(true)
						.setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getText(R.string.yes_caps), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Clears the selection first so it cannot point past the
										// emptied list. Database rows and files are removed before
										// the in-memory list and adapter are refreshed.
										eventAdapter.selectedItem = -1;
										deleteAllEvents();
										events.clear();
										eventAdapter.notifyDataSetChanged();
                                        if (eventAdapter.isEmpty())
                                            btnClear.setVisibility(View.GONE);
                                        else
                                            btnClear.setVisibility(View.VISIBLE);
                                    }
								}).show();
			}
		});

        // Starts a sync on entry, unless the application reports one already running.
        runSyncProcess();
        wvSubscription.setVisibility(View.GONE);

    }

    /**
     * Guarded so repeated calls, such as several pulls, never start a second sync or a second
     * progress animation while one runs.
     */
    public void runSyncProcess() {

        if (!application.isSyncRunning()) {
            application.runActivitySync(activity);
            ProgressTask task = new ProgressTask();
            task.execute();
        }

    }
		

	@Override
	public void onResume() {
		super.onResume();
        // Redraws rows on return, since the adapter's content may have changed while paused.
        eventAdapter.notifyDataSetChanged();

    }

	@Override
	public void onPause() {
        super.onPause();
        // Releases the adapter's playback surface and media player and drops the references, so
        // nothing plays or holds the player after the pause.
        if (eventAdapter.mSurfaceView != null) {
            eventAdapter.mSurfaceView.onPause();
            eventAdapter.mSurfaceView = null;
        }

        if (eventAdapter.mMediaPlayer != null) {
            eventAdapter.mMediaPlayer.stop();
            eventAdapter.mMediaPlayer.release();
            eventAdapter.mMediaPlayer = null;
        }
        eventAdapter.setSelectedItem(-1);

        try {
            // Waits 500 ms before asking whether the app is in the background. It then disconnects
            // and uninitializes the camera unless an arm or disarm operation is running.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        Guardzilla.appendLog(ex.getMessage(), activity.getClass().getSimpleName());
                    }

                    if (application.isApplicationSentToBackground(activity)) {
                        application.wentToBackground = true;
                        if (!application.isArmDisarmRunning()) {
                            application.disconnectCamera();
                            application.uninitCamera();
                        }
                    }
                }
            });
            thread.start();
        }
        catch (Exception ex) {
            Guardzilla.appendLog(ex.getMessage(), this.getClass().getSimpleName());
        }

	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        // The Delete entry is added only for long presses on the event list.
        if (v.getId() == R.id.lvEventLog) {
            menu.setHeaderTitle("Delete Activity");
            for (int i = 0; i < menuItems.size(); i++) {
                menu.add(menuItems.get(i));
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // info.position indexes events, which includes marketing rows, so positions match the
        // adapter rows.
        EventItem event = events.get(info.position);
        if (item.getTitle().equals("Delete")) {
            // Keeps the selection on the same row after removal. With row 4 selected, deleting row
            // 2 moves the selection to 3. Deleting the selected row clears it, and deleting a
            // later row leaves it unchanged.
            if (eventAdapter.selectedItem > info.position)
                eventAdapter.selectedItem -= 1;
            else if (eventAdapter.selectedItem == info.position)
                eventAdapter.selectedItem = -1;
            deleteEvent(event);
            events.remove(event);
            eventAdapter.notifyDataSetChanged();
            if (eventAdapter.isEmpty())
                btnClear.setVisibility(View.GONE);
            else
                btnClear.setVisibility(View.VISIBLE);
        }

        return true;

    }

    /**
     * Looks the record up by its id, deletes its files and then the record, and closes the data
     * source.
     */
    private void deleteEvent(EventItem eventItem) {

        EventDataSource eventsource = new EventDataSource(this);
        eventsource.open();
        DeviceEvent event = eventsource.getEventById(eventItem.EventId);
        deleteFilesForEvent(event);
        eventsource.deleteEvent(event);
        eventsource.close();

    }

    private void deleteFilesForEvent(DeviceEvent event) {

        // An event has up to three files, slots 1..3. Null or empty names are skipped. A failed
        // delete is only logged, and the event record is still deleted.
        for (int i = 0; i < 3; i++) {
            String filename = event.getFile(i + 1);
            if (filename != null && filename.length() != 0) {
                File imgFile = new File(filename);
                if (imgFile.exists()) {
                    if (!imgFile.delete())
                        Guardzilla.appendLog("The snapshot could not be deleted at " + filename);
                }
            }
        }

    }

	/**
	 * Deletes in batches of up to 50 events and re-queries until a query returns none. For 120
	 * events the batches are 50, 50 and 20, then an empty query ends the loop.
	 */
	private void deleteAllEvents() {

		EventDataSource eventsource = new EventDataSource(this);
		eventsource.open();
		// This local list shadows the field of the same name; the dialog handler clears the field
		// after this returns.
		List<DeviceEvent> events = eventsource.getAllEventsByUserID("50", application.signupPrefs.getInt("UserID", 0));
		do {
			for (int i = 0; i < events.size(); i++) {
				DeviceEvent event = events.get(i);
				deleteFilesForEvent(event);
				eventsource.deleteEvent(event);
			}
			events = eventsource.getAllEventsByUserID("50", application.signupPrefs.getInt("UserID", 0));
		} while (events.size() > 0);
		eventsource.close();

	}

    /**
     * Rebuilds the display rows from the database. It runs only on background threads and
     * publishes to events through runOnUiThread.
     */
    private void initEventList() {

        // Holding the tempEvents lock means a second caller waits until this load has finished
        // filling the list.
        synchronized (tempEvents) {
            isLoading = true;
            tempEvents.clear();

            try {
                // Subscription and opt-out state are read once per load and decide whether
                // marketing rows are inserted.
                boolean hasCloud = application.hasSubscriptions();
                boolean hasMaaS = application.hasMaaSSubscriptions();
                boolean hasOptOut = application.hasMarketingOptOut();

                EventDataSource eventsource = new EventDataSource(this);
                eventsource.open();
                // Entries held by the application as JSON are stored in the database first, so the
                // query below includes them. Missing image keys are stored as empty strings.
                JSONArray eventList = ((Guardzilla) getApplication()).getEventList();
                if (eventList != null) {
                    for (int i = 0; i < eventList.length(); i++) {
                        JSONObject event = eventList.getJSONObject(i);

                        String uid = "";
                        if (event.has("uid"))
                            uid = event.getString("uid");

                        String message = event.getString("event");
                        String date = event.getString("date");
                        String time = event.getString("time");
                        // The pattern expects a month name, day, year and a 12-hour time with
                        // AM/PM in the default locale. The parsed milliseconds are divided by 1000
                        // to store seconds. A parse failure throws into the catch below and
                        // abandons the whole load.
                        SimpleDateFormat oldDate = new SimpleDateFormat("MMMM d, yyyy hh:mm a", Locale.getDefault());

                        eventsource.createEvent(
                                0, 0,
                                oldDate.parse(String.format("%s %s", date, time)).getTime() / 1000,
                                uid, date, time, message,
                                event.has("image_1") ? event.getString("image_1") : "",
                                event.has("image_2") ? event.getString("image_2") : "",
                                event.has("image_3") ? event.getString("image_3") : "",
                                application.signupPrefs.getInt("UserID", 0));

                    }

                    // The stored events entry is removed only after the loop has inserted every
                    // entry without throwing.
                    application.getAlarmSettings().edit();
                    application.getAlarmSettings().remove("events");
                    application.getAlarmSettings().commit();
                }

                // The limit is passed as a string; currentPage 1 gives "100".
                String limit = String.format("%d", (pageSize * (currentPage + 1)));
                List<DeviceEvent> deviceevents = eventsource.getAllEventsByUserID(limit, application.signupPrefs.getInt("UserID", 0));
                eventsource.close();

                DeviceDataSource devicesource = new DeviceDataSource(this);
                devicesource.open();

                Random rand = new Random();

                if (deviceevents != null) {
                    Log.d("Guardzilla", "Found " + deviceevents.size() + " events.");
                    for (int x = 0; x < deviceevents.size(); x++) {
                        DeviceEvent event = deviceevents.get(x);
                        EventItem item = new EventItem();
                        item.EventId = event.getId();
                        item.UID = event.getUID();
                        // Only 20-character UIDs are looked up as devices. Shorter, longer or null
                        // UIDs become empty, and so does the name.
                        if (item.UID != null && item.UID.length() == 20) {
                            Device device = devicesource.getDeviceByUID(item.UID, application.signupPrefs.getInt("UserID", 0));
                            if (device != null) {
                                item.Name = device.getName();
                            } else {
                                item.Name = "";
                            }
                        } else {
                            item.UID = "";
                            item.Name = "";
                        }
                        item.Message = event.getEvent();
                        item.Time = event.getTime();
                        item.Date = event.getDate();
                        tempEvents.add(item);
                        // Every fifth entry is followed by a marketing item for a service the user lacks.
                        if (((x + 1) % 5 == 0) && ((!hasMaaS || !hasCloud) && !hasOptOut)) {
                            int random;
                            EventItem marketing = new EventItem();
                            marketing.Message = "marketing";
                            marketing.EventId = 0;
                            marketing.UID = "";
                            // The offer is drawn from the services the user lacks. With neither
                            // service, 1–33 gives monitoring, 34–66 cloud and 67–100 gz360. With
                            // one service missing, 1–50 picks it and 51–100 picks gz360.
                            if (!hasMaaS && !hasCloud) {
                                random = rand.nextInt(100) + 1;
                                if (random <= 33) {
                                    marketing.UID = "event_history_monitoring.html";
                                    marketing.Name = "monitoring";
                                } else if (random <= 66) {
                                    marketing.UID = "event_history_cloud.html";
                                    marketing.Name = "cloud";
                                } else {
                                    marketing.UID = "event_history_gz360.html";
                                    marketing.Name = "gz360";
                                }
                            } else if (!hasMaaS) {
                                random = rand.nextInt(100) + 1;
                                if (random <= 50) {
                                    marketing.UID = "event_history_monitoring.html";
                                    marketing.Name = "monitoring";
                                } else {
                                    marketing.UID = "event_history_gz360.html";
                                    marketing.Name = "gz360";
                                }
                            } else if (!hasCloud) {
                                random = rand.nextInt(100) + 1;
                                if (random <= 50) {
                                    marketing.UID = "event_history_cloud.html";
                                    marketing.Name = "cloud";
                                } else {
                                    marketing.UID = "event_history_gz360.html";
                                    marketing.Name = "gz360";
                                }
                            } else {
                                marketing.UID = "event_history_gz360.html";
                                marketing.Name = "gz360";
                            }
                            tempEvents.add(marketing);
                        }
                    }
                }

                devicesource.close();
                // Publishing is skipped when both lists have the same length and the same EventId
                // at every index. Marketing rows all carry id 0, so a new random choice of offer
                // alone does not trigger a refresh.
                boolean doExit = true;
                if (tempEvents.size() == events.size()) {
                    for (int i = 0; i < events.size(); i++) {
                        if (tempEvents.get(i).EventId != events.get(i).EventId) {
                            doExit = false;
                            break;
                        }
                    }
                } else {
                    doExit = false;
                }
                // The copy runs on the UI thread because events backs the adapter. isLoading is
                // cleared only after the copy, after this lock has been released.
                if (!doExit) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (events == null)
                                events = new ArrayList<>();
                            else
                                events.clear();
                            events.addAll(tempEvents);
                            eventAdapter.notifyDataSetChanged();
                            if (eventAdapter.isEmpty())
                                btnClear.setVisibility(View.GONE);
                            else
                                btnClear.setVisibility(View.VISIBLE);
                            isLoading = false;
                        }
                    });
                } else {
                    isLoading = false;
                }
            } catch (Exception ex) {
                isLoading = false;
                Guardzilla.appendLog(Arrays.toString(ex.getStackTrace()), activity.getClass().getSimpleName());
            }
        }

    }

    /**
     * Touches that land on the adapter's video surface are forwarded to it. The list is told not
     * to intercept and swipe refresh is turned off, so gestures on the video neither scroll nor
     * refresh.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean result = true;
        if (eventAdapter.mSurfaceView != null) {
            Rect surfaceRect = new Rect();
            eventAdapter.mSurfaceView.getHitRect(surfaceRect);
            int[] listViewCoords = new int[2];
            lvEventLog.getLocationOnScreen(listViewCoords);
            // Raw screen coordinates minus the list's screen position give coordinates relative to
            // the list, which are compared with the surface's hit rectangle.
            int xPos = (int)event.getRawX() - listViewCoords[0];
            int yPos = (int)event.getRawY() - listViewCoords[1];
            // Returning false for touches on the surface reports them as not consumed here.
            // Touches elsewhere restore interception and swipe refresh.
            if (surfaceRect.contains(xPos, yPos)) {
                eventAdapter.mSurfaceView.dispatchTouchEvent(event);
                lvEventLog.requestDisallowInterceptTouchEvent(true);
                srlSwipeRefresh.setEnabled(false);
                result = false;
            }
            else {
                lvEventLog.requestDisallowInterceptTouchEvent(false);
                srlSwipeRefresh.setEnabled(true);
            }
        }

        return result;

    }


	/**
	 * Press feedback for image buttons: a color filter is applied on press, and a click fires only
	 * when the finger lifts inside the pressed bounds.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The bounds are stored in parent coordinates, so the lift point is converted the same
			// way below by adding the view's left and top.
			touchArea = new Rect(view.getLeft(), view.getTop(), view.getRight(),
					view.getBottom());
			ImageView image = (ImageView) view;
			image.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
			image.invalidate();
			break;
		case MotionEvent.ACTION_UP:
			// ACTION_UP falls through into ACTION_CANCEL, so the filter is cleared on every
			// release, whether or not the click fired.
			if (touchArea.contains(view.getLeft() + (int) event.getX(),
					view.getTop() + (int) event.getY())) {
				this.onClick(view);
			}
		case MotionEvent.ACTION_CANCEL:
			image = (ImageView) view;
			image.getDrawable().clearColorFilter();
			view.invalidate();
			break;
		}
		return true;
	}

	/**
	 * Only the back button leads anywhere; it opens the main screen and finishes this one.
	 */
	@Override
	public void onClick(View view) {
		Intent intent = null;

		switch (view.getId()) {
		case R.id.btnBack:
			intent = new Intent(getApplicationContext(), MainActivity.class);
			break;
		}

		if (intent != null) {
            // The sync listener is unregistered before leaving, so sync callbacks stop reaching
            // this activity.
            application.syncHandler.unregisterListener(this);
			startActivity(intent);
			finish();
		}
	}

    /**
     * The system back key takes the same path as the on-screen back button.
     */
    @Override
    public void onBackPressed() {

        onClick(btnBackActivityLog);

    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		EventItem event = (EventItem) parent.getItemAtPosition(position);
		DeviceDataSource deviceSource = new DeviceDataSource(this);
		deviceSource.open();
        int userID = application.signupPrefs.getInt("UserID", 0);
		// Marketing rows and rows with discarded UIDs have an empty UID, and whatever this lookup
		// returns for it decides the branch below.
		Device device = deviceSource.getDeviceByUID(event.UID, userID);
		deviceSource.close();
		switch (event.Message) {
            case "Video Received":
                // Devices of type 4 or 6 open a separate detail screen. Other videos expand inline
                // in the list through the adapter's selection.
                if (device != null && (device.getType() == 4 || device.getType() == 6)) {
					Intent i = new Intent(this, ActivityInformationSKL360Activity.class);
                    application.syncHandler.unregisterListener(this);
					i.putExtra("eventId", event.EventId);
					startActivity(i);
				}
				else {
					// The position is copied into a local variable so the delayed runnable can use
					// it.
					int selected = position;
					eventAdapter.setSelectedItem(position);
					eventAdapter.notifyDataSetChanged();

					// The scroll is posted 100 ms after the data change, and then smoothly brings
					// the expanded row into view.
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							lvEventLog.smoothScrollToPosition(selected);
						}
					}, 100);
				}
			break;
		// Alarm state events and marketing rows have no detail view, so a tap does nothing.
		case "Alarm Set":
		case "Alarm Armed":
		case "Alarm Disarmed":
		case "marketing":
			break;
		default:
            // Every other message opens a detail screen chosen by device type, passing the
            // database id. The sync listener is unregistered first.
            if (device != null && (device.getType() == 4 || device.getType() == 6)) {
                Intent i = new Intent(this, ActivityInformationSKL360Activity.class);
                application.syncHandler.unregisterListener(this);
                i.putExtra("eventId", event.EventId);
                startActivity(i);
            }
            else {
                Intent i = new Intent(this, ActivityInformationActivity.class);
                application.syncHandler.unregisterListener(this);
                i.putExtra("eventId", event.EventId);
                startActivity(i);
            }
            break;
		}
	}

    /**
     * Animates the progress bar for as long as the application reports a sync running, then
     * triggers a final reload.
     */
    private class ProgressTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            Log.d("Guardzilla", "Showing the progress indicator.");
            syncStatus.setVisibility(View.VISIBLE);

        }

        @Override
        protected Void doInBackground(Void... params) {

            Log.d("Guardzilla", "Starting the progress indicator task.");
            // Polls every 50 ms. Each pass posts one step to the UI thread, since only that thread
            // may change the bar.
            while (application.isSyncRunning()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The value wraps after 100, so it runs 99, 100, 0. A full cycle takes
                            // 101 steps, about 5 seconds.
                            int progress = syncStatus.getProgress();
                            if (progress == 100)
                                syncStatus.setProgress(0);
                            else
                                syncStatus.setProgress(progress + 1);
                        }
                        catch (Exception ex) {
                            Log.d("Guardzilla", ex.getMessage());
                        }
                    }
                });
                try {
                    Thread.sleep(50);
                }
                catch (InterruptedException e) {
                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), activity.getClass().getSimpleName());
                }
            }
            Log.d("Guardzilla", "Completed the progress indicator task.");

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            Log.d("Guardzilla","Hiding the progress indicator.");
            // The reload runs when the sync ends, and also when the sync was already finished
            // before the task started.
            sendActivityUpdateComplete();
            syncStatus.setVisibility(View.GONE);

        }

    }

    /**
     * Called during a sync. It reloads on a new thread unless the selected row is visible or a
     * load is already running.
     */
    @Override
    public void sendActivityUpdateReceived() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Get first and last visible position so we avoid any UI problems if events are updated.
                int start = lvEventLog.getFirstVisiblePosition();
                int end = lvEventLog.getLastVisiblePosition();
                // With no selection, selectedItem is -1, which is below any first visible
                // position, so the reload goes ahead.
                if (eventAdapter.selectedItem <= end && eventAdapter.selectedItem >= start)
                    eventsUpdated = true;
                else {
                    eventsUpdated = false;
                    if (!isLoading) {
                        Log.d("Guardzilla", "Got the sync update event.");
                        initEventList();
                    }
                }
            }
        });
        thread.start();

    }

    /**
     * Called when a sync ends, including from ProgressTask. It behaves like the update callback,
     * but it may also advance the page first.
     */
    @Override
    public void sendActivityUpdateComplete() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Get first and last visible position so we avoid any UI problems if events are updated.
                int start = lvEventLog.getFirstVisiblePosition();
                int end = lvEventLog.getLastVisiblePosition();
                if (eventAdapter.selectedItem <= end && eventAdapter.selectedItem >= start)
                    eventsUpdated = true;
                else {
                    if (!isLoading) {
                        eventsUpdated = false;
                        Log.d("Guardzilla", "Got the sync complete event.");
                        int loaded = countEventRows();
                        // The page advances only when the list is scrolled to its last row and the
                        // real rows fill whole pages. With 100 real rows and the last row visible,
                        // currentPage becomes 2 and the next limit is 150.
                        if (lvEventLog.getLastVisiblePosition() == events.size() - 1 && loaded % pageSize == 0) {
                            currentPage = loaded / pageSize;
                        }
                        initEventList();
                    }
                }
            }
        });
        thread.start();

    }

}
