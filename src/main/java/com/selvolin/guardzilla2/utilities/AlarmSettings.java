/*
 * Wraps the private ALARM_SETTINGS SharedPreferences with typed getters and a staged edit. edit()
 * opens an editor, the put and remove methods queue changes on it, and commit() writes them
 * synchronously and then discards the editor. Put and remove calls made without a preceding edit()
 * are silently dropped, and commit() needs a prior edit(). The reads and the edit/commit pair
 * share one lock, but the put methods do not take it.
 */
package com.selvolin.guardzilla2.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvolin.guardzilla2.Guardzilla;

public class AlarmSettings {
    /**
     * Loaded once, in the constructor, and never replaced afterwards.
     */
    private SharedPreferences _alarmSettings = null;
    private SharedPreferences.Editor _edit = null;
    private Guardzilla _application = null;
    private final Object m_settings_lock = new Object();

    public AlarmSettings(Guardzilla application) {
        _application = application;
        getPreferences();
    }

    private void getPreferences() {
        if (_alarmSettings == null)
            _alarmSettings = _application.getSharedPreferences("ALARM_SETTINGS", Context.MODE_PRIVATE);
    }

    public boolean contains(String key) {
        synchronized (m_settings_lock) {
            return _alarmSettings.contains(key);
        }
    }

    /**
     * Returns the given default when the key is absent. Changes that are staged but not yet
     * committed are not visible to any getter.
     */
    public boolean getBoolean(String key, boolean value) {
        synchronized (m_settings_lock) {
            return _alarmSettings.getBoolean(key, value);
        }
    }

    /**
     * Does nothing unless edit() has been called since the last commit(); the same holds for every
     * put method and remove.
     */
    public void putBoolean(String key, boolean value) {
        if (_edit != null)
            _edit.putBoolean(key, value);
    }

    public int getInt(String key, int value) {
        synchronized (m_settings_lock) {
            return _alarmSettings.getInt(key, value);
        }
    }

    public void putInt(String key, int value) {
        if (_edit != null)
            _edit.putInt(key, value);
    }

    public long getLong(String key, long value) {
        synchronized (m_settings_lock) {
            return _alarmSettings.getLong(key, value);
        }
    }

    public void putLong(String key, long value) {
        if (_edit != null)
            _edit.putLong(key, value);
    }

    public float getFloat(String key, float value) {
        synchronized (m_settings_lock) {
            return _alarmSettings.getFloat(key, value);
        }
    }

    public void putFloat(String key, float value) {
        if (_edit != null)
            _edit.putFloat(key, value);
    }

    public String getString(String key, String value) {
        synchronized (m_settings_lock) {
            return _alarmSettings.getString(key, value);
        }
    }

    public void putString(String key, String value) {
        if (_edit != null)
            _edit.putString(key, value);
    }

    public void remove(String key) {
        if (_edit != null)
            _edit.remove(key);
    }

    /**
     * Starts a new editor, replacing any uncommitted one, so changes queued on the old editor are
     * lost.
     */
    public boolean edit() {
        synchronized (m_settings_lock) {
            _edit = _alarmSettings.edit();
            return (_edit != null);
        }
    }

    public boolean commit() {
        synchronized (m_settings_lock) {
            // Writes to storage on the calling thread and returns false if the write failed. The
            // editor is cleared either way, so later puts are ignored until edit() is called
            // again.
            boolean status = _edit.commit();
            _edit = null;
            return status;
        }
    }
}
