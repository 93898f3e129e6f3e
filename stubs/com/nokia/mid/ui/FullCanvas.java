/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that fills the
 * whole screen. In full screen mode the soft keys reach keyPressed as -6 (left) and -7 (right).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub declares no key constants such as KEY_SOFTKEY1.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas () {
		setFullScreenMode(true);
	}
}
