/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. There is no device
 * here: it only keeps the light level it was given.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	/** Last light level set. */
	static int level;

	/**
	 * This stub ignores num, which in Nokia's API chooses the light, 0 being the display
	 * backlight.
	 */
	public static void setLights (int num, int level) {
		DeviceControl.level = level;
	}
}
