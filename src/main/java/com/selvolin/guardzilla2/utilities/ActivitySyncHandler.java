/*
 * Downloads activity records for the current user's devices on a background thread and stores them
 * in the local event database. start() runs one worker at a time. The worker reads the user's
 * device UIDs from DeviceDataSource and asks RestHandler.getVideoInformation for records in
 * repeated batches. It decodes any attached images to files, creates or updates events through
 * EventDataSource, and then deletes events older than the server's retention period. The listeners
 * registered here are shared with the worker: each record with a DateTimeStamp triggers
 * sendActivityUpdateReceived, and every run that passes the ID check ends with
 * sendActivityUpdateComplete. stop() signals the worker, interrupts it and waits for it to end.
 */
package com.selvolin.guardzilla2.utilities;

import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.database.Device;
import com.selvolin.guardzilla2.database.DeviceDataSource;
import com.selvolin.guardzilla2.database.DeviceEvent;
import com.selvolin.guardzilla2.database.EventDataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivitySyncHandler {
	// Activity Sync //
	private ThreadActivitySync m_syncThread = null;

	/**
	 * The list is synchronized because registration can happen on other threads while the worker
	 * reads it.
	 */
	private final List<IActivitySyncListener> mSyncListeners = Collections.synchronizedList(new Vector<IActivitySyncListener>());

	public ActivitySyncHandler() {

	}
	
	/***************************************************************
	 * Wrapper methods for listeners
	 ***************************************************************/

	public boolean registerListener(IActivitySyncListener listener) {
		// Returns true only when the listener was actually added; registering an equal listener a
		// second time leaves the list unchanged and returns false.
		boolean result = false;

		if (!mSyncListeners.contains(listener)) {
			mSyncListeners.add(listener);
			result = true;
		}

		return (result);
	}
	
	/**
	 * Returns false when the listener was not registered, leaving the list untouched.
	 */
	public boolean unregisterListener(IActivitySyncListener listener) {
		boolean result = false;

		if (mSyncListeners.contains(listener)) {
			mSyncListeners.remove(listener);
			result = true;
		}
		
		return (result);
	}

	/**
	 * False both before any start and after the worker's run() has returned, and in either case
	 * start() will launch a new worker.
	 */
	public boolean isRunning() {
		return (m_syncThread != null && m_syncThread.isAlive());
	}

	/***************************************************************
	 * Activity Sync Methods
	 ***************************************************************/

	/**
	 * Starts a thread that downloads the activity records for the user's devices.
	 *
	 * @param userID          - User ID
	 * @param mobileDeviceID  - Mobile Device ID
	 * @param context         - Context
	 */
	public void start(int userID, int mobileDeviceID, Guardzilla context) {
		Log.i("Guardzilla", "=== Starting Activity Sync Handler ===");

		// A new worker is created only when none exists or the last one has finished. A call made
		// while a worker is alive does nothing, and its IDs and context are not passed to the
		// running worker.
		if (m_syncThread == null) {
			m_syncThread = new ThreadActivitySync(userID, mobileDeviceID, context);
			m_syncThread.start();
		}
		else if (!m_syncThread.isAlive()) {
			m_syncThread = new ThreadActivitySync(userID, mobileDeviceID, context);
			m_syncThread.start();
		}
	}

	public void stop() {
		Log.i("Guardzilla", "=== Stopping Arm/Disarm Handler ===");

		// Clearing the worker's running flag makes its batch loop stop at the next check.
		// interrupt() wakes it from Thread.sleep, which throws into the catch block of run(), and
		// join() blocks the caller until run() returns, including the final listener callbacks.
		if (m_syncThread != null)
			m_syncThread.stopThread();

		if (m_syncThread != null && m_syncThread.isAlive()) {
			try {
				m_syncThread.interrupt();
				m_syncThread.join();
			}
			catch (InterruptedException e) {
				// If the calling thread is itself interrupted while joining, the wait ends early
				// and the reference is still cleared below.
				Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), this.getClass().getSimpleName());
			}
		}

		// Clearing the reference makes the next start() create a fresh worker.
		m_syncThread = null;
	}

	private class ThreadActivitySync extends Thread {
		private final Object m_threadSync = new Object();
		/**
		 * Set to true once run() passes the ID check and back to false on exit or in stopThread;
		 * the batch loop checks it before fetching each new batch.
		 */
		private boolean m_isRunning = false;

		private int m_userID = -1;
		private int m_mobileDeviceID = -1;

		/**
		 * The cap is checked only after a whole batch has been processed, so the count can go past
		 * it. For example, with batches of 20 the first batch leaves 20, a second batch is
		 * fetched, and the run ends at 40.
		 */
		private int MAX_SYNC_ITEMS = 25;         // stop requesting more batches after this many items

		private final Guardzilla m_context;

		public ThreadActivitySync(int userID, int mobileDeviceID, Guardzilla context) {
			m_userID = userID;
			m_mobileDeviceID = mobileDeviceID;

			m_context = context;
		}

		public void stopThread() {
			m_isRunning = false;

			// notify that we should stop
			synchronized (m_threadSync) {
				m_threadSync.notify();
			}
		}

		public void run() {
			// Non-positive IDs end the run at once, with no request, no report log and no listener
			// callback.
			if (m_userID <= 0 || m_mobileDeviceID <= 0) {
				m_isRunning = false;
				return;
			}

			Log.i("Guardzilla", "=== Entering Activity Sync Loop ===");
			m_isRunning = true;

			int countSync = 0;

			try {
				JSONObject jsonVideoList;

				Guardzilla.appendLog("Requesting the first batch of activity records.");

				DeviceDataSource deviceDataSource = new DeviceDataSource(m_context);
				deviceDataSource.open();

				// The UIDs of every device stored for this user go with each request, and the
				// request is still made when the list is empty.
				List<Device> values = deviceDataSource.getAllDevicesForUserID(m_userID);
				deviceDataSource.close();

				List<String> listUIDs = new ArrayList<>();

				for (int i = 0; i < values.size(); i++)
					listUIDs.add(values.get(i).getUID());

				jsonVideoList = RestHandler.getVideoInformation(m_userID, m_mobileDeviceID, listUIDs);

				// A null response is reported as a failure, using the current camera's UID and
				// session mode, or an empty UID and -1 when there is no camera. In this case
				// expired events are not purged.
				if (jsonVideoList == null) {
					int logInfoSessionMode = -1;
					String logInfoUid = "";

					if (m_context.getCamera() != null) {
						logInfoSessionMode = m_context.getCamera().getSessionMode();
						logInfoUid = m_context.getCamera().getUID();
					}

					m_context.addReportLog("Activity Log Fail", logInfoUid, logInfoSessionMode);
					Guardzilla.appendLog("An error occurred retrieving the activity records.");
				} else {
					// DaysRetained is read before any batch is processed and used only for the
					// purge at the end. If the key is missing the call throws into the catch
					// block, so no records are stored.
					int daysRetained = jsonVideoList.getInt("DaysRetained");

					JSONArray jsonArray = jsonVideoList.getJSONArray("Alarms");
					assert jsonArray != null;

					// The loop keeps going while the last batch was non-empty, the worker has not
					// been stopped and the context's wentToBackground flag is false. An empty
					// first Alarms array goes straight to the purge.
					while (jsonArray.length() > 0 && m_isRunning && !m_context.wentToBackground) {
						// loop through each item on that array
						for (int i = 0; i < jsonArray.length(); i++) {
							// get the json object
							JSONObject object = jsonArray.getJSONObject(i);

							// Records without DateTimeStamp are skipped entirely: they are not
							// counted, not stored and not reported to listeners.
							if (object.has("DateTimeStamp")) {
								// count synced items
								countSync++;

								// properties
								long timeStamp = object.getInt("DateTimeStamp");
								// timeStamp is in seconds; it is multiplied by 1000 for the Date
								// below and also names the image files, for example
								// 1500000000_1.jpg.
								long alarmID = object.getLong("AlarmID");

								long eventHistoryID = 0;
								// EventHistoryLogID is optional and stored as 0 when absent. The
								// other fields read here throw if they are missing, which ends the
								// whole run in the catch block.
								if (object.has("EventHistoryLogID"))
									eventHistoryID = object.getLong("EventHistoryLogID");

								String event = object.getString("EventType");
								String deviceID = object.getString("DeviceUID");

								// extra info for files
								SimpleDateFormat date_format = new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault());
								// The date and time strings use the device's default locale and
								// time zone and are stored with the event as text.
								SimpleDateFormat time_format = new SimpleDateFormat("hh:mm a", Locale.getDefault());

								// default event text, replaced below depending on the event type
								String event_type = "Motion Detected";

								// open the event store
								EventDataSource eventsource = new EventDataSource(m_context.getApplicationContext());
								// The store is opened and closed for each record, even when no SD
								// card is available and nothing is written.
								eventsource.open();

								// event time in milliseconds
								Date event_date = new Date(timeStamp * 1000L);

								// look up an existing motion event near this time
								DeviceEvent existingEvent = eventsource.getEventByTimeIntervalForMotion(timeStamp, m_userID, deviceID);

								// Without valid external storage the record is still counted and
								// reported to listeners, but no event is created or updated.
								boolean isSDCardAvailable = Guardzilla.isSDCardValid();

								if (isSDCardAvailable) {
									// snapshot folder where all images from recordings are stored
									File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Snapshot/");
									File guardzillaFolder = new File(folder.getAbsolutePath() + "/Guardzilla");

									// The parent folder is created first because mkdir creates
									// only one directory level.
									if (!folder.exists()) {
										try {
											folder.mkdir();
										} catch (SecurityException e) {
											Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), this.getClass().getSimpleName());
										}
									}

									if (!guardzillaFolder.exists()) {
										try {
											guardzillaFolder.mkdir();
										} catch (SecurityException e) {
											Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), this.getClass().getSimpleName());
										}
									}

									// list of files to save
									List<String> listFiles = new ArrayList<>();

									// Camera Image
									if (object.has("File1") && object.getString("File1").length() > 0) {
										// Malformed Base64 throws IllegalArgumentException, which
										// ends the run through the catch block.
										byte[] btImageA = Base64.decode(object.getString("File1"), Base64.DEFAULT);

										String fileA = String.format(Locale.getDefault(), "%s/%d_1.jpg", guardzillaFolder.getAbsoluteFile(), timeStamp);

										Guardzilla.saveFile(fileA, btImageA);
										listFiles.add(fileA);
									}

									// For video, slots 2 and 3 hold the alarm ID and duration
									// instead of image paths; slot 1 stays empty without File1.
									if (event.equalsIgnoreCase("video")) {
										event_type = "Video Received";
										// Duration is required for video records; if it is missing
										// the call throws and ends the run.
										int videoDuration = object.getInt("Duration");

										String fileV = String.valueOf(alarmID);
										if (listFiles.isEmpty())
											listFiles.add("");
										listFiles.add(fileV);
										listFiles.add(String.valueOf(videoDuration));
									} else if (event.equalsIgnoreCase("arm") || event.equalsIgnoreCase("auto-arm")) {
										event_type = "Alarm Set";
									} else if (event.equalsIgnoreCase("disarm") || event.equalsIgnoreCase("auto-disarm")) {
										event_type = "Alarm Disarmed";
									}

									// Images are appended in order, so if File2 is absent then
									// File3 takes slot 2: a slot's position reflects which files
									// existed, not their names.
									if (!event_type.equalsIgnoreCase("Video Received")) {
										// validate and save camera image
										if (object.has("File2") && object.getString("File2").length() > 0) {
											byte[] btImageB = Base64.decode(object.getString("File2"), Base64.DEFAULT);

											String fileB = String.format(Locale.getDefault(), "%s/%d_2.jpg", guardzillaFolder.getAbsoluteFile(), timeStamp);

											Guardzilla.saveFile(fileB, btImageB);
											listFiles.add(fileB);
										}

										// validate and save camera image
										if (object.has("File3") && object.getString("File3").length() > 0) {
											byte[] btImageC = Base64.decode(object.getString("File3"), Base64.DEFAULT);

											String fileC = String.format(Locale.getDefault(), "%s/%d_3.jpg", guardzillaFolder.getAbsoluteFile(), timeStamp);

											Guardzilla.saveFile(fileC, btImageC);
											listFiles.add(fileC);
										}
									}

									// An event found near this time is updated only when both its
									// event text and its UID match, ignoring case. Any mismatch
									// creates a second event beside it. Slots past
									// listFiles.size() are passed as null.
									if (existingEvent == null) {
										eventsource.createEvent(alarmID, eventHistoryID, timeStamp, deviceID, date_format.format(event_date), time_format.format(event_date), event_type,
												listFiles.size() >= 1 ? listFiles.get(0) : null, listFiles.size() >= 2 ? listFiles.get(1) : null, listFiles.size() >= 3 ? listFiles.get(2) : null,
												m_userID);
									} else if (existingEvent.getEvent().toLowerCase().equals(event_type.toLowerCase()) && existingEvent.getUID().equalsIgnoreCase(deviceID)) {
										// The update passes all three file slots, with null for
										// any slot that has no new file.
										existingEvent.setEvent(event_type);
										existingEvent.setEventHistoryId(eventHistoryID);
										existingEvent.setFile(listFiles.size() >= 1 ? listFiles.get(0) : null, 1);
										existingEvent.setFile(listFiles.size() >= 2 ? listFiles.get(1) : null, 2);
										existingEvent.setFile(listFiles.size() >= 3 ? listFiles.get(2) : null, 3);
										eventsource.updateEvent(existingEvent);    // update event
									} else {
										eventsource.createEvent(alarmID, eventHistoryID, timeStamp, deviceID, date_format.format(event_date), time_format.format(event_date), event_type,
												listFiles.size() >= 1 ? listFiles.get(0) : null, listFiles.size() >= 2 ? listFiles.get(1) : null, listFiles.size() >= 3 ? listFiles.get(2) : null,
												m_userID);
									}
								}

								eventsource.close();

								// Listeners are called on this worker thread, once for each record
								// with a DateTimeStamp, whether or not anything was stored.
								for (int j = 0; j < mSyncListeners.size(); j++)
									mSyncListeners.get(j).sendActivityUpdateReceived();
							}
						}

						// Reaching the cap ends the loop by swapping in an empty array. Otherwise
						// the worker waits one second and asks again with the same arguments, and
						// a null reply or one without Alarms also ends the loop.
						if (countSync >= MAX_SYNC_ITEMS)
							jsonArray = new JSONArray();
						else {
							Thread.sleep(1000);

							jsonVideoList = RestHandler.getVideoInformation(m_userID, m_mobileDeviceID, listUIDs);

							if (jsonVideoList != null && jsonVideoList.has("Alarms"))
								jsonArray = jsonVideoList.getJSONArray("Alarms");
							else
								jsonArray = new JSONArray();
						}
					}

					Guardzilla.appendLog("Completed current sync process. Count (" + countSync + "), Status (" + m_isRunning + ")");

					int logInfoSessionMode = -1;
					String logInfoUid = "";

					if (m_context.getCamera() != null) {
						logInfoSessionMode = m_context.getCamera().getSessionMode();
						logInfoUid = m_context.getCamera().getUID();
					}

					// Success is reported and the purge runs however the loop ended, including
					// after a stop or when the app went to the background.
					m_context.addReportLog("Activity Log Success", logInfoUid, logInfoSessionMode);

					// The cutoff is in epoch seconds: with DaysRetained 7, 7*86400 = 604800
					// seconds are subtracted from now. The product is computed in int, so it stays
					// exact only for DaysRetained up to 24855.
					long timeExpired = (System.currentTimeMillis() / 1000L) - (daysRetained * 60 * 60 * 24);     // seconds in the retention period

					EventDataSource eventsource = new EventDataSource(m_context.getApplicationContext());
					eventsource.open();
					eventsource.deleteExpiredEvents(timeExpired);
					eventsource.close();
				}
			}
			catch (Exception e) {
				// Any exception, such as an interrupt from stop() during the sleep or a missing
				// JSON field, reports a failure and skips the purge. Images and events already
				// written are kept.
				int logInfoSessionMode = -1;
				String logInfoUid = "";

				if (m_context.getCamera() != null) {
					logInfoSessionMode = m_context.getCamera().getSessionMode();
					logInfoUid = m_context.getCamera().getUID();
				}

				m_context.addReportLog("Activity Log Fail", logInfoUid, logInfoSessionMode);

				Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), this.getClass().getSimpleName());
				Guardzilla.appendLog(e.getMessage());
			}

			// The loop works on a snapshot array, so a listener can unregister during its callback
			// without disturbing it.
			for (IActivitySyncListener listener : mSyncListeners.toArray(new IActivitySyncListener[0]))
				listener.sendActivityUpdateComplete();

			m_isRunning = false;
			Log.i("Guardzilla", "=== Exiting Activity Sync Loop ===");
		}
	}
}
