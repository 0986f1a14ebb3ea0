/*
 * Holds one stored event row with up to three file names in numbered slots, filled and read by
 * EventDataSource through plain getters and setters.
 */
package com.selvolin.guardzilla2.database;

import java.util.Locale;

public class DeviceEvent {
	private long id;
	private long alarm_id;
	private long event_history_id;
	private long time_interval;
	private String uid;
	private String event;
	private String time;
	private String date;
	private String file1;
	private String file2;
	private String file3;
	private int userid;
	private int videosaved;

	public long getId() {return id;}
	public long getAlarmId() {return alarm_id;}
	public long getEventHistoryId() {return event_history_id;}
	public long getTimeInterval() {return time_interval;}
	public String getUID() {return uid;}
	public String getEvent() {return event;}
	public String getTime() {return time;}
	public String getDate() {return date;}
	
	/**
	 * Slots run 1 to 3; any other number returns an empty string rather than null, while an unset
	 * slot in range still returns null.
	 */
	public String getFile(int number) {
		if (number==1) {
			return file1;
		} else if (number==2) {
			return file2;
		} else if (number==3) {
			return file3;
		} else {
			return "";
		}
	}
	
	public void setId(long _id) {id=_id;}
	public void setAlarmId(long _id) {alarm_id=_id;}
	public void setEventHistoryId(long _id) {event_history_id=_id;}
	public void setTimeInterval(long _time_interval) {time_interval= _time_interval;}
	public void setUID(String _uid) {uid=_uid;}
	public void setEvent(String new_event) {event=new_event;}
	public void setTime(String new_time) {time=new_time;}
	public void setDate(String new_date) {date=new_date;}
	/**
	 * Numbers outside 1 to 3 are ignored without error.
	 */
	public void setFile(String fname, int number) {
		if (number==1) {
			file1 = fname;
		} else if (number==2){
			file2 = fname;
		} else if (number==3){
			file3 = fname;
		}
	}
	public void setUserId(int userId) {userid=userId;}
	public int getUserId() {return userid;}
	
	public int getVideoSaved() { return videosaved; }
	
	public void setVideoSaved(int videoSaved) { this.videosaved = videoSaved; }
	
	/**
	 * Formats alarm id, uid and event, so alarm 42, uid "A1" and event "Motion" give "42 - A1 -
	 * Motion"; the default locale controls how the digits are written.
	 */
	@Override
	public String toString() {
		return String.format(Locale.getDefault(), "%d - %s - %s", alarm_id, uid, event);
	}
}
