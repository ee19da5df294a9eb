/*
 * Holds one process-wide state code and notifies Observable observers each time it is set.
 */
package com.dorsaza.communication;

import java.util.Observable;

public class StateMachine extends Observable {

	private static StateMachine mInstance = null;

	private int currentState = -1;

	public static final int STATE_DEVICE_NOT_INSERT = -1;
	public static final int STATE_TEST_NORMAL = 0;
	public static final int STATE_FINGER_NOT_INSERT = 1;
	public static final int STATE_WAVE_UNSTABLE = 2;
	public static final int STATE_DETECT_DEVICE = 3;

	public static StateMachine getInstance() {

		if (null == mInstance) {

			synchronized (StateMachine.class) {

				if (null == mInstance) {
					mInstance = new StateMachine();
				}
			}

		}
		return mInstance;
	}

	public int getCurrentState() {
		return currentState;
	}

	/**
	 * Notifies observers on every call, even when the value is unchanged; they run on the caller's
	 * thread.
	 */
	public void setCurrentState(int currentState) {
		this.currentState = currentState;
		setChanged();
		notifyObservers(currentState);
	}

}
