/*
 * Runs one actor of the climbing round per frame through update and paint, its type fixed at
 * construction. The clock counts frames and lets the climber go at 320, the item swings across the
 * tower and jumps up each time the climber reaches it, and the climber rises while UP is held and
 * ends the round at the top or back on the ground. The actors share caughtCount and resetPending,
 * and they read and write ScrollScene's statics. init reads image 54, so that image must be loaded
 * first.
 */
import javax.microedition.lcdui.Graphics;

/**
 * An actor of the climbing scene: the round clock (0), the bonus item (1) or the climber (2).
 */
final class Panel {

	/** Items caught this round. */
	static int caughtCount;

	/** Set once the round has ended; no panel moves until ScrollScene restarts. */
	static boolean resetPending;

	/** Actor type */
	final byte type;

	/** Climber: 1 climbing, 2 falling. Item: 1 on the tower, 0 gone. */
	byte mode;

	/** Height in thousandths of a pixel, down positive, on the scale of ScrollScene.scrollOffset. */
	int position;

	/** Where the climber starts, on image 54. */
	int ground;

	/** Item: centre x and step per frame. */
	int x, dx;

	Panel (byte type) {
		this.type = type;
	}

	/**
	 * Starts a new round.
	 */
	final void init () {
		// An image 40 px high gives a ground of 168000.
		ground = (208 - Display2.images[54].getHeight()) * 1000;
		position = ground;
		mode = 1;
		caughtCount = 0;
		resetPending = false;

		if (type == 1) {
			// 90 px above the climber's start
			position -= 90000;
			x = 20;
			dx = 3;
		}
	}

	/**
	 * Sets the mode: 2 lets the climber go.
	 */
	final void setState (byte newMode) {
		mode = newMode;
	}

	final void update () {
		if (resetPending) return;

		Panel climber = ScrollScene.climber;

		switch (type) {
			case 0:
				// 320 frames of 62 ms make 20 s, then the climber lets go.
				if (++ScrollScene.elapsed == 320) climber.setState((byte) 2);
				break;

			case 1:
				if (mode == 0) break;

				// swings across the tower
				x += dx;
				// The reversal comes after the step, so starting at 20 with a step of 3 the item
				// ranges from 17 to 158.
				if (x < 20 || x > 156) dx = -dx;

				// caught by a climber at its height (within the climber's 16 px) under it
				if (climber.mode == 1 && climber.position <= position && climber.position > position - 16000
						&& Math.abs(x - 88) < 12) {
					caughtCount++;
					// Each catch moves the item 60 px higher, and it is gone once it passes above
					// scrollLimit.
					position -= 60000;
					if (position < ScrollScene.scrollLimit) mode = 0;
				}
				break;

			case 2:
				if (mode == 2) {
					// A falling climber drops 8 px a frame and stops exactly at ground.
					position = Math.min(position + 8000, ground);

				// UP held
				} else if ((MainCanvas.keysHeld & 2) != 0) {
					position = Math.max(position - 2000, ScrollScene.scrollLimit);
					// basePoints is the pixels climbed, 40 for a position 40000 above ground;
					// falling never lowers it.
					ScrollScene.basePoints = (ground - position) / 1000;
				}

				// the round ends at the top, or back at the start after letting go
				if (position == (mode == 2 ? ground : ScrollScene.scrollLimit)) {
					resetPending = true;
					ScrollScene.setState(ScrollScene.STATE_BONUS_COLLECT);
				}
				break;
		}
	}

	final void paint (Graphics g) {
		int y = Display2.scrollPosition(position - ScrollScene.scrollOffset);

		switch (type) {
			case 0:
				// the clock's bar beside the score
				g.setColor(0x2A3F27);
				g.fillRect(50, 3, 120, 6);
				g.setColor(0xFFFFFF);
				// The white bar shrinks from 120 px to 0: at 160 frames it is 60 px wide.
				g.fillRect(50, 3, Math.max(0, 320 - ScrollScene.elapsed) * 120 / 320, 6);
				break;

			case 1:
				if (mode != 0) {
					g.setColor(0x77B2D3);
					g.fillRect(x - 4, y - 8, 8, 8);
				}
				break;

			case 2:
				g.setColor(0xFFFFFF);
				g.fillRect(82, y - 16, 12, 16);
				break;
		}
	}
}
