/*
 * Stores DeviceEvent rows in the events table and reads them back: writes build ContentValues by
 * column name, and reads run a query, map each row with getEventFromCursor, then close the cursor.
 * createEvent deduplicates on a nonzero alarm id by updating the matching row instead of
 * inserting. Lookups by time window return the first row found in a fixed range around a given
 * time_interval, and list queries return newest first with an optional row limit given as a
 * string.
 */
package com.selvolin.guardzilla2.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Events live in the database of EventSQLiteHelper, separate from the devices helper. open()
 * must run first.
 */
public class EventDataSource {
	
		  // Database fields
		  private SQLiteDatabase database;
		  private final EventSQLiteHelper dbHelper;
		  
		  /**
		   * Projection used by every query; eventhistorylog_id is the column behind the event
		   * history id field.
		   */
		  private final String[] columns = {
		          "_id",
		          "alarm_id",
		          "eventhistorylog_id",
		          "time_interval",
		          "uid",
		          "date",
		          "time",
		          "event",
		          "file1",
		          "file2",		          
		          "file3",
		          "userid",
		          "videosaved"
		  };

		  public EventDataSource(Context context) {
			  dbHelper = new EventSQLiteHelper(context);
		  }

		  public void open() throws SQLException {
			database = dbHelper.getWritableDatabase();
		  }

		  public void close() {
		    dbHelper.close();
		  }
		  
		  /**
		   * Returns the first row with this alarm id or null; createEvent relies on it to find an
		   * event already stored.
		   */
		  private DeviceEvent getEventByAlarmId(long alarm_id) {
			  DeviceEvent devent = null;
			  Cursor cursor = database.query("events", columns, "alarm_id = "+alarm_id, null, null, null, null);		
			  cursor.moveToFirst();
			    if (!cursor.isAfterLast()) {
			      devent = getEventFromCursor(cursor);
			    }
			    cursor.close();
			    return devent;		  
		  }

		  /**
		   * Returns null when no row has this _id.
		   */
		  public DeviceEvent getEventById(long id) {
			  DeviceEvent devent = null;
			  Cursor cursor = database.query("events", columns, "_id = "+id, null, null, null, null);		
			  cursor.moveToFirst();
			    if (!cursor.isAfterLast()) {
			      devent = getEventFromCursor(cursor);
			    }
			    cursor.close();
			    return devent;		  
		  }
		  
		  /**
		   * Matches events within 15 of time_interval on either side, inclusive since BETWEEN
		   * includes both ends, for the same user and uid, skipping rows whose event is "Image
		   * Taken". For 1000 the range is 985 to 1015. There is no ORDER BY, so if several rows
		   * fall in the window any one of them may come back.
		   */
		  public DeviceEvent getEventByTimeIntervalForMotion(long time_interval, int userid, String uid) {
			  DeviceEvent devent = null;
			  Cursor cursor = database.query("events", columns, "time_interval BETWEEN ? AND ?" 
			  +" AND event <> ?"
			  +" AND userid = ?"
			  +" AND uid = ?"
					  , new String[]{Long.toString(time_interval - 15), Long.toString(time_interval + 15),"Image Taken", Integer.toString(userid), uid}, null, null, null);		
			  cursor.moveToFirst();
			    if (!cursor.isAfterLast()) {
			      devent = getEventFromCursor(cursor);
			    }
			    cursor.close();
			    return devent;		  
		  }

		  /**
		   * Removes every event whose time_interval is strictly below expires, across all users
		   * and devices; expires must use the same units as time_interval.
		   */
		  public void deleteExpiredEvents(long expires) {
			    database.delete("events", "time_interval"
				        + " < " + expires, null);		  
		  }
		  
		  /**
		   * Wider window of 30 on each side with no user, uid or event filter, so 1000 matches 970
		   * to 1030 from any device; returns the first row found or null.
		   */
		  public DeviceEvent getEventByTimeInterval(long time_interval) {
			  DeviceEvent devent = null;
			  Cursor cursor = database.query("events", columns, "time_interval BETWEEN ? AND ? ", new String[]{Long.toString(time_interval - 30), Long.toString(time_interval + 30)}, null, null, null);		
			  cursor.moveToFirst();
			    if (!cursor.isAfterLast()) {
			      devent = getEventFromCursor(cursor);
			    }
			    cursor.close();
			    return devent;		  
		  }		  
		  
		  /**
		   * Always inserts when alarm_id is 0, since 0 skips the lookup, so such events are never
		   * merged. With a nonzero alarm_id that already exists, every field of that row is
		   * replaced except _id and videosaved, which keeps its stored value; a new row starts
		   * with videosaved 0.
		   */
		  public DeviceEvent createEvent(long alarm_id,
				                         long event_history_id,
				                         long time_interval,
				                         String uid, 
				                         String date, 
				                         String time, 
				                         String event, 
				                         String f1, 
				                         String f2, 
				                         String f3, 
				                         int userid) {
			    ContentValues values = new ContentValues();
			    values.put("alarm_id", alarm_id);
			    values.put("eventhistorylog_id", event_history_id);
			    values.put("time_interval", time_interval);
			    values.put("uid", uid);
			    values.put("date", date);
			    values.put("time", time);
			    values.put("event", event);
			    values.put("file1", f1);
			    values.put("file2", f2);
			    values.put("file3", f3);
			    values.put("userid", userid);
			    values.put("videosaved", 0);
			    
			    DeviceEvent devent = null;
			    
			    if (alarm_id!=0) {
			    	devent = getEventByAlarmId(alarm_id);
			    }

			    if (devent==null) {
				    long insertId = database.insert("events", null,
				        values);
				    // Reads the inserted row back so the returned object carries its assigned _id.
				    Cursor cursor = database.query("events", columns, "_id = " + insertId, null, null, null, null);
				    cursor.moveToFirst();
				    devent = getEventFromCursor(cursor);
				    cursor.close();
			    } else {
			    	//If it already exists, just update the details.
			    	devent.setAlarmId(alarm_id);
			    	devent.setEventHistoryId(event_history_id);
			    	devent.setTimeInterval(time_interval);
			    	devent.setUID(uid);
			    	devent.setDate(date);
			    	devent.setTime(time);
			    	devent.setEvent(event);
			    	devent.setFile(f1, 1);
			    	devent.setFile(f2, 2);
			    	devent.setFile(f3, 3);
			    	devent.setUserId(userid);
			    	updateEvent(devent);
			    }
			    
			    return devent;
		  }

		  /**
		   * Writes every column including videosaved for the row with this _id and returns the
		   * count changed, 0 when the id is not stored.
		   */
		  public int updateEvent(DeviceEvent devent) {
			    ContentValues values = new ContentValues();
			    values.put("alarm_id", devent.getAlarmId());
			    values.put("eventhistorylog_id", devent.getEventHistoryId());
			    values.put("time_interval", devent.getTimeInterval());
			    values.put("uid", devent.getUID());
			    values.put("date", devent.getDate());
			    values.put("time", devent.getTime());
			    values.put("event", devent.getEvent());
			    values.put("file1", devent.getFile(1));
			    values.put("file2", devent.getFile(2));
			    values.put("file3", devent.getFile(3));
			    values.put("userid", devent.getUserId());
			    values.put("videosaved", devent.getVideoSaved());
			    
			    return database.update("events", values, "_id = "+devent.getId(), null);		  
		  }
		  
		  /**
		   * Deletes by _id only.
		   */
		  public void deleteEvent(DeviceEvent devent) {
		    long id = devent.getId();		  
		    database.delete("events", "_id"
			        + " = " + id, null);
		  }
		  
		  /**
		   * Passes "0", which the two-argument form treats as no limit.
		   */
		  public List<DeviceEvent> getEventsByUID(String uid) {
			  return getEventsByUID(uid, "0");
		  }

		  /**
		   * The limit goes to SQLite as LIMIT text, so "20" returns the 20 newest events for this
		   * uid by time_interval, and "0" takes the branch with no limit. limit must not be null,
		   * since equals is called on it.
		   */
		  public List<DeviceEvent> getEventsByUID(String uid, String limit) {
		    List<DeviceEvent> events = new ArrayList<DeviceEvent>();

		    Cursor cursor;
		    if (limit.equals("0")) {
		    	cursor = database.query("events", columns, "uid = ?", new String[]{String.valueOf(uid)}, null, null, "time_interval DESC");
		    } else {
		    	cursor = database.query("events", columns, "uid = ?", new String[]{String.valueOf(uid)}, null, null, "time_interval DESC", limit);
		    }
		    cursor.moveToFirst();
		    
		    while (!cursor.isAfterLast()) {
		    	DeviceEvent event = getEventFromCursor(cursor);
		    	events.add(event);
		    	cursor.moveToNext();
		    }
		    // Make sure to close the cursor
		    cursor.close();
		    return events;             
		  }
		    
		  /**
		   * Same limit rule as getEventsByUID, over all users and devices.
		   */
		  public List<DeviceEvent> getAllEvents(String limit) {
			    List<DeviceEvent> events = new ArrayList<DeviceEvent>();

			    Cursor cursor;
			    if (limit.equals("0")) {
			    	 cursor = database.query("events", columns, null, null, null, null, "time_interval DESC");
			    } else {
			    	 cursor = database.query("events", columns, null, null, null, null, "time_interval DESC", limit);			    	 
			    }
			    cursor.moveToFirst();

			    while (!cursor.isAfterLast()) {
			      DeviceEvent event = getEventFromCursor(cursor);
			      events.add(event);
			      cursor.moveToNext();
			    }
			    // Make sure to close the cursor
			    cursor.close();
			    return events;
		  }
		  
		  /**
		   * Same limit rule, filtered to one user.
		   */
		  public List<DeviceEvent> getAllEventsByUserID(String limit, int userid) {
		    List<DeviceEvent> events = new ArrayList<DeviceEvent>();

		    Cursor cursor;
		    if (limit.equals("0")) {
		    	 cursor = database.query("events", columns, "userid = "+ userid, null, null, null, "time_interval DESC");
		    } else {
		    	 cursor = database.query("events", columns, "userid = "+ userid, null, null, null, "time_interval DESC", limit);
		    }
		    cursor.moveToFirst();

		    while (!cursor.isAfterLast()) {
		      DeviceEvent event = getEventFromCursor(cursor);
		      events.add(event);
		      cursor.moveToNext();
		    }
		    // Make sure to close the cursor
		    cursor.close();
		    return events;
		  }

		  /**
		   * The cursor must be on a row; each column is looked up by name, so all of them must be
		   * in the columns projection.
		   */
		  private DeviceEvent getEventFromCursor(Cursor cursor) {
			DeviceEvent devent = new DeviceEvent();
		    devent.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		    devent.setAlarmId(cursor.getLong(cursor.getColumnIndex("alarm_id")));
		    devent.setEventHistoryId(cursor.getLong(cursor.getColumnIndex("eventhistorylog_id")));
		    devent.setTimeInterval(cursor.getLong(cursor.getColumnIndex("time_interval")));
		    devent.setUID(cursor.getString(cursor.getColumnIndex("uid")));
		    devent.setDate(cursor.getString(cursor.getColumnIndex("date")));
		    devent.setTime(cursor.getString(cursor.getColumnIndex("time")));
		    devent.setEvent(cursor.getString(cursor.getColumnIndex("event")));
		    devent.setFile(cursor.getString(cursor.getColumnIndex("file1")), 1);
		    devent.setFile(cursor.getString(cursor.getColumnIndex("file2")), 2);
		    devent.setFile(cursor.getString(cursor.getColumnIndex("file3")), 3);
		    devent.setUserId(cursor.getInt(cursor.getColumnIndex("userid")));
		    devent.setVideoSaved(cursor.getInt(cursor.getColumnIndex("videosaved")));
		    
		    return devent;
		  }

}
