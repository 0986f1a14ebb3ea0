/*
 * Reads and writes Device rows in the devices table of the GuardzillaSQLiteHelper database. open()
 * must be called before any query, since the database field stays null until then, and close()
 * releases the helper's connection. Each read runs a query, walks the cursor through
 * getDeviceFromCursor and closes it; each write copies the Device fields into ContentValues by
 * column name. createDevice looks up the uid and user pair first and inserts a row only when none
 * exists.
 */
package com.selvolin.guardzilla2.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.selvolin.guardzilla2.Guardzilla;

import java.util.ArrayList;
import java.util.List;

public class DeviceDataSource {
		
	  // Database fields
	  private SQLiteDatabase database;
	  private final GuardzillaSQLiteHelper dbHelper;
	  
	  /**
	   * Projection for every query; getDeviceFromCursor looks columns up by these names, so a name
	   * read there but missing here would give index -1.
	   */
	  private final String[] columns = {
	          "_id",
	          "uid",
	          "name",
	          "pwd",
	          "type",
	          "last_disconnect",
	          "first_connect",
	          "snapshot",
	          "userid",
	          "shared",
	          "firmware",
	          "model",
	          "auto_arm",
	          "push_enabled",
	          "email_enabled",
	          "text_enabled",
	          "display_order",
	          "home_angle",
	          "sd_enable",
	          "sd_sensitivity",
	          "md_sensitivity",
	          "siren_enabled",
	          "siren_duration",
	          "orientation"
	  };

	  public DeviceDataSource(Context context) {
		 dbHelper = new GuardzillaSQLiteHelper(context);
	  }

	  public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
		database.rawQuery("PRAGMA journal_mode=OFF", null);
	  }

	  public void close() {
	    dbHelper.close();
	  }
	  
	  /**
	   * Overwrites every persisted column of the row whose _id equals device.getId(), so fields
	   * left unset on the object are written too. Returns the number of rows changed, which is 0
	   * when no row has that id, and in that case a line is logged.
	   */
	  public int updateDevice(Device device) {
		
		ContentValues values = new ContentValues();
		values.put("uid", device.getUID());
		values.put("name", device.getName());
		values.put("pwd", device.getPassword());
		values.put("type", device.getType());
		values.put("last_disconnect", device.getLastDisconnect());
		values.put("first_connect", device.getFirstConnect());
		values.put("snapshot", device.getSnapshot());
		values.put("userid", device.getUserId());
		values.put("shared", device.getShared());
		values.put("firmware", device.getFirmware());
		values.put("model", device.getModel());
		values.put("auto_arm", device.getAutoArm());		
		values.put("push_enabled", device.getPush());
		values.put("email_enabled", device.getEmail());
		values.put("text_enabled", device.getText());		
		values.put("display_order", device.getOrder());
		values.put("home_angle", device.getAngle());
		values.put("sd_enable", device.getSoundDetectionEnable());
		values.put("sd_sensitivity", device.getSoundSensitivity());
		values.put("md_sensitivity", device.getMotionSensitivity());
		values.put("siren_enabled", device.getSirenEnabled());
		values.put("siren_duration", device.getSirenDuration());
		values.put("orientation", device.getOrientation());
	    
	    int rows = database.update("devices", values, "_id = "+device.getId(), null);
	    if (rows==0) {
	    	Guardzilla.appendLog(String.format("Update for camera [%s] failed", device.getUID()));
	    }
	    return rows;	  }
	  
	  /**
	   * Returns the first row matching both uid and userid, or null when none does; the uid is
	   * bound as an argument while userID is placed in the clause as a number. A null uid becomes
	   * the string "null" through String.valueOf.
	   */
	  public Device getDeviceByUID(String uid, int userID) {
		  Device device = null;
		  Cursor cursor = database.query("devices", columns, "uid = ? AND userid = "+userID, new String[]{String.valueOf(uid)}, null, null, null);		
		  cursor.moveToFirst();
		    if (!cursor.isAfterLast()) {
		      device = getDeviceFromCursor(cursor);
		    }
		    cursor.close();
		    return device;		  
	  }

	  /**
	   * Same as the full form with first_connect set to 1.
	   */
	  public Device createDevice(String uid, String name, String password, int type, int userid, int shared, String firmware, String model) {
		  return createDevice(uid, name, password, type, userid, shared, firmware, model, 1);
	  }

	  /**
	   * Builds the full default row first, but it is used only on insert: a new uid and userid
	   * pair gets sensitivities of 5, a siren duration of 30, zeros for the flags and an empty
	   * snapshot. For an existing pair the stored device is returned with only name and password
	   * replaced, and the type, firmware, model, shared and first_connect passed here are dropped.
	   */
	  public Device createDevice(String uid, String name, String password, int type, int userid, int shared, String firmware, String model, int first_connect) {
		    ContentValues values = new ContentValues();
		    values.put("uid", uid);
		    values.put("name", name);
		    values.put("pwd", password);
		    values.put("type", type);
		    values.put("last_disconnect", 0);
		    values.put("first_connect", first_connect);
		    values.put("snapshot", new byte[0]);
		    values.put("userid", userid);
		    values.put("shared", shared);
		    values.put("firmware", firmware);
		    values.put("model", model);
		    values.put("auto_arm", 0);
		    values.put("push_enabled", 0);
		    values.put("email_enabled", 0);
		    values.put("text_enabled", 0);
		    values.put("display_order", 0);
		    values.put("home_angle", 0);
		    values.put("sd_enable", 0);	
		    values.put("sd_sensitivity", 5);	
		    values.put("md_sensitivity", 5);	
		    values.put("siren_enabled", 0);
		    values.put("siren_duration", 30);	
		    values.put("orientation", 0);
		    
		    Device device = getDeviceByUID(uid, userid);
		    if (device==null) {
			    long insertId = database.insert("devices", null,
			        values);
			    // Re-reads the inserted row by its new id so the returned Device carries the
			    // database-assigned _id and the stored defaults.
			    Cursor cursor = database.query("devices", columns, "_id = " + insertId, null, null, null, null);
			    cursor.moveToFirst();
			    device = getDeviceFromCursor(cursor);
			    cursor.close();
		    } else {
				// Already stored: refresh name and password
				device.setName(name);
				device.setPassword(password);
				// Writes all columns from the loaded row, so only name and password change in
				// storage.
				updateDevice(device);
		    }
		    
		    return device;
	  }

	  /**
	   * Deletes by _id alone; the uid and userid on the object play no part.
	   */
	  public void deleteDevice(Device device) {
	    long id = device.getId();
	    database.delete("devices", "_id"
	        + " = " + id, null);
	  }

	  public List<Device> getAllDevices() {
	    List<Device> devices = new ArrayList<Device>();

	    // No ORDER BY, so row order is whatever SQLite returns, unlike getAllDevicesForUserID.
	    Cursor cursor = database.query("devices", columns, null, null, null, null, null);

	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	      Device device = getDeviceFromCursor(cursor);
	      devices.add(device);
	      cursor.moveToNext();
	    }
	    // Make sure to close the cursor
	    cursor.close();
	    return devices;
	  }

	  public List<Device> getAllDevicesForUserID(int userid) {
		    List<Device> devices = new ArrayList<Device>();

		    // Sorted by display_order ascending; rows with equal order values have no fixed order
		    // among themselves.
		    Cursor cursor = database.query("devices", columns, "userid = "+userid, null, null, null, "display_order");

		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) {
		      Device device = getDeviceFromCursor(cursor);
		      devices.add(device);
		      cursor.moveToNext();
		    }
		    // Make sure to close the cursor
		    cursor.close();
		    return devices;
	  }

	  /**
	   * Expects the cursor to sit on a row; reads each column by name, so the order of the columns
	   * array does not matter. The sensitivity and video_quality fields are not set here and stay
	   * 0.
	   */
	  private Device getDeviceFromCursor(Cursor cursor) {
		Device device = new Device();
	    device.setId(cursor.getLong(cursor.getColumnIndex("_id")));
	    device.setUID(cursor.getString(cursor.getColumnIndex("uid")));
	    device.setName(cursor.getString(cursor.getColumnIndex("name")));
	    device.setPassword(cursor.getString(cursor.getColumnIndex("pwd")));
	    device.setType(cursor.getInt(cursor.getColumnIndex("type")));
	    device.setLastDisconnect(cursor.getLong(cursor.getColumnIndex("last_disconnect")));
	    device.setFirstConnect(cursor.getInt(cursor.getColumnIndex("first_connect")));
	    device.setSnapshot(cursor.getBlob(cursor.getColumnIndex("snapshot")));
	    device.setUserId(cursor.getInt(cursor.getColumnIndex("userid")));
	    device.setShared(cursor.getInt(cursor.getColumnIndex("shared")));
	    device.setFirmware(cursor.getString(cursor.getColumnIndex("firmware")));
	    device.setModel(cursor.getString(cursor.getColumnIndex("model")));
	    device.setAutoArm(cursor.getInt(cursor.getColumnIndex("auto_arm")));	    
	    device.setPush(cursor.getInt(cursor.getColumnIndex("push_enabled")));
	    device.setEmail(cursor.getInt(cursor.getColumnIndex("email_enabled")));
	    device.setText(cursor.getInt(cursor.getColumnIndex("text_enabled")));	    
	    device.setOrder(cursor.getInt(cursor.getColumnIndex("display_order")));	    
	    device.setAngle(cursor.getFloat(cursor.getColumnIndex("home_angle")));	    
	    device.setSoundDetectionEnable(cursor.getInt(cursor.getColumnIndex("sd_enable")));	    
	    device.setSoundSensitivity(cursor.getInt(cursor.getColumnIndex("sd_sensitivity")));	    
	    device.setMotionSensitivity(cursor.getInt(cursor.getColumnIndex("md_sensitivity")));	    
	    device.setSirenEnabled(cursor.getInt(cursor.getColumnIndex("siren_enabled")));
	    device.setSirenDuration(cursor.getInt(cursor.getColumnIndex("siren_duration")));
	    device.setOrientation(cursor.getInt(cursor.getColumnIndex("orientation")));
	    return device;
	  }
}
