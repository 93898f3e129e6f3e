/*
 * Runs one scrolling climb scene and its closing score dialog, with all state held in static
 * fields. init creates three panels, loads images and texts, and resets play. loadImages reads
 * image heights and derives scrollLimit. Each frame, handleInput, update and paint drive play:
 * climber.position and scrollOffset, both in thousandths of a pixel, decide what is drawn.
 * setState(STATE_BONUS_COLLECT) tallies the bonus and records the score, and the dialog then grows
 * until its text appears.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so init must run before any other method, because the panels and
 * textBuffer are created there.
 */
final class ScrollScene {

    // States
    private static final byte STATE_PLAYING = 1;
    /**
     * This is package visible, unlike STATE_PLAYING, so other classes can pass it to setState.
     */
    static final byte STATE_BONUS_COLLECT = 3;
    static int elapsed;
    /**
     * updateScroll keeps this at or below zero, and paint negates it before handing it to
     * Display2.scrollPosition.
     */
    static int scrollOffset;
    static byte state;
    static Panel climber;
    static Panel sidePanel;
    static Panel headerPanel;
    static int topImageHeight;  // height of top image
    static int tileHeight;      // height of tile image
    static int bottomImageHeight; // height of bottom image
    static int scrollLimit;      // scroll limit compared with the climber position
    static int panelWidth;       // bonus dialog animated width
    static int panelHeight;      // bonus dialog animated height
    static int targetHeight;     // bonus dialog final height
    static int rank;             // high-score rank from addScore
    static StringBuffer textBuffer;
    /**
     * Only init clears this, not reset, so a best set earlier stays true across restarts.
     */
    static boolean newBest;      // addScore returned rank 1
    static int basePoints;       // regular score
    static int bonusPoints;      // bonus score

    /**
     * The panels must exist before reset calls their init, and loadImages reads the heights of the
     * images loaded here.
     */
    static final void init() {
        sidePanel = new Panel((byte) 1);
        headerPanel = new Panel((byte) 0);
        climber = new Panel((byte) 2);

        Display2.loadImage(54);
        Display2.loadImage(55);
        Display2.loadImage(56);
        Display2.loadImage(57);
        Display2.loadImage(66);

        Display2.loadText(11);
        Display2.loadText(12);
        Display2.loadText(13);
        Display2.loadText(14);
        Display2.loadText(15);
        Display2.loadText(2);
        Display2.loadText(1);
        Display2.loadText(6);
        Display2.loadText(7);
        Display2.prepare();

        textBuffer = new StringBuffer();
        newBest = false;

        reset();
    }

    static final void loadImages() {
        MainCanvas.createCommand(Display2.labels[1], 1);
        MainCanvas.createCommand(Display2.labels[2], 2);

        topImageHeight = Display2.images[54].getHeight();
        tileHeight = Display2.images[55].getHeight();
        bottomImageHeight = Display2.images[56].getHeight();
        // Fixed point in thousandths of a pixel, on the same scale as climber.position. With
        // top 40 and tile 30: (208 - 40 - 300) * 1000 = -132000.
        scrollLimit = (208 - topImageHeight - tileHeight * 10) * 1000;
    }

    /**
     * After this the panels and buffer are null, so init must run again before update or paint.
     */
    static final void release() {
        MainCanvas.clearCommands();

        headerPanel = null;
        sidePanel = null;
        climber = null;
        textBuffer = null;

        Display2.labels[11] = null;
        Display2.labels[12] = null;
        Display2.labels[13] = null;
        Display2.labels[14] = null;
        Display2.labels[15] = null;
        Display2.labels[1] = null;
        Display2.labels[2] = null;
    }

    /**
     * Restarts play without reloading assets; newBest and Panel.resetPending are left as they are.
     */
    static final void reset() {
        sidePanel.init();
        headerPanel.init();
        climber.init();

        scrollOffset = 0;
        elapsed = 0;
        bonusPoints = 0;
        basePoints = 0;
        rank = 0;

        setState(STATE_PLAYING);
    }

    /**
     * Checks one input per call, in priority order: key 0x100 first, then soft key 0x2 (restart in
     * any state), then soft key 0x1 (leave the scene).
     */
    static final void handleInput() {
        // In play with the climber in mode 1, this key switches the climber to mode 2. In the
        // bonus dialog it restarts instead.
        if ((MainCanvas.keysPressed & 0x100) != 0) {
            if (state == STATE_PLAYING && climber.mode == 1) {
                climber.setState((byte) 2);
            } else if (state == STATE_BONUS_COLLECT) {
                Panel.resetPending = false;
                reset();
            }
        } else if ((MainCanvas.softKeyPressed & 0x2) != 0) {
            Panel.resetPending = false;
            reset();
        } else if ((MainCanvas.softKeyPressed & 0x1) != 0) {
            // Goes to the continue screen only when a save exists, the option is on and this scene
            // set a new best.
            if (Display2.hasSaved && Display2.optionOn && newBest) {
                MainCanvas.changeState(MainCanvas.STATE_CONTINUE, (byte) 7);
            } else {
                MainCanvas.changeState(MainCanvas.STATE_MAIN_MENU, (byte) 6);
            }
        }
    }

    static final void update() {
        switch (state) {
            case STATE_PLAYING:
                headerPanel.update();
                climber.update();
                sidePanel.update();
                updateScroll();
                break;

            case STATE_BONUS_COLLECT:
                // The dialog grows in 17-pixel steps, width first and then height: from 1 the
                // width passes 176 after 11 steps, then the height reaches 72 in 5 steps or 96 in
                // 6, with the last step clamped.
                if (panelWidth < 176) {
                    panelWidth += 17;
                } else if (panelHeight < targetHeight) {
                    panelHeight += 17;
                    if (panelHeight > targetHeight) {
                        panelHeight = targetHeight;
                    }
                }
                break;
        }
    }

    static final void paint(Graphics g) {
        // Images are anchored at their bottom, so they stack upward from topY.
        int topY = Display2.scrollPosition(-scrollOffset) + 208;

        // Top image
        if (topY - topImageHeight < 208) {
            g.drawImage(Display2.images[54], 0, topY, Graphics.BOTTOM | Graphics.LEFT);
        }

        // From here topY is the top edge of the top image, and each tile is anchored on the one
        // below it.
        topY -= topImageHeight;

        // Background tiles
        Image tileImage = Display2.images[55];
        int h = tileHeight;
        for (int i = 0; i < 10; i++) {
            // A tile whose top is still below the screen bottom (208) is skipped but still moves
            // topY up.
            if (topY - h <= 208) {
                g.drawImage(tileImage, 0, topY, Graphics.BOTTOM | Graphics.LEFT);
                topY -= h;
                // Once the stack passes the screen top, the remaining 9 - i tiles are skipped in
                // one step, so topY always ends at the top of all ten tiles; at i = 6 it subtracts
                // 3 * h.
                if (topY < 0) {
                    topY -= h * (9 - i);
                    break;
                }
            } else {
                topY -= h;
            }
        }

        // Background fill above the tiles
        if (topY >= 0) {
            g.setColor(0x77B2D3);
            g.fillRect(0, 0, 176, topY);
            g.drawImage(Display2.images[57], 0, topY, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(Display2.images[66], 22, topY, Graphics.BOTTOM | Graphics.LEFT);
        }

        // The panels are painted after the background and before the image at topY and the score,
        // so those two draw over them.
        climber.paint(g);
        sidePanel.paint(g);
        headerPanel.paint(g);

        // Bottom image
        if (topY + bottomImageHeight >= 0) {
            // This restores a full-screen clip. Anchored at its top, this image hangs down from
            // topY.
            g.setClip(0, 0, 176, 208);
            g.drawImage(Display2.images[56], 0, topY, Graphics.TOP | Graphics.LEFT);
        }

        Display2.textOffset = 0;
        Display2.setScore(basePoints + bonusPoints);
        Display2.drawText(g, null, 2, 2);

        switch (state) {
            case STATE_PLAYING:
                // nothing
                break;

            case STATE_BONUS_COLLECT:
                // Shift binds looser than minus, so this is (176 - panelWidth) / 2; likewise a
                // panelHeight of 96 gives dialogTop (208 - 96) >> 1 = 56.
                int dialogLeft = 176 - panelWidth >> 1;
                int dialogTop = 208 - panelHeight >> 1;
                g.setColor(0x3B5A38);
                g.setClip(0, 0, 176, 208);
                g.fillRect(dialogLeft, dialogTop, panelWidth, panelHeight);
                g.setColor(0x2A3F27);
                g.drawLine(dialogLeft, dialogTop, dialogLeft + panelWidth, dialogTop);
                g.drawLine(dialogLeft, dialogTop + panelHeight, dialogLeft + panelWidth, dialogTop + panelHeight);

                // Text appears only once the height animation has finished.
                if (panelHeight >= targetHeight) {
                    textBuffer.setLength(0);
                    // Without a rank, line stays empty and no bar is drawn behind it.
                    if (rank > 0) {
                        textBuffer.append(Display2.labels[15]).append(" (").append(rank).append(".)");
                    }
                    String line = textBuffer.toString();

                    textBuffer.setLength(0);
                    textBuffer.append(Display2.labels[13]);
                    // This is the same test that doubled the bonus in setState, so the label shows
                    // (X2) when the bonus was doubled.
                    if (climber.position == scrollLimit) {
                        textBuffer.append("(X2)");
                    }
                    textBuffer.append(':');
                    String bonusLabel = textBuffer.toString();

                    int titleWidth = Display2.stringWidth(Display2.labels[11]);
                    int pointsLabelWidth = Display2.stringWidth(Display2.labels[12]);
                    int bonusLabelWidth = Display2.stringWidth(bonusLabel);
                    int totalLabelWidth = Display2.stringWidth(Display2.labels[14]);
                    int lineWidth = Display2.stringWidth(line);
                    // The rows form a block of width totalWidth + digitWidth centred on x = 88,
                    // with labels right-aligned to totalWidth and numbers right-aligned to the
                    // block's right edge; with widths 60 and 30 the block spans 43 to 133 and the
                    // labels end at 103.
                    int totalWidth = Math.max(pointsLabelWidth, Math.max(bonusLabelWidth, totalLabelWidth));
                    int digitWidth = Display2.stringWidth(" 9999");

                    // These bars still use the border colour set above and extend 6 pixels past
                    // the text on each side.
                    g.fillRect(88 - titleWidth / 2 - 6, dialogTop, titleWidth + 12, 18);
                    if (rank > 0) {
                        g.fillRect(88 - lineWidth / 2 - 6, dialogTop + panelHeight - 18, lineWidth + 12, 18);
                    }

                    g.setColor(0xFFFFFF);
                    // Rows start 24 below dialogTop and sit 15 apart; this rule lies under the
                    // bonus row at +54, and the total row sits 3 below it.
                    g.drawLine(88 - (totalWidth + digitWidth) / 2, dialogTop + 18 + 6 + 30, 88 + (totalWidth + digitWidth) / 2, dialogTop + 18 + 6 + 30);

                    Display2.drawText(g, Display2.labels[11], 88 - titleWidth / 2, dialogTop + 3);
                    Display2.drawText(g, line, 88 - lineWidth / 2, dialogTop + panelHeight - 15);

                    Display2.drawText(g, Display2.labels[12], 88 - (totalWidth + digitWidth) / 2 + (totalWidth - pointsLabelWidth), dialogTop + 18 + 6);
                    line = Integer.toString(basePoints);
                    Display2.drawText(g, line, 88 + (totalWidth + digitWidth) / 2 - Display2.stringWidth(line), dialogTop + 18 + 6);

                    Display2.drawText(g, bonusLabel, 88 - (totalWidth + digitWidth) / 2 + (totalWidth - bonusLabelWidth), dialogTop + 18 + 6 + 15);
                    line = Integer.toString(bonusPoints);
                    Display2.drawText(g, line, 88 + (totalWidth + digitWidth) / 2 - Display2.stringWidth(line), dialogTop + 18 + 6 + 15);

                    Display2.drawText(g, Display2.labels[14], 88 - (totalWidth + digitWidth) / 2 + (totalWidth - totalLabelWidth), dialogTop + 18 + 6 + 30 + 3);
                    line = Integer.toString(basePoints + bonusPoints);
                    Display2.drawText(g, line, 88 + (totalWidth + digitWidth) / 2 - Display2.stringWidth(line), dialogTop + 18 + 6 + 30 + 3);
                }
        }
    }

    /**
     * The target offset is climber.position - 137280 capped at zero, so scrollOffset never becomes
     * positive; other climber modes leave it alone.
     */
    static final void updateScroll() {
        // View is scrolled automatically
        switch (climber.mode) {
            case 1:
                // In mode 1 scrolling holds while both tests pass; once either fails, the view
                // eases toward the target.
                if (-scrollOffset + scrollLimit > 52000 && -scrollOffset + climber.position < 137280) {
                    break;
                }
                // Move to desired position progressively
                int targetOffset = Math.min(0, climber.position - 137280);
                int distance = Math.abs(targetOffset - scrollOffset);

                // Snapping when within one step keeps the offset from overshooting; offset 0 with
                // target -10000 moves to -5866 and then to -10000.
                if (distance <= 5866) {
                    scrollOffset = targetOffset;
                } else if (scrollOffset < targetOffset) {
                    scrollOffset += 5866;
                } else {
                    scrollOffset -= 5866;
                }
                break;

            case 2:
                // If the current position is below target, instantly move to it
                if (-scrollOffset + climber.position > 137280) {
                    scrollOffset = Math.min(0, climber.position - 137280);
                }
                break;
        }
    }

    /**
     * Only STATE_BONUS_COLLECT has entry work; any other state is just stored.
     */
    static final void setState(byte newState) {
        switch (newState) {
            case STATE_BONUS_COLLECT:
                panelHeight = 1;
                panelWidth = 1;

                // Calculate bonus points
                bonusPoints += 5 * Panel.caughtCount + Panel.caughtCount * (Panel.caughtCount - 1);
                if (climber.position == scrollLimit) {
                    bonusPoints *= 2; // x2 multiplier
                }

                // This must run after the bonus is final, because addScore sees the full total.
                rank = Display2.addScore(basePoints + bonusPoints);
                if (rank > 0) {
                    // 96 leaves room for the rank bar at the bottom of the dialog; 72 is used when
                    // there is no rank.
                    targetHeight = 96;
                    if (rank == 1) {
                        newBest = true;
                    }
                } else {
                    targetHeight = 72;
                }
                break;
        }

        state = newState;
    }
}
