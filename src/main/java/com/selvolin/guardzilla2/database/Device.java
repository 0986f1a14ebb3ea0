/*
 * Holds one camera's stored settings and state as plain fields, one per column of the devices
 * table, with getter and setter pairs that store and return values without checks.
 * DeviceDataSource fills an instance from a cursor row and writes every persisted field back in
 * updateDevice, so a change made here reaches storage only through that call. The snapshot byte
 * array is kept as given and decoded to a Bitmap only when asked for.
 */
package com.selvolin.guardzilla2.database;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Device {

	/**
	 * Row id from the _id column; updateDevice and deleteDevice match on it, so it must come from
	 * a stored row for those calls to touch anything.
	 */
	private long id;
	private int userid;
	private int shared;
	private String uid;
	private String name;
	private String pwd;
	private int type;
	private long last_disconnect;
	private int first_connect;
	/**
	 * JPEG bytes as stored in the snapshot blob; createDevice stores an empty array, so a new
	 * device has length 0 here until a snapshot is set.
	 */
	private byte[] snapshot;
	private String firmware;
	private String model;
	private int orientation;
	private int auto_arm;
	private int push_enabled;
	private int email_enabled;
	private int text_enabled;
	private int display_order;
	private float home_angle;
	private int sd_enable;
	private int sd_sensitivity;
	private int md_sensitivity;
	/**
	 * This field and sensitivity are not among the columns DeviceDataSource reads or writes, so
	 * values set on them stay in memory only.
	 */
	private int video_quality;
	private int sensitivity;
	private int siren_duration;
	private int siren_enabled;

	public void setSoundDetectionEnable(int sound_detection_enable) {
		sd_enable = sound_detection_enable;
	}

	public int getSoundDetectionEnable() {
		return sd_enable;
	}

	public void setSoundSensitivity(int sound_detection_sensitivity) {
		sd_sensitivity = sound_detection_sensitivity;
	}

	public int getSoundSensitivity() {
		return sd_sensitivity;
	}

	public void setMotionSensitivity(int motion_detection_sensitivity) {
		md_sensitivity = motion_detection_sensitivity;
	}

	public int getMotionSensitivity() {
		return md_sensitivity;
	}

	public void setAngle(float angle) {
		home_angle = angle;
	}

	public float getAngle() {
		return home_angle;
	}

	public void setOrientation(int new_orientation) {
		orientation = new_orientation;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrder(int order) {
		display_order = order;
	}

	public int getOrder() {
		return display_order;
	}

	public void setPush(int push) {
		push_enabled = push;
	}

	public int getPush() {
		return push_enabled;
	}

	public void setText(int text) {
		text_enabled = text;
	}

	public int getText() {
		return text_enabled;
	}

	public void setEmail(int email) {
		email_enabled = email;
	}

	public int getEmail() {
		return email_enabled;
	}

	public void setAutoArm(int autoarm) {
		auto_arm = autoarm;
	}

	public int getAutoArm() {
		return auto_arm;
	}

	/**
	 * Sets the separate sensitivity field, not md_sensitivity, which only setMotionSensitivity
	 * changes.
	 */
	public void setSensitivity(int motion_detection_sensitivity) {
		sensitivity = motion_detection_sensitivity;
	}

	public int getSensitivity() {
		return sensitivity;
	}

	public void setVideoQuality(int video_quality_level) {
		video_quality = video_quality_level;
	}

	public int getVideoQuality() {
		return video_quality;
	}

	public void setSirenDuration(int duration) {
		siren_duration = duration;
	}

	public int getSirenDuration() {
		return siren_duration;
	}

	public void setSirenEnabled(int enabled) {
		siren_enabled = enabled;
	}

	public int getSirenEnabled() {
		return siren_enabled;
	}

	public long getId() {
		return id;
	}

	public void setUserId(int userId) {
		userid = userId;
	}

	public int getUserId() {
		return userid;
	}

	public void setShared(int shared) {
		this.shared = shared;
	}

	public int getShared() {
		return shared;
	}

	public void setId(long new_id) {
		id = new_id;
	}

	public String getUID() {
		return uid;
	}

	public void setUID(String device_uid) {
		uid = device_uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String device_name) {
		name = device_name;
	}

	public String getPassword() {
		return pwd;
	}

	public void setPassword(String device_password) {
		pwd = device_password;
	}

	public String getFirmware() {
		return firmware;
	}

	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public int getType() {
		return type;
	}

	public void setType(int new_type) {
		type = new_type;
	}

	public long getLastDisconnect() {
		return this.last_disconnect;
	}

	public void setLastDisconnect(long lastDisconnect) {
		this.last_disconnect = lastDisconnect;
	}

	public int getFirstConnect() {
		return this.first_connect;
	}

	public void setFirstConnect(int first_connect) {
		this.first_connect = first_connect;
	}

	public void setSnapshot(byte[] jpg) {
		snapshot = jpg;
	}

	public byte[] getSnapshot() {
		return snapshot;
	}

	/**
	 * Decodes on each call, allocating a new Bitmap every time; returns null for a missing or
	 * empty snapshot, and BitmapFactory also returns null when the bytes cannot be decoded, so
	 * callers must handle null either way.
	 */
	public Bitmap getBitmap() {
		if (snapshot != null && snapshot.length > 0) {
			return BitmapFactory.decodeByteArray(snapshot, 0, snapshot.length);
		} else {
			return null;
		}
	}

	/**
	 * Returns only the uid, which is null on an instance whose uid was never set.
	 */
	@Override
	public String toString() {
		return this.uid;
	}
}
