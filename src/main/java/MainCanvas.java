import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * This is the class that provides MIDlet's output-related functionality.
 */
final class MainCanvas extends FullCanvas implements Runnable, CommandListener {

	/** full canvas singleton instance */
	static final MainCanvas instance = new MainCanvas();

	/** display singleton instance */
	static Display display;

	/** Rendering suspended? */
	static boolean suspended;

	/** last frame time */
	static long lastFrameTime;

	/** Current UI screen state. */
	static byte state;

	/** Keys relevant for the game. */
	static int keysPressed, keysHeld,
			keysReleased,
			softKeyPressed;


	/** Left soft key command. */
	static Command leftCommand;

	/** Right soft key command. */
	static Command rightCommand;

	/** Message to be displayed. */
	static byte messageIndex;

	/** Set once the message has been drawn. */
	static boolean messageShown;

	/** State to enter after the message. */
	static byte messageState;

	/** Splash screen duration. */
	static int splashTimer;

	/**
	 * Initializes everything related to MainCanvas.
	 */
	static final void init () {
		MainCanvas.display = Display.getDisplay(Display2.app);

		// Light 0 is the display backlight, set to full level.
		DeviceControl.setLights(0, 100);
		MainCanvas.goToState(MainCanvas.STATE_SPLASH_SCREEN);
	}

	/**
	 * Shows the screen on the device, resuming the rendering cycle.
	 */
	static final void showCanvas () {
		MainCanvas.suspended = false;

		MainCanvas.display.setCurrent(MainCanvas.instance);
	}

	/**
	 * Pauses the rendering cycle from executing.
	 */
	static final void pauseRendering () {
		MainCanvas.suspended = true;
	}

	/**
	 * Stops the rendering cycle from executing.
	 */
	static final void freezeRendering () {
		MainCanvas.suspended = true;
	}

	/**
	 * Overridden method of the Canvas class.
	 * @param keyCode The code of the pressed key on the device.
	 */
	protected final void keyPressed (int keyCode) {
		// left soft key
		if (keyCode == -6) {
			softKeyPressed = 1;
			return;

		// right soft key
		} else if (keyCode == -7) {
			softKeyPressed = 2;
			return;
		}

		// Bits are 1 << game action: UP 1 gives 2, LEFT 2 gives 4, RIGHT 5 gives 0x20, DOWN 6
		// gives 0x40 and FIRE 8 gives 0x100. The soft keys -6 and -7 return earlier and set
		// softKeyPressed instead.
		MainCanvas.keysPressed |= (1 << getGameAction(keyCode));
		MainCanvas.keysHeld |= (1 << getGameAction(keyCode));
	}

	/**
	 * Overridden method of the Canvas class.
	 * @param keyCode The code of the released key on the device.
	 */
	protected final void keyReleased (int keyCode) {
		// Applied to keysHeld at the start of the next processInput.
		MainCanvas.keysReleased |= (1 << getGameAction(keyCode));
	}

	/**
	 * Overrides commandAction in CommandListener.
	 */
	public final void commandAction (Command command, Displayable displayable) {
		// Uses the same values as the soft key codes, so both input paths look alike to the menus.
		if (command == leftCommand) {
			softKeyPressed = 1;

		} else if (command == rightCommand) {
			softKeyPressed = 2;
		}
	}

	/**
	 * Callback method of the Runnable interface.
	 */
	public final void run () {
		// Busy-waits until at least 62 ms have passed since the last frame, about 16 frames per
		// second.
		while (System.currentTimeMillis() - MainCanvas.lastFrameTime < 62L) {
			Thread.yield();
		}

		MainCanvas.lastFrameTime = System.currentTimeMillis();

		/* Run update scripts */
		MainCanvas.processInput();

		// Input is still consumed while suspended. The next run is queued only from paint, so
		// skipping repaint stops the loop until the canvas is painted again.
		if (!MainCanvas.suspended) {
			MainCanvas.updateState();

			/* Request new frame to be drawn*/
			repaint();
		}
	}

	/**
	 * Creates the Left (priority 1) or Right command of the MainCanvas.
	 */
	static final void createCommand (String title, int priority) {
		Command c = new Command(title, Command.SCREEN, priority);
		// Commands are never added to the canvas. paint draws their labels, and presses arrive
		// through keyPressed.
		if (priority == 1) {
			leftCommand = c;
		} else {
			rightCommand = c;
		}
	}

	/**
	 * Clears left and right commands.
	 */
	static final void clearCommands () {
		leftCommand = rightCommand = null;
	}

	/* Finite-state machine input methods */

	/**
	 * Sets up the data necessary for a state.
	 */
	static final void enterState (byte newState) {
		// The first pass sets up the screen type. The second pass, after releaseUnused and gc,
		// adds commands and items, because setCommands depends on screenType.
		switch (newState) {
			case STATE_SPLASH_SCREEN:
				splashTimer = 24;
				Display2.loadImage(69);
				Display2.loadText(6);
				Display2.loadText(7);
				Display2.prepare();
				break;

			case STATE_INPUT_NAME:
			case STATE_EDIT_INPUT:
				MenuView.setupScreen((byte) 21, MenuView.SCREEN_INPUT);
				MenuView.setInputText(Display2.selectedName);
				break;

			case STATE_MAIN_MENU:
				MenuView.setupScreen((byte) 5, MenuView.SCREEN_NORMAL);
				break;

			case STATE_GAME:
				ScrollScene.init();
				break;

			case STATE_SCORES_MENU:
				MenuView.setupScreen((byte) 16, MenuView.SCREEN_POPUP);
				break;

			case STATE_HIGH_SCORES: {
				MenuView.setupScreen((byte) 17, MenuView.SCREEN_SCORES);
				int n = 1;
				Display2.beginScores();
				while (Display2.nextScore() != -1) {
					// Each score becomes a numbered name line, a value line and a blank line; see
					// wrapText. nextScore returns -1 when no scores remain.
					MenuView.addWrappedItems(n + ". " + Display2.scoreName + "|" + Display2.scoreValue + "||");
					++n;
				}
				break;
			}

			case STATE_ONLINE_SCORES:
				MenuView.setupScreen((byte) 18, MenuView.SCREEN_SCORES);
				break;

			case STATE_OPTIONS:
				MenuView.setupScreen((byte) 20, MenuView.SCREEN_POPUP);
				break;

			case STATE_TEXT_SELECT:
				MenuView.setupScreen((byte) 23, MenuView.SCREEN_POPUP);
				break;

			case STATE_HELP:
				MenuView.setupScreen((byte) 27, MenuView.SCREEN_SCORES);
				break;

			case STATE_HELP2:
				MenuView.setupScreen((byte) 29, MenuView.SCREEN_SCORES);
				break;

			case STATE_REGISTRATION:
				MenuView.setupScreen((byte) 8, MenuView.SCREEN_TEXT);
				break;

			case STATE_EXIT:
				try {
					Display2.app.destroyApp(true);
				} catch (Exception ignored) { }
				// Returns early, skipping the release and collection below.
				return;
		}

		Display2.releaseUnused();
		System.gc();

		switch (newState) {
			case STATE_INPUT_NAME:
			case STATE_EDIT_INPUT:
				MenuView.setCommands();
				break;

			case STATE_MAIN_MENU:
				MenuView.setCommands();

				MenuView.addItem(Display2.labels[10]);
				MenuView.addItem(Display2.labels[16]);
				MenuView.addItem(Display2.labels[20]);
				MenuView.addItem(Display2.labels[27]);
				MenuView.addItem(Display2.labels[29]);
				MenuView.addItem(Display2.labels[31]);
				break;

			case STATE_GAME:
				ScrollScene.loadImages();
				break;

			case STATE_SCORES_MENU:
				MenuView.setCommands();

				MenuView.addItem(Display2.labels[17]);
				MenuView.addItem(Display2.labels[18]);
				MenuView.addItem(Display2.labels[1]);
				break;

			case STATE_HIGH_SCORES:
				MenuView.setCommands();
				break;

			case STATE_ONLINE_SCORES: {
				MenuView.setCommands();

				// Base address from the application property. On a null result the fallback label
				// is shown instead.
				String url = Display2.app.getAppProperty("EWGAMEURL") + "/loadscore.php";

				String retarg = Display2.fetch(url);

				if (retarg != null) {
					MenuView.addWrappedItems(retarg.toUpperCase());
				} else {
					MenuView.addWrappedItems(Display2.labels[19]);
				}
				break;
			}

			case STATE_OPTIONS:
				MenuView.setCommands();

				MenuView.addItem(Display2.labels[21]);
				// The toggle exists only with saved data, which makes it index 1 in the options
				// list.
				if (Display2.hasSaved) {
					MenuView.addItem(Display2.labels[24]
								+ ' '
								+ (Display2.optionOn
									? Display2.labels[25]
									: Display2.labels[26])
							);
				}
				MenuView.addItem(Display2.labels[23]);
				MenuView.addItem(Display2.labels[1]);
				break;

			case STATE_TEXT_SELECT:
				MenuView.setCommands();

				try {
					// list the entries of the package
					DataInputStream in = new DataInputStream(MainCanvas.instance.getClass().getResourceAsStream("/text.pak"));

					byte count = in.readByte();
					in.readShort();

					int size;
					String key;

					for (int n = 0; n < count; n++) {
						in.readUTF();
						size = in.readInt();
						MenuView.addItem((key = in.readUTF()));

						in.skipBytes(size - Display2.byteLength(key));
					}

					in.close();
				} catch (Exception ignored) { }
				break;

			case STATE_HELP:
				MenuView.setCommands();

				MenuView.addWrappedItems(Display2.labels[28]);
				break;

			case STATE_HELP2:
				MenuView.setCommands();

				MenuView.addWrappedItems(Display2.labels[30]);
				break;

			case STATE_REGISTRATION:
				MenuView.addWrappedItems(Display2.labels[9]);

				// SCREEN_TEXT has no setCommands case, so the registration screen sets left label
				// 4 and right label 3 here.
				MainCanvas.createCommand(Display2.labels[4], 1);
				MainCanvas.createCommand(Display2.labels[3], 2);
				break;
		}
	}

	/**
	 * Goes to the specified state.
	 */
	static final void goToState (byte newState) {
		// -1 means no message.
		changeState(newState, (byte) -1);
	}

	/**
	 * Change to the specified state, via a message state unless message is -1.
	 */
	static final void changeState (byte newState, byte message) {
		if (message != -1) {
			// store message and target state
			MainCanvas.messageIndex = message;
			// STATE_NEW_MESSAGE has no enterState case, so entering it only releases resources.
			// The target is entered once paint has shown the message.
			MainCanvas.messageState = newState;

			// call exit method on cur state before changing trails
			MainCanvas.exitState(STATE_NEW_MESSAGE);

			// enter new state
			MainCanvas.enterState(STATE_NEW_MESSAGE);

			// assign new state value
			MainCanvas.state = STATE_NEW_MESSAGE;
			// Set after the state change, so updateState waits for the next paint before leaving.
			MainCanvas.messageShown = false;

		} else {
			// call exit method on cur state before changing trails
			MainCanvas.exitState(newState);

			// enter new state
			MainCanvas.enterState(newState);

			// assign new state value
			MainCanvas.state = newState;
		}
	}

	/**
	 * Exit method for UI states.
	 * @param nextState next state
	 */
	static final void exitState (byte nextState) {
		// Reads the old state, so it must run before state is reassigned.
		switch (MainCanvas.state) {
			case STATE_INPUT_NAME:
			case STATE_MAIN_MENU:
			case STATE_SCORES_MENU:
			case STATE_HIGH_SCORES:
			case STATE_ONLINE_SCORES:
			case STATE_OPTIONS:
			case STATE_EDIT_INPUT:
			case STATE_TEXT_SELECT:
			case STATE_HELP:
			case STATE_HELP2:
			case STATE_REGISTRATION:
				MenuView.reset(false);
				break;

			case STATE_GAME:
				ScrollScene.release();
				break;
		}

		// dispose if moving to the game
		if (nextState == STATE_GAME) {
			// Menu data is dropped fully only when the next state is the game. A message leading
			// to the game reaches this through the later goToState.
			MenuView.reset(true);
		}

		MainCanvas.clearCommands();
		Display2.releaseAll();
		System.gc();
	}

	/* Input-update specific methods */

	/**
	 * Handles the input polling.
	 */
	static final void processInput () {
		// Keys released since the last frame stop counting as held before handlers run.
		keysHeld &= ~keysReleased;

		switch (MainCanvas.state) {
			case STATE_SPLASH_SCREEN:
				// press fire: leave the splash screen
				if ((MainCanvas.keysPressed & 0x100) != 0) {
					// Same branching as the splash timeout in updateState. Fire just skips the
					// wait.
					if (Display2.pending) {
						MainCanvas.changeState(STATE_INPUT_NAME, (byte) 6);

					} else {
						if (Display2.hasSaved && Display2.optionOn) {
							MainCanvas.changeState(STATE_CONTINUE, (byte) 7);

						} else {
							MainCanvas.changeState(STATE_MAIN_MENU, (byte) 6);
						}
					}
				}
				break;

			case STATE_INPUT_NAME:
			case STATE_MAIN_MENU:
			case STATE_SCORES_MENU:
			case STATE_HIGH_SCORES:
			case STATE_ONLINE_SCORES:
			case STATE_OPTIONS:
			case STATE_EDIT_INPUT:
			case STATE_TEXT_SELECT:
			case STATE_HELP:
			case STATE_HELP2:
				MenuView.handleInput();
				break;

			case STATE_GAME:
				ScrollScene.handleInput();
				break;

			case STATE_REGISTRATION:
				// left soft key: back to the main menu
				if ((MainCanvas.softKeyPressed & 1) != 0) {
					MainCanvas.goToState(STATE_MAIN_MENU);

				// right soft key: check again
				} else if ((MainCanvas.softKeyPressed & 2) != 0) {
					MainCanvas.changeState(STATE_CONTINUE, (byte) 7);
				}
				break;
		}

		// reset every frame
		softKeyPressed = 0;
		// Press and release flags are one-shot: each is seen by exactly one processInput call.
		// keysHeld persists.
		keysReleased = 0;
		keysPressed = 0;
	}

	/**
	 * Updates graphics and GP states.
	 */
	static final void updateState () {
		switch (MainCanvas.state) {
			case STATE_NEW_MESSAGE:
				// once the message was drawn, go on to the target state
				if (MainCanvas.messageShown) {
					MainCanvas.goToState(MainCanvas.messageState);
				}
				break;

			case STATE_SPLASH_SCREEN:
				// 24 frames of at least 62 ms each, so the splash lasts about 1.5 s or more.
				--MainCanvas.splashTimer;
				if (MainCanvas.splashTimer <= 0) {
					if (Display2.pending) {
						MainCanvas.changeState(STATE_INPUT_NAME, (byte) 6);

					} else {
						if (Display2.hasSaved && Display2.optionOn) {
							MainCanvas.changeState(STATE_CONTINUE, (byte) 7);

						} else {
							MainCanvas.changeState(STATE_MAIN_MENU, (byte) 6);
						}
					}
				}
				break;

			case STATE_GAME:
				ScrollScene.update();
				break;

			case STATE_CONTINUE:
				// STATE_CONTINUE has no setup. It is decided on the first update after the
				// message.
				if (!Display2.isRegistered()) {
					MainCanvas.changeState(STATE_REGISTRATION, (byte) 6);

				} else {
					MainCanvas.changeState(STATE_MAIN_MENU, (byte) 6);
				}
				break;
		}
	}

	/* Canvas-draw-cycle specific methods */

	/**
	 * Processes current display and render it on given graphic context.
	 */
	public final void paint (Graphics g) {
		int width, x, y;

		switch (MainCanvas.state) {
			case STATE_NEW_MESSAGE:
				width = Display2.stringWidth(Display2.labels[MainCanvas.messageIndex]);
				// The box is the text width plus 6 px on each side, centred on 88. A 60 px label
				// gives x 52 and a 72 px box.
				x = 88 - width / 2 - 6;
				y = 98;

				g.setColor(0x2A3F27);
				g.fillRect(x, y, width + 12, 24);

				g.setColor(0x537F4F);
				g.drawRect(x + 1, y + 1, width + 12 - 3, 21);

				x += 6;
				y += 6;
				Display2.drawText(g, Display2.labels[MainCanvas.messageIndex], x, y);
				// updateState reads this to advance to the stored target state.
				MainCanvas.messageShown = true;
				break;

			case STATE_SPLASH_SCREEN:
				g.drawImage(Display2.images[69],
						0, 0, Graphics.TOP | Graphics.LEFT);
				break;

			case STATE_INPUT_NAME:
			case STATE_MAIN_MENU:
			case STATE_SCORES_MENU:
			case STATE_HIGH_SCORES:
			case STATE_ONLINE_SCORES:
			case STATE_OPTIONS:
			case STATE_EDIT_INPUT:
			case STATE_TEXT_SELECT:
			case STATE_HELP:
			case STATE_HELP2:
			case STATE_REGISTRATION:
				MenuView.paintMenu(g);
				break;

			case STATE_GAME:
				ScrollScene.paint(g);
				break;

		}

		if (leftCommand != null) {
			Display2.drawText(g, leftCommand.getLabel(), 1, 195);
		}
		if (rightCommand != null) {
			// Right-aligned with a 1 px margin.
			Display2.drawText(g, rightCommand.getLabel(),
					176 - Display2.stringWidth(rightCommand.getLabel()) - 1,
					195);
		}

		// Queues run() after this paint, which keeps the frame loop going.
		MainCanvas.display.callSerially(MainCanvas.instance);
	}

	/**
	 * FSM states.
	 */
	static final byte

		/** New message */

		STATE_NEW_MESSAGE = 1,

		/** Splash screen */

		STATE_SPLASH_SCREEN = 2,

		/** Name input */

		STATE_INPUT_NAME  = 3,
		STATE_EDIT_INPUT  = 10,

		/** Main menu  */

		STATE_MAIN_MENU       = 4,

		/** Scene handled by ScrollScene */

		STATE_GAME          = 5,

		/** Scores */

		STATE_SCORES_MENU   = 6,
		STATE_HIGH_SCORES   = 7,
		STATE_ONLINE_SCORES = 8,

		/** Options */

		STATE_OPTIONS       = 9,
		STATE_TEXT_SELECT   = 11,

		/** Text screens */

		STATE_HELP  = 12,
		STATE_HELP2 = 13,

		/** Registration check */

		STATE_CONTINUE     = 14,
		STATE_REGISTRATION = 15,

		STATE_EXIT = 16;

}
