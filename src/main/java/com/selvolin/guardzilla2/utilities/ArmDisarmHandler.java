/*
 * Runs a cancellable one-second countdown on a background thread and reports each tick, and then a
 * final arm or disarm command, to every registered IArmingListener. Listeners live in a
 * synchronized list shared by the caller's thread and the countdown thread. start() launches a
 * ThreadDelayedArm only when none is alive. stop() sets the thread's stop flag, wakes its wait and
 * joins it; a countdown stopped before it reaches zero sends sendCancelArmDisarm instead of the
 * command.
 */
package com.selvolin.guardzilla2.utilities;

import android.util.Log;

import com.selvolin.guardzilla2.Guardzilla;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class ArmDisarmHandler {
	/**
	 * Read by index from the countdown thread while other threads may add or remove entries, so it
	 * is a synchronized list.
	 */
	private final List<IArmingListener> mArmListeners = Collections.synchronizedList(new Vector<IArmingListener>());

	/**
	 * Returns true only when the listener was not already present, so a listener is never
	 * registered twice.
	 */
	public boolean registerListener(IArmingListener listener) {
		boolean result = false;
		if (!mArmListeners.contains(listener)) {
			mArmListeners.add(listener);
			result = true;
		}
		return result;
	}

	public boolean removeAllListeners() {
		boolean result = false;
		try {
			mArmListeners.clear();
			result = true;
        } catch (Exception e) {
            Guardzilla.appendLog(e.getMessage());
        }
		return result;
	}

	/**
	 * Returns false when the listener was not registered.
	 */
	public boolean unregisterListener(IArmingListener listener) {
		boolean result = false;
		if (mArmListeners.contains(listener)) {
			mArmListeners.remove(listener);
			result = true;
		}
		return result;
	}

	private ThreadDelayedArm m_threadDelayedArm = null;

	public boolean isRunning() {
		if (m_threadDelayedArm != null) {
			return m_threadDelayedArm.isAlive();
		} else {
			return false;
		}
	}

	/**
	 * A call made while a countdown thread is still alive does nothing, so the running countdown
	 * keeps its original settings.
	 */
	public void start(int countdown, boolean armDisarm, boolean setNestStatus) {
		Log.i("Guardzilla", "=== Starting Arm/Disarm Handler ===");

		if (m_threadDelayedArm == null) {
			m_threadDelayedArm = new ThreadDelayedArm(countdown, armDisarm, setNestStatus);
			m_threadDelayedArm.start();
		} else if (!m_threadDelayedArm.isAlive())  {
            m_threadDelayedArm = new ThreadDelayedArm(countdown, armDisarm, setNestStatus);
			m_threadDelayedArm.start();
		}
	}

	/**
	 * stopThread wakes the one-second wait at once, and join makes this return only after any
	 * cancel callbacks have run.
	 */
	public void stop() {
		Log.i("Guardzilla", "=== Stopping Arm/Disarm Handler ===");
		if (m_threadDelayedArm != null) {
			m_threadDelayedArm.stopThread();
		}

        if (m_threadDelayedArm != null && m_threadDelayedArm.isAlive()) {
            try {
                m_threadDelayedArm.interrupt();
                m_threadDelayedArm.join();
            } catch (InterruptedException e) {
                Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), getClass().getSimpleName());
            }
        }
        m_threadDelayedArm = null;
	}

	/**
	 * For a countdown of 3, listeners get 3, 2, 1 and 0 one second apart, and then the command
	 * right after 0. A countdown of 0 sends 0 and then the command at once.
	 */
	private class ThreadDelayedArm extends Thread {
		private final Object m_threadSync = new Object();
		private boolean m_isRunning = false;
		private volatile boolean m_stopRequested = false;
		private int m_countdown = -100;
		private boolean m_ArmDisarm = false;
		private boolean m_setNestStatus = false;

		public ThreadDelayedArm(int countdown, boolean armDisarm, boolean setNestStatus) {
			m_countdown = countdown;
			m_ArmDisarm = armDisarm;
			m_setNestStatus = setNestStatus;
		}

		/**
		 * The notify ends the current wait(1000) early, so the loop sees the stop flag without
		 * waiting out the second.
		 */
		public void stopThread() {
			m_stopRequested = true;
			m_isRunning = false;
			synchronized (m_threadSync) {
				m_threadSync.notify();
			}
		}

		@Override
		public void run() {
			// A negative countdown ends the thread without sending any tick, command or cancel.
			if (m_countdown < 0) {
				m_isRunning = false;
			} else {
				Log.i("Guardzilla", "=== Entering Arm/Disarm Loop ===");
				m_isRunning = true;
				while (m_countdown >= 0 && m_isRunning && !m_stopRequested) {
					for (int i = 0; i < mArmListeners.size(); i++) {
						IArmingListener listener = mArmListeners.get(i);
						listener.sendArmingCountDown(m_countdown);
					}
					m_countdown -= 1;
					if (m_countdown < 0) {
						// Setting -100 marks a finished countdown, so the cancel check after the
						// loop does not fire.
						m_countdown = -100;
						m_isRunning = false;
						for (int i = 0; i < mArmListeners.size(); i++) {
							IArmingListener listener = mArmListeners.get(i);
							listener.sendArmDisarmCommand(m_ArmDisarm, true, m_setNestStatus);
						}
					} else {
						try {
                            synchronized (m_threadSync) {
								// An interrupt from stop() lands here; it is logged and the loop
								// then exits because the stop flag is already set.
								m_threadSync.wait(1000);
							}
					    } catch (InterruptedException e) {
                            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()), getClass().getSimpleName());
                        }
					}
				}

				// Still zero or above only when the loop ended through the stop flag before the
				// command was sent.
				if (m_countdown >= 0) {
					Log.i("Guardzilla", "=== Cancelling Arm/Disarm Loop ===");
					for (int i = 0; i < mArmListeners.size(); i++) {
						IArmingListener listener = mArmListeners.get(i);
						listener.sendCancelArmDisarm();
					}
				}
				Log.i("Guardzilla", "=== Exiting Arm/Disarm Loop ===");
			}
		}

	}

    private boolean const_setNestStatus;
	/**
	 * Forwards the given status to every listener on the caller's thread, apart from the
	 * countdown.
	 */
	public void setArmDisarmStatus(boolean m_armDisarmStatus) {
		for (int i = 0; i < mArmListeners.size(); i++) {
            IArmingListener listener = mArmListeners.get(i);
            listener.sendArmDisarm(m_armDisarmStatus);
		}
	}
}
