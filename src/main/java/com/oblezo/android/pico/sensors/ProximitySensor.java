/*
 * Defines the near or far reading of a proximity sensor and the listener it is reported to.
 */
package com.oblezo.android.pico.sensors;

/**
 * Types of the proximity sensor callbacks that the in-call screen listens to.
 */
public class ProximitySensor {

	public enum SensorValue {
		CLOSE, FAR
	}

	public interface ProximityChangeListener {
		void onProximityChanged(SensorValue proximity, float value);
	}
}
