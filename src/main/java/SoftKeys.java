/*
 * Turns MIDP key events and soft-key commands into bit masks that the game polls, and draws the
 * two soft-key labels from a sprite sheet. onKey maps each key through getKeyMask, adds the mask
 * to pressedKeys and activeKeys on press, and clears it from activeKeys on release. Soft keys and
 * the back key instead set fixed command masks through onCommand and markPressed. Digit, '*' and
 * '#' presses are also appended as nibbles to GameFlow.pendingKey. setup must run first: it loads
 * the sprite sheet and sets the command priorities. setLabels then chooses the cells and labels
 * that decide whether a soft key acts, and paintLabels draws them.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class SoftKeys {
    public static int heldKeys;
    public static int pressedKeys;
    public static int activeKeys;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static int backKey;
    /**
     * Set by setup; when true, the two soft keys trade commands in onKey and trade screen sides in
     * paintLabels and pressLabel.
     */
    private static boolean swapped;
    private static Command plusCommand;
    private static Command minusCommand;
    private static char[] leftLabel;
    private static char[] rightLabel;
    public static char[] cancelLabel;
    public static char[] addLabel;
    public static char[] selectLabel;
    public static char[] moveLabel;
    public static char[] okLabel;
    public static char[] editLabel;
    public static char[] nextLabel;
    public static char[] prevLabel;
    private static Sprite spriteSheet;
    private static int leftIndex;
    private static int rightIndex;
    /**
     * The plus command gets priority 1 and the minus command 2, or the reverse when swapped;
     * onCommand tells the commands apart only by these numbers.
     */
    private static int plusPriority;
    private static int minusPriority;
    /**
     * One shared instance, compared by reference in onKey, so a soft key whose label is this array
     * does nothing.
     */
    private static final char[] emptyLabel = new char[0];
    public static int labelHeight = 0;
    private static boolean labelPressed;
    private static boolean pressedOnLeft;

    public static void setup(boolean swap) {
        swapped = swap;
        if(swap) {
            plusPriority = 2;
            minusPriority = 1;
        } else {
            plusPriority = 1;
            minusPriority = 2;
        }
        spriteSheet = new Sprite(ArchiveLoader.loadBytes(0x2000126));
        okLabel = "OK".toCharArray();
        plusCommand = new Command("+", Command.SCREEN, plusPriority);
        minusCommand = new Command("-", Command.SCREEN, minusPriority);
    }

    public static void onKey(int keyCode, boolean pressed) {
        if(pressed) {
            // Append the key as a hex digit to the key sequence buffer
            if(keyCode >= 0x30 && keyCode <= 0x39) {
                // Each press shifts earlier digits up one nibble, so pressing 1, 2, * from 0 gives
                // 0x1, 0x12, then 0x12a; after eight presses the oldest digit drops off the top of
                // the int.
                GameFlow.pendingKey = GameFlow.pendingKey << 4 | keyCode - 0x30;
            } else if(keyCode == 0x2a) {
                GameFlow.pendingKey = GameFlow.pendingKey << 4 | 0xa;
            } else if(keyCode == 0x23) {
                GameFlow.pendingKey = GameFlow.pendingKey << 4 | 0xb;
            }
        }

        int mask = SoftKeys.getKeyMask(keyCode);
        if(pressed) {
            boolean softKeyHit = false;
            // A direction of 1 selects the plus command gated by leftLabel, and -1 selects the
            // minus command gated by rightLabel; swapping flips which physical key gives which.
            int direction = 1;
            int rightDirection = -1;
            if(SoftKeys.swapped) {
                direction = -1;
                rightDirection = 1;
            }

            // Soft-key codes match with either sign.
            if(keyCode == SoftKeys.leftSoftKey || keyCode == -SoftKeys.leftSoftKey) {
                softKeyHit = true;
            } else if(keyCode == SoftKeys.rightSoftKey || keyCode == -SoftKeys.rightSoftKey) {
                direction = rightDirection;
                softKeyHit = true;
            }

            if(softKeyHit) {
                Command command = SoftKeys.plusCommand;
                char[] label = SoftKeys.leftLabel;
                if(direction == -1) {
                    command = SoftKeys.minusCommand;
                    label = SoftKeys.rightLabel;
                }

                // The method returns whether or not the command fires, so soft keys never reach
                // activeKeys; with swap, the left key sends minus and is gated by rightLabel.
                if(label != SoftKeys.emptyLabel) {
                    SoftKeys.onCommand(command);
                }
                return;
            }

            // The back key sets the same 0xa00000 mask as the minus command.
            if(keyCode == SoftKeys.backKey) {
                SoftKeys.markPressed(0xa00000);
                return;
            }

            // These bits are parts of the command masks 0x1400000 and 0xa00000; the check keeps
            // them out of activeKeys, which follows keys held down.
            if(mask != 0x400000 && mask != 0x200000) {
                SoftKeys.activeKeys = SoftKeys.activeKeys | mask;
            }
            SoftKeys.markPressed(mask);
            return;
        }

        // Release clears only activeKeys; pressedKeys keeps the bit, because it is not cleared
        // here.
        SoftKeys.clearActive(mask);
    }

    /**
     * Navigation digits return two bits, their own and that of the matching game action: '2' gives
     * 0x40000|0x100 and UP gives 0x100. So isActive(0x100) is true for either key, while
     * isActive(0x40100) needs '2'.
     */
    private static int getKeyMask(int keyCode) {
        switch(keyCode) {
            case 35: {
                return 1024;
            }
            case 42: {
                return 512;
            }
            case 48: {
                return 0x100000;
            }
            case 49: {
                return 0x80000;
            }
            case 50: {
                return 0x40100;
            }
            case 51: {
                return 131072;
            }
            case 52: {
                return 65600;
            }
            case 53: {
                return 0x1008010;
            }
            case 54: {
                return 16416;
            }
            case 55: {
                return 8192;
            }
            case 56: {
                return 4224;
            }
            case 57: {
                return 2048;
            }
            default: {
                int gameAction = 0;
                try {
                    // A thrown exception leaves 0, which maps to 0x2000000 like any unlisted
                    // action.
                    gameAction = GameEngine.canvas.getGameAction(keyCode);
                }
                catch(Exception e) {
                }

                switch(gameAction) {
                    // The codes are the Canvas game actions: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE
                    // 8, and GAME_A to GAME_D 9 to 12.
                    case 1: {
                        return 256;
                    }
                    case 2: {
                        return 64;
                    }
                    case 5: {
                        return 32;
                    }
                    case 6: {
                        return 128;
                    }
                    case 8: {
                        return 0x1000010;
                    }
                    case 9: {
                        return 8;
                    }
                    case 10: {
                        return 4;
                    }
                    case 11: {
                        return 2;
                    }
                    case 12: {
                        return 1;
                    }
                    default: {
                        return 0x2000000;
                    }
                }
            }
        }
    }

    public static boolean isActive(int mask) {
        // Every bit of mask must be set, so a mask of 0 is always true.
        if((SoftKeys.activeKeys & mask) == mask) {
            return true;
        }

        return false;
    }

    public static boolean isHeld(int mask) {
        if((SoftKeys.heldKeys & mask) == mask) {
            return true;
        }

        return false;
    }

    private static void markPressed(int mask) {
        SoftKeys.pressedKeys |= mask;
    }

    public static void clearActive(int mask) {
        SoftKeys.activeKeys &= ~mask;
    }

    /**
     * The result depends on the command's priority, not on which physical key or swap setting
     * produced it.
     */
    public static void onCommand(Command command) {
        if(command != null) {
            int priority = command.getPriority();
            if(priority == SoftKeys.plusPriority) {
                SoftKeys.markPressed(0x1400000);
            } else if(priority == SoftKeys.minusPriority) {
                SoftKeys.markPressed(0xa00000);
            }
        }
    }

    public static void setLabels(int flags) {
        // Only bits 0x1, 0x4 and 0x100 count, and exactly one must be set; flags 0x5 match no case
        // and clear the left label. Every left label uses cell 0.
        switch(flags & 0x105) {
            case 1: {
                SoftKeys.leftLabel = SoftKeys.okLabel;
                SoftKeys.leftIndex = 0;
                break;
            }
            case 4: {
                SoftKeys.leftLabel = SoftKeys.cancelLabel;
                SoftKeys.leftIndex = 0;
                break;
            }
            case 256: {
                SoftKeys.leftLabel = SoftKeys.selectLabel;
                SoftKeys.leftIndex = 0;
                break;
            }
            default: {
                SoftKeys.leftLabel = SoftKeys.emptyLabel;
                SoftKeys.leftIndex = -1;
            }
        }

        // 762 is 0x2fa, and again a single bit must be set. The index picks one of five sprite
        // cells, so labels share cells: next, prev and the first add case all use cell 1.
        switch(flags & 762) {
            case 2: {
                SoftKeys.rightLabel = SoftKeys.addLabel;
                SoftKeys.rightIndex = 1;
                break;
            }
            case 8: {
                SoftKeys.rightLabel = SoftKeys.addLabel;
                SoftKeys.rightIndex = 2;
                break;
            }
            case 16: {
                SoftKeys.rightLabel = SoftKeys.addLabel;
                SoftKeys.rightIndex = 3;
                break;
            }
            case 32: {
                SoftKeys.rightLabel = SoftKeys.editLabel;
                SoftKeys.rightIndex = 4;
                break;
            }
            case 64: {
                SoftKeys.rightLabel = SoftKeys.nextLabel;
                SoftKeys.rightIndex = 1;
                break;
            }
            case 128: {
                SoftKeys.rightLabel = SoftKeys.prevLabel;
                SoftKeys.rightIndex = 1;
                break;
            }
            case 512: {
                SoftKeys.rightLabel = SoftKeys.moveLabel;
                SoftKeys.rightIndex = 3;
                break;
            }
            default: {
                SoftKeys.rightLabel = SoftKeys.emptyLabel;
                SoftKeys.rightIndex = -1;
            }
        }

        // Any setLabels call makes labelHeight positive once the sprite sheet has height, which
        // enables painting.
        SoftKeys.labelHeight = SoftKeys.spriteSheet.getHeight();
    }

    public static void paintLabels(Graphics g) {
        if(SoftKeys.labelHeight > 0) {
            ClipStack.resetClip(g);
            // The sheet holds five equal cells side by side; a 100-pixel sheet gives 20-pixel
            // cells, and index 4 starts at x 80.
            int cellWidth = SoftKeys.spriteSheet.getWidth() / 5;
            int index = !SoftKeys.swapped ? SoftKeys.leftIndex : SoftKeys.rightIndex;
            if(index != -1) {
                int bottomMargin = 2;
                int sourceX = cellWidth * index;
                // A pressed label is drawn shifted down
                if(SoftKeys.labelPressed && SoftKeys.pressedOnLeft) {
                    bottomMargin = 0;
                }

                // The cell is drawn 2 pixels in from the left and 2 above the bottom; a zero
                // margin moves it down those 2 pixels.
                SoftKeys.spriteSheet.drawPart(g, sourceX, cellWidth, SoftKeys.labelHeight, 2, GameEngine.screenHeight - SoftKeys.labelHeight - bottomMargin);
            }

            index = !SoftKeys.swapped ? SoftKeys.rightIndex : SoftKeys.leftIndex;
            if(index != -1) {
                int bottomMargin = 2;
                int sourceX = cellWidth * index;
                if(SoftKeys.labelPressed && !SoftKeys.pressedOnLeft) {
                    bottomMargin = 0;
                }

                SoftKeys.spriteSheet.drawPart(g, sourceX, cellWidth, SoftKeys.labelHeight, GameEngine.screenWidth - cellWidth - 2, GameEngine.screenHeight - SoftKeys.labelHeight - bottomMargin);
            }
        }

        // The pressed shift lasts for one paint only, because pressLabel must be called again for
        // each frame.
        SoftKeys.labelPressed = false;
    }

    /**
     * Side 0 names the left label slot, while pressedOnLeft records the screen side; with swap,
     * side 0 shifts the right-hand cell, where paintLabels draws that slot.
     */
    public static void pressLabel(int side) {
        SoftKeys.labelPressed = true;
        boolean onLeft = false;
        if(side == 0) {
            onLeft = true;
        } else {
            onLeft = false;
        }

        SoftKeys.pressedOnLeft = onLeft;
        if(SoftKeys.swapped) {
            SoftKeys.pressedOnLeft = !SoftKeys.pressedOnLeft;
        }
    }
}
