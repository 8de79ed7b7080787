/*
 * Holds a set of static screen effects and small helpers for a game world: a random screen flash,
 * ambient bubbles placed over solid tiles, a timed row of markers that strikes the world once,
 * health bars, a scripted fixed-point move, a scrolling overlay, a key-prompt glow, a special
 * meter, a prompt sprite and a banner. All state lives in static fields, so most effects are small
 * state machines: an init call allocates sprites and arrays, a per-tick method advances them, and
 * a draw method paints what the tick left behind. The bubble, marker and surface code read the
 * World passed to setView, while the marker strike, the timeout, the meter and parts of
 * findSurface reach the world through GameUnit.world instead. The geometry helpers are pure
 * functions with inclusive bounds.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Effects {
    /**
     * Read by the bubble, marker, surface and health-bar code; it is null until setView runs.
     */
    private static World view;

    /**
     * Must be set before initBubbles, findSurface and the bubble and marker methods, which all read it.
     */
    public static void setView(World view) {
        Effects.view = view;
    }

    public static World getView() {
        return view;
    }

    /**
     * One row of pixels as wide as the screen, sized when the class is initialised and reused by
     * fillRegion.
     */
    private static int[] pix = new int[GameEngine.screenWidth];
    private static boolean flashActive = false;
    private static boolean flashEnabled = false;

    /**
     * Sub-phase of a running flash: 0 uses up a repeat, 1 counts down the hold, and 2 is the only
     * phase drawFlash paints.
     */
    private static int flashPhase;

    /**
     * Repeats left; the flash ends when this is below zero on a phase-2 tick.
     */
    private static int flashRepeats;

    /**
     * Ticks counted down in phase 1 before phase 2 begins.
     */
    private static int flashHold;

    private static int flashCounter;

    /**
     * Ticks to wait in state 0 before the next flash is armed.
     */
    private static int flashDelay;

    /**
     * 0 while waiting out flashDelay, 1 while a flash is running.
     */
    private static int flashState;

    /**
     * Fills the row buffer with color, alpha byte included, and builds a one-row image with alpha
     * processing on, then draws that image height times on consecutive lines starting at y. width
     * must be at most screenWidth, because the image reads width values from the buffer.
     */
    public static void fillRegion(Graphics graphics, int x, int y, int width, int height, int color) {
        for(int index = 0; index < pix.length; index++) {
            pix[index] = color;
        }
        // the single row is drawn as an image once per line, which blends and clips everywhere
        Image row = Image.createRGBImage(pix, width, 1, true);
        for (int r = 0; r < height; r++) {
            graphics.drawImage(row, 0, y + r, 0);
        }
    }

    /**
     * Gates both phase progress in tickFlash and painting in drawFlash.
     */
    public static void setFlashEnabled(boolean enabled) {
        flashEnabled = enabled;
    }

    public static void stopFlash() {
        flashActive = false;
    }

    /**
     * Puts the machine back to waiting with a fresh random delay. Without this call flashDelay
     * starts at 0, so the first tickFlash would arm a flash at once.
     */
    public static void resetFlash() {
        flashState = 0;
        flashDelay = MathUtil.random(50, 100);
    }

    /**
     * Advances the flash by one tick. In state 0 it counts the delay down and, once it goes
     * negative, arms a flash with random repeat and hold counts. In state 1 each enabled tick
     * moves through phases 0, 1 and 2. When the flash is over, it draws a new delay and drops back
     * to state 0.
     */
    public static void tickFlash() {
        switch(flashState) {
            case 0:
                // Decrementing before the test means a delay of 50 arms the flash on the 51st
                // tick, when the value first reaches -1.
                --flashDelay;
                if(flashDelay < 0) {
                    flashActive = true;
                    flashPhase = 0;
                    flashRepeats = MathUtil.random(1, 2);
                    flashHold = MathUtil.random(10, 15);
                    flashCounter = MathUtil.random(1, 3);
                    // The return skips the state-1 work on the arming tick, so phase 0 first runs
                    // on the next tick.
                    ++flashState;
                    return;
                }
                break;
            case 1:
                // While flashing is disabled the phase does not advance and flashActive stays set.
                // The machine stays in state 1 until stopFlash() clears it; the next tick then starts a
                // new wait.
                if(flashEnabled && flashActive) {
                    switch(flashPhase) {
                        case 0:
                            // Each pass through phase 0 uses up one repeat.
                            --flashRepeats;
                            ++flashPhase;
                            break;
                        case 1:
                            --flashHold;
                            // A hold of 10 spends 11 ticks in phase 1, because the phase only
                            // moves on once the value reaches -1.
                            if(flashHold < 0) {
                                ++flashPhase;
                            }
                            break;
                        case 2:
                            --flashCounter;
                            // flashHold is already negative here, so after each phase-2 tick the
                            // flash either ends, when no repeats are left, or goes back to phase
                            // 0.
                            if(flashHold < 0) {
                                if(flashRepeats < 0) {
                                    flashActive = false;
                                    break;
                                }

                                flashPhase = 0;
                            }
                        default:
                            break;
                    }
                }

                // This also runs on the tick that phase 2 ends the flash, so the new wait starts
                // without spending an extra tick in state 1.
                if(!flashActive) {
                    flashDelay = MathUtil.random(50, 100);
                    --flashState;
                }
        }

    }

    /**
     * Paints the whole screen through fillRegion with a fixed color, but only while the flash is
     * in phase 2.
     */
    public static void drawFlash(Graphics graphics) {
        if(flashEnabled && flashActive && flashPhase == 2) {
            fillRegion(graphics, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight, 1358954495);
        }

    }

    /**
     * Builds sprite layer 67, binds a renderer to it and allocates 100 bubble slots and 100
     * columns. The columns span the view width plus 450 scaled pixels, so a view 330 wide gives
     * columnWidth (330 + 450) / 100 = 7.
     */
    public static void initBubbles() {
        bubblesOn = true;
        SpriteBank.buildLayer(67, 0);
        bubbleSprite = new SpriteRenderer();
        bubbleSprite.setAnimSet(67, 0);
        columnWidth = (view.width + 450) / 100;
        bubbles = new int[100][8];
        columns = new int[100][4];
    }

    /**
     * Full reset: marks every column as having no live bubble and every slot as free, spawns with
     * randomFrame true so new bubbles show at once at a random frame, then advances them one step.
     */
    public static void updateBubbles() {
        if(!bubblesOn) {
            return;
        } else {
            if(bubblesOn) {
                for(int column = 0; column < columns.length; ++column) {
                    columns[column][3] = 0;
                }
            }

            if(bubblesOn) {
                for(int index = 0; index < bubbles.length; ++index) {
                    bubbles[index][0] = 0;
                }
            }

            spawnBubbles(true);
            advanceBubbles();
        }
    }

    /**
     * For each column, records the span from the first to the last solid tile in screen space. If
     * the column has no live bubble and a free slot exists, it places one bubble at a random x
     * inside the column and a random y inside that span. The columns begin 150 scaled pixels left
     * of the camera.
     */
    private static void spawnBubbles(boolean randomFrame) {
        if(!bubblesOn) {
            return;
        } else {
            // These offsets are the negated scaled camera position, so -offsetX is the camera's
            // left edge in scaled units.
            int offsetX = -World.scaleX(view.cameraX);
            int offsetY = -World.scaleY(view.cameraY);
            int tileW = World.scaleX(view.tileWidth);
            int tileH = World.scaleY(view.tileHeight);

            for(int column = 0; column < columns.length; ++column) {
                boolean found = false;

                // find the vertical span of solid tiles in this column
                for(int y = 0; y < view.height; y += tileH) {
                    // Column c samples scaled x (camera left - 150 + c * columnWidth). With
                    // columnWidth 7, column 30 looks 60 pixels right of the camera's left edge.
                    if(view.tileAt(((-offsetX - 150) + column * columnWidth) / tileW, y / tileH) != -1) {
                        columns[column][2] = 1;
                        if(!found) {
                            // The span runs from the top of the first solid tile to the bottom of
                            // the last one, with any gaps between them included.
                            columns[column][0] = y;
                            columns[column][1] = y + tileH;
                            found = true;
                        } else {
                            columns[column][1] = y + tileH;
                        }
                    }
                }

                // Only one bubble per column is alive at a time; advanceBubbles clears this flag
                // when that bubble finishes.
                if(columns[column][3] == 0) {
                    int slot = -1;
                    if(bubblesOn) {
                        for(int index = 0; index < bubbles.length; ++index) {
                            if(bubbles[index][0] == 0) {
                                slot = index;
                                break;
                            }
                        }
                    }

                    // When all 100 slots are taken, the column stays empty and is tried again on
                    // the next spawn pass.
                    if(slot >= 0) {
                        bubbles[slot][0] = 1;
                        // Frame -1 means the first advance past the delay shows frame 0.
                        bubbles[slot][1] = -1;
                        // Positions are stored with the camera offset removed; drawBubbles adds it
                        // back.
                        bubbles[slot][2] = -offsetX - 150 + MathUtil.random(column * columnWidth, (column + 1) * columnWidth);
                        bubbles[slot][3] = -offsetY + MathUtil.random(columns[column][0], columns[column][1]);
                        bubbles[slot][4] = column;
                        bubbles[slot][6] = 0;
                        // With randomFrame the bubble shows at once from a random frame. Otherwise
                        // it starts at frame -1 after a random start delay.
                        if(randomFrame) {
                            bubbles[slot][7] = 0;
                            // setSequence comes before the frameCount read, so the count is taken
                            // with this bubble's sequence selected.
                            bubbleSprite.setSequence(bubbles[slot][6]);
                            bubbles[slot][1] = MathUtil.random(0, bubbleSprite.frameCount);
                        } else {
                            bubbles[slot][7] = MathUtil.random(0, 15);
                        }

                        bubbleSprite.setSequence(bubbles[slot][6]);
                        // The frame count is stored per bubble; advanceBubbles frees the bubble
                        // once its frame goes past it.
                        bubbles[slot][5] = bubbleSprite.frameCount;
                        columns[column][3] = 1;
                    }
                }
            }

        }
    }

    /**
     * Counts down the delay of each live bubble. Once the delay is negative, the frame moves one
     * step per call, and when it exceeds the stored count the bubble and its column's flag are
     * both cleared, so spawnBubbles can place a new bubble there. With no delay and a count of 8,
     * frames 0 to 8 show over 9 calls and the bubble is freed on the 10th.
     */
    private static void advanceBubbles() {
        if(!bubblesOn) {
            return;
        } else {
            for(int index = 0; index < bubbles.length; ++index) {
                if(bubbles[index][0] != 0) {
                    --bubbles[index][7];
                    if(bubbles[index][7] < 0) {
                        ++bubbles[index][1];
                        if(bubbles[index][1] > bubbles[index][5]) {
                            columns[bubbles[index][4]][3] = 0;
                            bubbles[index][0] = 0;
                        }
                    }
                }
            }

        }
    }

    /**
     * Stops spawning, advancing and drawing but keeps the arrays; only initBubbles sets bubblesOn
     * back to true.
     */
    public static void disableBubbles() {
        bubblesOn = false;
    }

    /**
     * After releaseBubbles, initBubbles must run again before bubbles are used.
     */
    public static void releaseBubbles() {
        bubbleSprite = null;
        bubbles = null;
        columns = null;
        bubblesOn = false;
    }

    /**
     * The per-tick path: unlike updateBubbles it keeps existing bubbles, and the new ones it
     * spawns wait out a start delay.
     */
    public static void stepBubbles() {
        if(!bubblesOn) {
            return;
        } else {
            spawnBubbles(false);
            advanceBubbles();
        }
    }

    /**
     * Skips bubbles that are still counting their delay and paints the rest at their frame,
     * turning stored positions back into screen positions with the camera offset.
     */
    public static void drawBubbles(Graphics graphics) {
        if(!bubblesOn) {
            return;
        } else {
            if(bubblesOn) {
                int offsetX = -World.scaleX(view.cameraX);
                int offsetY = -World.scaleY(view.cameraY);

                for(int index = 0; index < bubbles.length; ++index) {
                    if(bubbles[index][0] != 0 && bubbles[index][7] < 0) {
                        // One shared renderer serves all 100 bubbles, so its sequence, frame and
                        // offset are set again for each bubble before painting.
                        bubbleSprite.setSequence(bubbles[index][6]);
                        bubbleSprite.skipFrames(bubbles[index][1]);
                        bubbleSprite.setOffset(bubbles[index][2] + offsetX, bubbles[index][3] + offsetY);
                        bubbleSprite.paint(graphics);
                    }
                }
            }

        }
    }

    /**
     * Leaves the graphics color set to color, and later draws inherit it.
     */
    public static void drawArc(Graphics graphics, int x, int y, int width, int height, int color, int startAngle, int arcAngle) {
        graphics.setColor(color);
        graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    /**
     * Touching edges count as overlap: x 0 with width 10 and x 10 with width 5 overlap because 0
     * <= 15 and 10 >= 10.
     */
    public static boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        if(x1 <= x2 + width2 && x1 + width1 >= x2 && y1 <= y2 + height2 && y1 + height1 >= y2) {
            return true;
        }

        return false;
    }

    /**
     * Inclusive interval test: [0, 5] and [5, 9] overlap because 5 <= 5 and 0 <= 9.
     */
    public static boolean inRange(int start1, int end1, int start2, int end2) {
        if(start2 <= end1 && start1 <= end2) {
            return true;
        }

        return false;
    }

    /**
     * True when value lies between the two ends in either order, ends included, so inBetween(9, 4,
     * 2) holds.
     */
    public static boolean inBetween(int first, int value, int second) {
        if(first <= value && second >= value) {
            return true;
        }

        if(first >= value && second <= value) {
            return true;
        }

        return false;
    }

    /**
     * Inclusive on all four sides. If left is greater than right, or top greater than bottom, no
     * point matches.
     */
    public static boolean inBox(int x, int y, int left, int right, int top, int bottom) {
        if(x >= left && x <= right && y >= top && y <= bottom) {
            return true;
        }

        return false;
    }

    /**
     * Builds sprite layers 73, 74 and 82. markerState and delayPool are created fresh on each
     * call, while markerSprite, the markers array, markerBase and markerTop are created only when
     * null, so they survive a later call until releaseSprites clears them. The call also clears
     * both marker flags, which ends any running set.
     */
    public static void initMarkers() {
        SpriteBank.buildLayer(73, 0);
        SpriteBank.buildLayer(74, 0);
        SpriteBank.buildLayer(82, 0);
        markerState = new SpriteState(74, 0);
        if(markerSprite == null) {
            markerSprite = new SpriteRenderer();
            markerSprite.setAnimSet(74, 0);
            markerSprite.playSequence(0, false);
            // Six rows, so startMarkers can handle at most six markers.
            markers = new int[6][10];
        }

        if(markerBase == null) {
            markerBase = new SpriteState(73, 0);
        }

        if(markerTop == null) {
            markerTop = new SpriteState(82, 0);
        }

        delayPool = new Vector();
        markersActive = false;
        markerHitPending = false;
    }

    public static void initExtra() {
        extraState = new SpriteState(93, 0);
    }

    /**
     * Ignored while a previous set is still running. The area is a band screenHeight / 4 tall,
     * centred on y. For the second hero it spans the screen from the world's camera x;
     * otherwise it runs from x to x + width.
     */
    public static void startMarkers(int x, int y, int width, int count, int mode) {
        if(markersActive) {
            return;
        } else {
            // In this case x and width are ignored and the camera x is read from GameUnit.world
            // rather than from view.
            if(view.player.isSecondPlayer()) {
                // With screenHeight 320, the band starts 40 above y and is 80 tall.
                areaY = y - GameEngine.screenHeight / 8;
                areaHeight = GameEngine.screenHeight / 4;
                areaX = GameUnit.world.cameraX;
                areaWidth = GameEngine.screenWidth;
            } else {
                areaY = y - GameEngine.screenHeight / 8;
                areaHeight = GameEngine.screenHeight / 4;
                areaX = x;
                areaWidth = width;
            }

            markerCount = count;
            markerMode = mode;
            markerFrames = markerSprite.frameCount;
            // The area is split into count equal slots and the remainder is dropped: width 250 and
            // count 6 give slots 41 wide. count must be 1 to 6, because it divides here and
            // indexes the six-row array.
            slotWidth = areaWidth / markerCount;
            int delay = 0;
            delayPool.removeAllElements();

            int slot;
            for(slot = 0; slot < markerCount; ++slot) {
                markers[slot][0] = MathUtil.random(areaX + slot * slotWidth, areaX + (slot + 1) * slotWidth);
                markers[slot][6] = areaX + slot * slotWidth;
                markers[slot][7] = slotWidth;
                // findSurface fills the shared surface array; -1 in surface[0] means there is no
                // solid tile under this x within the band.
                findSurface(markers[slot][0], areaY, areaY + areaHeight, surface);
                if(surface[0] != -1) {
                    markers[slot][4] = 1;
                    // The marker stands at a random y inside the solid span; the top and height of
                    // the span are also kept.
                    markers[slot][1] = MathUtil.random(surface[0], surface[1]);
                    markers[slot][8] = surface[0];
                    markers[slot][9] = surface[1] - surface[0];
                    // Frame -1 so the first animated tick shows frame 0.
                    markers[slot][2] = -1;
                    // Delays build up, so each active marker waits longer than the one before it
                    // until the shuffle below.
                    delay += MathUtil.random(3, 3);
                    markers[slot][3] = delay;
                    delayPool.addElement(new Integer(markers[slot][3]));
                } else {
                    markers[slot][4] = 0;
                }
            }

            // shuffle the start delays among the active markers
            for(slot = 0; slot < markerCount; ++slot) {
                if(markers[slot][4] != 0) {
                    // Each picked delay is removed from the pool, and the pool holds exactly one
                    // entry per active marker, so the delays are shared out without reuse.
                    int pick = MathUtil.random(0, delayPool.size() - 1);
                    markers[slot][3] = (Integer) delayPool.elementAt(pick);
                    delayPool.removeElementAt(pick);
                }
            }

            // markerHitPending lets updateMarkers trigger the world strike once for this set.
            markersActive = true;
            markerHitPending = true;
        }
    }

    /**
     * Cancels the pending strike while the markers keep animating.
     */
    public static void stopMarkers() {
        markerHitPending = false;
    }

    /**
     * Scans tile rows in column x, wrapped into the world's width when wrapping is on, and writes
     * the solid span into result. result[0] becomes the middle of the first solid row. result[1]
     * becomes the bottom of that row, or the top of the last later solid row. Both stay -1 when no
     * row is solid. Pixel values use row << 4, that is 16 per row; for example, solid rows 3 and 6
     * give 56 and 96.
     */
    public static void findSurface(int x, int top, int bottom, int[] result) {
        if(view.wrapEnabled) {
            int relative;
            // Java's % keeps the sign of the dividend, so a negative offset needs wrapWidth added
            // back. With wrapOrigin 0 and wrapWidth 1000, x -30 becomes 970.
            if((relative = x - view.wrapOrigin) >= 0) {
                x = relative % view.wrapWidth + view.wrapOrigin;
            } else {
                x = relative % view.wrapWidth + view.wrapOrigin + view.wrapWidth;
            }
        }

        int row;
        // endRow reduces to bottom / tileHeight, so the row holding bottom is not scanned: top 40,
        // bottom 120 and tile height 16 scan rows 2 to 6.
        int endRow = (row = top / GameUnit.world.tileHeight) + ((bottom / GameUnit.world.tileHeight) - row);
        int first = -1;
        int last = -1;

        while(row < endRow) {
            // The column index uses GameUnit.world's tile width, while the tiles themselves are
            // read from view.
            if(view.tileAt(x / GameUnit.world.tileWidth, row) != -1) {
                if(first == -1) {
                    first = (row << 4) + 8;
                    last = (row + 1) << 4;
                } else {
                    last = row << 4;
                }
            }

            ++row;
        }

        result[0] = first;
        result[1] = last;
    }

    /**
     * Runs once per tick while a set is active. Each active marker waits out its delay, then steps
     * one frame per tick and retires once its frame reaches markerFrames. While markerHitPending
     * is set, the first marker to cross the middle frame strikes the world, plays sound 14,
     * deactivates the world and clears the flag, so a set strikes at most once. The set ends when
     * no marker is active.
     */
    public static void updateMarkers() {
        if(!markersActive) {
            return;
        } else {
            for(int index = 0; index < markerCount; ++index) {
                // Each marker is flagged for drawing on every update; drawMarkers clears the flag
                // after painting, so each update allows one draw.
                markers[index][5] = 1;
                if(markers[index][4] != 0) {
                    if(markers[index][3] > 0) {
                        --markers[index][3];
                    } else {
                        int previous = markers[index][2];
                        ++markers[index][2];
                        int half = markerFrames / 2;
                        // With 10 frames, the strike fires on the tick the frame goes from 4 to 5.
                        if(markerHitPending && previous < half && markers[index][2] >= half) {
                            // The struck area starts at the camera position and spans the world's
                            // full size in unscaled units.
                            World.strikeArea(GameUnit.world.cameraX, GameUnit.world.cameraY, World.unscale(GameUnit.world.width), World.unscale(GameUnit.world.height));
                            World.playSound(14);
                            GameUnit.world.setActive(false);
                            markerHitPending = false;
                        }

                        if(markers[index][2] >= markerFrames) {
                            markers[index][4] = 0;
                        }
                    }
                }
            }

            // Any marker still active keeps the set running.
            for(int index = 0; index < markerCount; ++index) {
                if(markers[index][4] != 0) {
                    return;
                }
            }

            markersActive = false;
        }
    }

    /**
     * Ends the set at once but leaves markerHitPending as it is; startMarkers sets that flag again
     * anyway.
     */
    public static void clearMarkers() {
        markersActive = false;
    }

    public static boolean isIdle() {
        if(!markersActive) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Paints each active marker that has finished its delay, has not yet been drawn since the last
     * update and has y below maxY. Marker positions are unscaled world values, so they pass
     * through scaleX and scaleY before the camera offset is added.
     */
    public static void drawMarkers(Graphics graphics, int maxY) {
        if(!markersActive) {
            return;
        } else {
            int offsetX = -World.scaleX(view.cameraX);
            int offsetY = -World.scaleY(view.cameraY);

            for(int index = 0; index < markerCount; ++index) {
                if(markers[index][4] != 0 && markers[index][3] <= 0 && markers[index][5] == 1 && markers[index][1] < maxY) {
                    markerSprite.skipFrames(markers[index][2]);
                    markerSprite.setOffset(World.scaleX(markers[index][0]) + offsetX, World.scaleY(markers[index][1]) + offsetY);
                    markerSprite.paint(graphics);
                    markers[index][5] = 0;
                }
            }

        }
    }

    /**
     * Picks the bar colors by unit. The player gets one of three hpColors by hp thresholds;
     * ordinary enemies get the last tier color; the five boss-like kinds get one color per started
     * 1000 of maxHp. Each branch paints a background strip fullWidth wide and then the fill
     * fillWidth wide.
     */
    public static void drawBar(Graphics graphics, int x, int y, int fillWidth, int height, int hp, int fullWidth, GameUnit unit) {
        int background = 16711680;
        int color;
        if(unit == view.player) {
            // Integer math: with maxHp 100, hp 20 uses hpColors[0], hp 50 uses hpColors[1] and hp
            // 51 uses hpColors[2].
            if(hp <= unit.maxHp * 20 / 100) {
                color = hpColors[0];
            } else if(hp <= unit.maxHp * 50 / 100) {
                color = hpColors[1];
            } else {
                color = hpColors[2];
            }

            graphics.setColor(background);
            graphics.fillRect(x, y, fullWidth, height);
            graphics.setColor(color);
            graphics.fillRect(x, y, fillWidth, height);
        } else if(!unit.isSummonerType() && !unit.isBallBoss() && !unit.isFlyingBoss() && !unit.isShieldType() && !unit.isMechBoss()) {
            graphics.setColor(background);
            graphics.fillRect(x, y, fullWidth, height);
            graphics.setColor(tierColors[tierColors.length - 1]);
            graphics.fillRect(x, y, fillWidth, height);
        } else {
            // one color tier per started 1000 hp
            int tiers = unit.maxHp / 1000;
            if(unit.maxHp % 1000 != 0) {
                ++tiers;
            }

            // Clamped to between 1 and 4 tiers, the length of tierColors, so maxHp 7000 still gets
            // 4.
            if(tiers <= 0) {
                tiers = 1;
            } else if(tiers > tierColors.length) {
                tiers = tierColors.length;
            }

            // Each tier covers maxHp / tiers points. With maxHp 2500 there are 3 tiers, so hp 2500
            // gives 2499 * 3 / 2500 = 2 and hp 1 gives 0. maxHp must be positive, or the divisor
            // is zero.
            int tier = (hp - 1) * tiers / unit.maxHp;
            // Above the first tier, the next lower tier's color is painted first as a strip the
            // width of the screen.
            if(tier - 1 >= 0) {
                graphics.setColor(tierColors[tier - 1]);
                graphics.fillRect(x, y, GameEngine.screenWidth, height);
            }

            color = tierColors[tier];
            graphics.setColor(background);
            graphics.fillRect(x, y, fullWidth, height);
            graphics.setColor(color);
            graphics.fillRect(x, y, fillWidth, height);
        }

    }

    /**
     * While the timer runs, it counts ticks and calls the world's onTimeout on the 51st tick and
     * on each tick after that until stopTimer runs.
     */
    public static void tickTimeout() {
        if(timeoutActive && ++timeoutTicks > 50) {
            GameUnit.world.onTimeout();
        }

    }

    /**
     * Restarts the count from zero even when the timer is already running.
     */
    public static void startTimer() {
        timeoutActive = true;
        timeoutTicks = 0;
    }

    public static void stopTimer() {
        timeoutActive = false;
        timeoutTicks = 0;
    }

    public static boolean isTimerRunning() {
        return timeoutActive;
    }

    // positions are kept in fixed point with 10 fractional bits
    public static void startMove(int fromX, int fromY, int toX, int toY, int speed) {
        moveX = fromX << 10;
        moveY = fromY << 10;
        targetX = toX << 10;
        targetY = toY << 10;
        int dirX = 0;
        int dirY = 0;
        // Distances are in whole units, measured before the shift.
        int distX = Math.abs(toX - fromX);
        int distY = Math.abs(toY - fromY);
        if(toX - fromX > 0) {
            dirX = 1;
        } else if(toX - fromX < 0) {
            dirX = -1;
        }

        if(toY - fromY > 0) {
            dirY = 1;
        } else if(toY - fromY < 0) {
            dirY = -1;
        }

        int distance;
        // The longer axis sets the step count and moves speed units per step; the other axis
        // spreads its distance over the same number of steps in fixed point. Equal distances pick
        // the vertical axis. From (0, 0) to (100, 30) at speed 10 this gives 10 steps, stepX 10240
        // and stepY 3072, which is 3 units per step.
        if(distX > distY) {
            distance = distX;
            moveAxis = 0;
        } else {
            distance = distY;
            moveAxis = verticalAxis;
        }

        int steps;
        // When the distance is shorter than speed, steps is 0 and moveState 0 makes the next
        // stepMove jump straight to the target. speed must not be 0, since it is a divisor.
        if((steps = distance / speed) != 0) {
            if(moveAxis == 0) {
                stepX = speed << 10;
                stepY = (distY << 10) / steps;
            } else {
                stepX = (distX << 10) / steps;
                stepY = speed << 10;
            }

            // The direction is applied after the division, so the magnitudes stay positive while
            // they are computed.
            stepX *= dirX;
            stepY *= dirY;
            moveState = 1;
        } else {
            moveState = 0;
        }

    }

    /**
     * Writes the position in whole units to position[0] and position[1] and returns true once the
     * move is done. State 0 reports the target at once. State 1 adds each axis's step and clamps
     * it where it would pass the target, and the move ends when the leading axis reaches its
     * target, at which point both coordinates are reported at their targets.
     */
    public static boolean stepMove(int[] position) {
        switch(moveState) {
            case 0:
                position[0] = targetX >> 10;
                position[1] = targetY >> 10;
                return true;
            case 1:
                moveX += stepX;
                // A zero step falls to the else branch, where moveX already equals targetX, so it
                // stays in place.
                if(stepX > 0) {
                    if(moveX >= targetX) {
                        moveX = targetX;
                    }
                } else if(moveX <= targetX) {
                    moveX = targetX;
                }

                moveY += stepY;
                if(stepY > 0) {
                    if(moveY >= targetY) {
                        moveY = targetY;
                    }
                } else if(moveY <= targetY) {
                    moveY = targetY;
                }

                if(moveAxis == 0 && moveX == targetX) {
                    position[0] = targetX >> 10;
                    position[1] = targetY >> 10;
                    return true;
                }

                if(moveAxis == verticalAxis && moveY == targetY) {
                    position[0] = targetX >> 10;
                    position[1] = targetY >> 10;
                    return true;
                }
        }

        // The shift drops the fraction and rounds toward negative infinity, so 3.5 units gives 3
        // and -2.5 units gives -3.
        position[0] = moveX >> 10;
        position[1] = moveY >> 10;
        return false;
    }

    /**
     * Clamps value into low to low + range, ends included, and stores the result in selection:
     * value 30 with low 0 and range 20 stores 20.
     */
    public static final void clampSelection(int value, int y, int low, int range) {
        int limit = low + range;
        if(value < low) {
            value = low;
        } else if(value > limit) {
            value = limit;
        }

        selection = value;
    }

    /**
     * Switches drawOverlay between the three-row expanded form and the single collapsed row, which
     * drawOverlayBack backs.
     */
    public static void toggleOverlay() {
        overlayExpanded = !overlayExpanded;
    }

    /**
     * Builds layer 92 and starts in the collapsed form.
     */
    public static void initOverlay() {
        SpriteBank.buildLayer(92, 0);
        overlaySprite = new SpriteRenderer();
        overlaySprite.setAnimSet(92, 0);
        overlayOn = true;
        overlayExpanded = false;
    }

    /**
     * Expanded, it stacks three rows upward from baseY. Sequence 0 sits at baseY, sequence 1 sits
     * half of sequence 0's bounds[5] above it, and sequence 2 sits half of sequence 1's bounds[5]
     * above that. The rows scroll at scroll / 2, / 3 and / 5 respectively. Collapsed, it draws
     * sequence 4 at the top, scrolled by scroll / 5.
     */
    public static void drawOverlay(Graphics graphics, int scroll, int x, int y, int baseY) {
        if(overlayOn) {
            if(overlayExpanded) {
                int bottomY = baseY;
                overlaySprite.setSequence(0);
                // computeBounds fills the static SpriteRenderer.bounds shared by all renderers, so
                // each read has to follow the computeBounds for the sequence it belongs to.
                overlaySprite.computeBounds();
                int middleY = bottomY - SpriteRenderer.bounds[5] / 2;
                overlaySprite.setSequence(1);
                overlaySprite.computeBounds();
                int topY = middleY - SpriteRenderer.bounds[5] / 2;
                drawTiled(graphics, scroll / 5, topY, overlaySprite, 2, 10);
                drawTiled(graphics, scroll / 3, middleY, overlaySprite, 1, 10);
                drawTiled(graphics, scroll / 2, bottomY, overlaySprite, 0, 10);
            } else {
                drawTiled(graphics, scroll / 5, 0, overlaySprite, 4, 10);
            }
        }

    }

    /**
     * Draws only in the collapsed form, with sequence 3 scrolling at half of scroll.
     */
    public static void drawOverlayBack(Graphics graphics, int scroll) {
        if(overlayOn && !overlayExpanded) {
            drawTiled(graphics, scroll / 2, 0, overlaySprite, 3, 10);
        }

    }

    /**
     * After this call, drawOverlay and drawOverlayBack do nothing until initOverlay runs.
     */
    public static void clearOverlay() {
        overlayOn = false;
        overlaySprite = null;
    }

    /**
     * Takes the tile width from bounds[4] of the sequence, reduced by 1/overlap so copies overlap:
     * width 100 with overlap 10 gives 90. It draws one copy shifted left by scroll % tileWidth
     * and, when the two computed tile indices differ, a second copy just to its right. With scroll
     * 130 and tile width 90, the copies land at -40 and 49. bounds[4] must not be 0, since the
     * tile width is a divisor.
     */
    public static void drawTiled(Graphics graphics, int scroll, int y, SpriteRenderer sprite, int sequence, int overlap) {
        sprite.setSequence(sequence);
        sprite.computeBounds();
        int tileWidth = SpriteRenderer.bounds[4];
        if(overlap > 1) {
            tileWidth = tileWidth - tileWidth / overlap;
        }

        int firstTile = scroll / tileWidth;
        int lastTile = (scroll + scroll) / tileWidth;
        int shift = scroll % tileWidth;
        if(firstTile == lastTile) {
            sprite.setOffset(-shift, y);
            sprite.paint(graphics);
        } else {
            sprite.setOffset(-shift, y);
            sprite.paint(graphics);
            sprite.setOffset(tileWidth - shift - 1, y);
            sprite.paint(graphics);
        }

    }

    /**
     * Drops the marker, extra and shared states but keeps the markers array. Because markerSprite
     * is now null, the next initMarkers creates a new renderer and a new array.
     */
    public static void releaseSprites() {
        markerSprite = null;
        markerBase = null;
        markerState = null;
        markerTop = null;
        extraState = null;
        sharedState = null;
    }

    /**
     * Uses layer 28, which initPrompt also builds. The glow stays hidden until showGlow.
     */
    public static void initGlow() {
        SpriteBank.buildLayer(28, 0);
        glowSprite = new SpriteRenderer();
        glowSprite.setAnimSet(28, 0);
        glowSprite.computeBounds();
        glowVisible = false;
    }

    public static void clearGlow() {
        glowSprite = null;
    }

    /**
     * Paints only while the glow is visible. A unit with typeId 1 gets the glow at the screen
     * centre. Any other unit gets it at its scaled world position plus the given offsets, raised
     * by shadowHeight and lowered by twice its depth. Both paths then clear slot 21 of
     * SpriteRegistry.sprites.
     */
    public static void drawGlow(Graphics graphics, GameUnit unit, int offsetX, int offsetY) {
        if(!glowVisible) {
            return;
        } else if(unit.typeId == 1) {
            int centerX = GameEngine.screenWidth >> 1;
            int centerY = GameEngine.screenHeight / 2;
            glowSprite.paintAt(graphics, centerX, centerY);
            SpriteRegistry.sprites[21] = null;
        } else {
            // The >> 10 drops 10 fractional bits from the stored world values before scaling.
            int screenX = World.scaleX(unit.worldX >> 10);
            int screenY = World.scaleY(unit.worldY >> 10);
            int drawX = screenX + offsetX;
            int drawY = screenY + offsetY;
            int height = unit.depth >> 10;
            glowSprite.paintAt(graphics, drawX, drawY - unit.shadowHeight + (height << 1));
            SpriteRegistry.sprites[21] = null;
        }

    }

    public static void showGlow() {
        // The result is 0 to 9 as long as randomPercent returns a value that is not negative.
        int sequence = RandomUtil.randomPercent() % 10;
        // Results 0 and 5 are remapped to sequences 1 and 4, so those two play twice as often and
        // sequences 0 and 5 never play. Each glowKey is the key isGlowKeyHeld waits for with that
        // sequence.
        switch(sequence) {
            case 0:
                glowKey = 524288;
                sequence = 1;
                break;
            case 1:
                glowKey = 524288;
                break;
            case 2:
                glowKey = 262144;
                break;
            case 3:
                glowKey = 131072;
                break;
            case 4:
                glowKey = 65536;
                break;
            case 5:
                glowKey = 65536;
                sequence = 4;
                break;
            case 6:
                glowKey = 16384;
                break;
            case 7:
                glowKey = 8192;
                break;
            case 8:
                glowKey = 4096;
                break;
            case 9:
                glowKey = 2048;
        }

        // Loops the chosen sequence until isGlowKeyHeld or hideGlow hides it.
        glowSprite.setSequence(sequence);
        glowSprite.loop = true;
        glowVisible = true;
    }

    /**
     * Returns true only once per showGlow, since the glow is hidden as soon as the key is
     * held.
     */
    public static boolean isGlowKeyHeld() {
        if(!glowVisible) {
            return false;
        } else if(SoftKeys.isHeld(glowKey)) {
            glowVisible = false;
            return true;
        } else {
            return false;
        }
    }

    public static void hideGlow() {
        glowVisible = false;
    }

    /**
     * Builds layer 75 and its state only once; later calls keep the existing state.
     */
    public static void initTutorial() {
        if(tutorialState == null) {
            SpriteBank.buildLayer(75, 0);
            tutorialState = new SpriteState(75, 0);
        }

    }

    /**
     * Starts in filling mode and creates a new bonusSprite on each call.
     */
    public static void initMeter() {
        meterDraining = false;
        bonusSprite = new SpriteRenderer(9);
    }

    /**
     * 5000 is the meter's cap, which moveMeter also enforces.
     */
    public static boolean isMeterFull() {
        if(SpecialMeter.charge >= 5000) {
            return true;
        }

        return false;
    }

    public static void startMeterDrain() {
        meterDraining = true;
    }

    /**
     * Returns to filling mode and, when a player exists, moves it to state 1.
     */
    public static void endMeterDrain() {
        meterDraining = false;
        if(GameUnit.world.player != null) {
            GameUnit.world.player.changeState(1);
        }

    }

    public static void drawMeter(Graphics graphics, int x, int y) {
        if(!meterDraining) {
            return;
        } else {
            SpecialMeter.render(graphics, x, y);
        }
    }

    /**
     * When not draining, amount fills the meter up to the 5000 cap and is ignored once the meter
     * is full; from 4800, a fill of 300 stores 5000. When draining, amount empties the meter, and
     * dropping below zero clamps it to 0 and ends the drain. Landing on exactly 0 keeps the drain
     * going until a later call goes below zero.
     */
    public static void moveMeter(int amount) {
        if(!meterDraining) {
            if(!isMeterFull()) {
                SpecialMeter.charge += amount;
                if(SpecialMeter.charge >= 5000) {
                    SpecialMeter.charge = 5000;
                }
            }

        } else {
            SpecialMeter.charge -= amount;
            if(SpecialMeter.charge < 0) {
                SpecialMeter.charge = 0;
                endMeterDrain();
            }

        }
    }

    /**
     * Starts sequence 5 of layer 28 and stores its bounds[5] in promptHeight, which keeps its
     * value after clearPrompt.
     */
    public static void initPrompt() {
        SpriteBank.buildLayer(28, 0);
        promptSprite = new SpriteRenderer();
        promptSprite.setAnimSet(28, 0);
        promptSprite.playSequence(5, true);
        promptSprite.computeBounds();
        promptHeight = SpriteRenderer.bounds[5];
    }

    public static void clearPrompt() {
        promptSprite = null;
    }

    /**
     * Like drawPrompt, this does nothing before initPrompt or after clearPrompt.
     */
    public static void tickPrompt(int steps) {
        if(promptSprite == null) {
            return;
        } else {
            promptSprite.advance(steps);
        }
    }

    public static void drawPrompt(Graphics graphics, int x, int y) {
        if(promptSprite == null) {
            return;
        } else {
            promptSprite.paintAt(graphics, x, y);
        }
    }

    /**
     * The frame is 5 pixels tall and frameWidth + 1 wide, starting one pixel up and to the left.
     * The fill inside it is 3 tall and fillWidth - 1 wide, so a fillWidth of 1 or less draws no
     * fill.
     */
    public static void fillBar(Graphics graphics, int x, int y, int frameWidth, int fillWidth, int frameColor, int fillColor) {
        graphics.setColor(frameColor);
        graphics.fillRect(x - 1, y - 1, frameWidth + 1, 5);
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, fillWidth - 1, 3);
    }

    /**
     * Draws only after initBanner. The banner and one font line below it are kept on screen by
     * moving top up by the overflow: y 300, banner height 20 and font height 12 on a 320 screen
     * move top to 288. The clip is then cut to clipPercent of the screen width, so 50 shows the
     * left half. The clip stays narrowed after the call returns, so callers must reset it.
     */
    public static void drawBanner(Graphics graphics, BitmapFont font, int clipPercent, int x, int y, int width) {
        if(banner != null) {
            int bannerWidth = banner.getWidth();
            int bannerHeight = banner.getHeight();
            graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            int top = y;
            int lineHeight = font == null ? 0 : font.getHeight();
            int bottom;
            if((bottom = y + bannerHeight + lineHeight) > GameEngine.screenHeight) {
                top = y - (bottom - GameEngine.screenHeight);
            }

            graphics.setClip(0, 0, GameEngine.screenWidth * clipPercent / 100, GameEngine.screenHeight);
            graphics.setColor(16765994);
            graphics.fillRect(0, top, width, bannerHeight);
            banner.draw(graphics, 0 + width / 2 - bannerWidth / 2, top);
        }

    }

    public static int getBannerHeight() {
        return banner == null ? 0 : banner.getHeight();
    }

    public static void initBanner() {
        if(banner == null) {
            // Loaded only once and kept until the class is unloaded.
            banner = new Sprite(ArchiveLoader.loadBytes(33554843));
        }
    }

    /** Called when sprite set 8 is built: makes the shared particle template (set 93). */
    public static void initParticles() {
        particleSet = new SpriteState(93, 0);
    }

    /** Starts a short screen shake; the world offsets its view while shakeTicks is above 0. */
    public static void shake() {
        shakeTicks = 4;
    }

    public static boolean isFastMode() {
        return fastMode;
    }

    /** Ends a scripted move where it is: the next stepMove reports the current position as done. */
    public static void stopMove() {
        targetX = moveX;
        targetY = moveY;
        moveState = 0;
    }

    // The names the callers use for members above.
    public static World getInstance() {
        return view;
    }

    /**
     * Clamps the same way as clampSelection and also copies the result into rangeResult.
     */
    public static void setRange(int value, int y, int low, int range) {
        clampSelection(value, y, low, range);
        rangeResult = selection;
    }

    /**
     * scatterPositions becomes the same array object as markers, so it reflects later marker
     * updates. If startMarkers returned early because a set was running, it points at that set's
     * data.
     */
    public static void scatterPoints(int x, int y, int width, int count, int mode) {
        startMarkers(x, y, width, count, mode);
        scatterPositions = markers;
    }

    public static int rangeResult;
    public static int promptHeight;
    public static int[][] scatterPositions;
    public static SpriteState particleSet;
    public static int shakeTicks;
    public static boolean fastMode;
    public static boolean specialLocked;

    public static SpriteState sharedState;

    private static boolean bubblesOn;
    private static SpriteRenderer bubbleSprite;
    // per bubble: active, frame, x, y, column, frame count, sequence, start delay
    private static int[][] bubbles;
    // per column: solid top, solid bottom, has solid tiles, bubble alive
    private static int[][] columns;
    /**
     * Scaled pixels per bubble column, set by initBubbles.
     */
    private static int columnWidth;

    public static SpriteState markerState;
    private static SpriteRenderer markerSprite;
    public static boolean markersActive;
    private static boolean markerHitPending;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;
    /**
     * Marker sprite frame count, captured at startMarkers; updateMarkers retires a marker once its
     * frame reaches this value.
     */
    private static int markerFrames;
    private static int slotWidth;
    /**
     * Starts at 6 to match the rows of markers; updateMarkers and drawMarkers loop up to it.
     */
    private static int markerCount = 6;
    public static int markerMode = 1;
    // per marker: x, y, frame, start delay, active, draw pending, slot x, slot width, surface top, surface height
    public static int[][] markers;
    /**
     * Scratch output of findSurface that startMarkers reuses; -1 in surface[0] means no surface
     * was found.
     */
    public static int[] surface = new int[2];
    private static Vector delayPool;
    /**
     * Indexed by the tier drawBar computes; the last entry also colors ordinary enemy bars.
     */
    public static final int[] tierColors = new int[]{1416937, 13619151, 55197, 16776960};
    /**
     * Player bar colors for hp at or below 20%, at or below 50%, and above 50% of maxHp.
     */
    private static int[] hpColors = new int[]{16740098, 16750593, 16776960};

    private static boolean timeoutActive;
    private static int timeoutTicks = 0;

    private static int moveX;
    private static int moveY;
    private static int targetX;
    private static int targetY;
    private static int stepX;
    private static int stepY;
    /**
     * 0 means finished, or a jump straight to the target; 1 means stepping.
     */
    private static int moveState;
    /**
     * 0 when the horizontal distance is strictly longer, otherwise verticalAxis.
     */
    private static int moveAxis;
    /**
     * The value moveAxis takes for vertical-led moves; it must differ from 0 so stepMove can tell
     * the two axes apart.
     */
    private static int verticalAxis = 1;

    public static int selection;

    private static SpriteRenderer overlaySprite;
    private static boolean overlayOn;
    private static boolean overlayExpanded;

    private static SpriteRenderer glowSprite;
    /**
     * Key mask chosen by showGlow and tested by isGlowKeyHeld.
     */
    private static int glowKey;
    public static boolean glowVisible = false;

    public static SpriteState tutorialState;
    public static SpriteState markerBase;
    public static SpriteState markerTop;
    public static SpriteState extraState;

    public static boolean meterDraining;
    public static SpriteRenderer bonusSprite;

    private static SpriteRenderer promptSprite;

    private static Sprite banner;
}
