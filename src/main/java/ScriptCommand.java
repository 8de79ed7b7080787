/*
 * Decodes one script command from a byte record and applies it at once to the shared World and to
 * the dialog, view and effect classes; the static world must be set before any command is built.
 * The first byte picks the opcode, and each case reads its own fields in order, so the record
 * layout is the read order of that case. actionResult starts at 0; many cases set it to 1 when the
 * command is done on decode, and 2 is set by a non-instant timer and by applyObjectState when the
 * unit is missing. Static fields carry state between commands: the spawn fields, the moving unit,
 * and lastSubOpcode with pendingTimer, which updateState acts on during a later command. Any
 * exception while reading is swallowed, leaving the command partly applied.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class ScriptCommand {

	/**
	 * The shared world every command acts on; it must be set before any ScriptCommand is
	 * constructed.
	 */
	public static World world;
	public byte[][] records;
	public int opcode;
	public int sceneId;
	/**
	 * Case 21 activates every pending command whose groupId matches the id it reads; the default
	 * is -1.
	 */
	public int groupId = -1;

	public int actionResult;

	/* spawn */
	public static int spawnType;
	public static boolean elite;
	public static int variant;
	public static boolean hasVariant;
	public static boolean dropsItem;
	public static int posX;
	public static int posY;
	public static int posZ;
	public static int subOpcode;
	/**
	 * Sub-opcode of the previous spawn command, read by updateState before it is overwritten.
	 */
	private static int lastSubOpcode;

	public static int targetId;
	public static GameUnit pendingObject;
	/**
	 * Timer unit made by spawn sub-opcode 3. While it is non-null, a later sub-opcode 3 creates no
	 * new one; updateState advances its exit and clears it.
	 */
	public static GameUnit pendingTimer;
	public static int tickCounter;

	public static GameUnit pendingUnit;
	public static byte mode;
	public static int animId;
	public static int soundId;
	/**
	 * Unit moved by opcodes 20 and 34; null when no such unit exists or after a zero-length move.
	 */
	public static GameUnit movingUnit;
	/**
	 * Tile x at which the latest relative move of opcode 34 started.
	 */
	public static int anchorX;

	public int unitId;
	public int anim;
	public boolean loop;
	public int facing;
	public static int viewY;
	public static int scrollLimit;
	public static int minCameraX;
	public static int targetViewY;

	public int mapWidth;
	public int mapHeight;
	public int clearFlag;
	public int fogFlag;
	public int boundsBottom;
	public static int timerValue;

	public ScriptCommand(byte data[], int scene) {

		sceneId = scene;

		try {

			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

			// read() yields 0 to 255, or -1 on an empty record, which matches no case.
			opcode = dis.read();
			switch (opcode) {

			case 0:

				mapWidth = dis.readByte();

				// The four extra shorts are present only when the signed byte is zero; otherwise
				// they stay 0.
				if (mapWidth == 0) {
					mapHeight = dis.readShort();
					clearFlag = dis.readShort();
					fogFlag = dis.readShort();
					boundsBottom = dis.readShort();
				}

				break;

			case 1: {

				world.scrollFinished = false;

				// When single is true the scroll starts now and the command completes; otherwise a
				// scroll speed follows and beginScroll is not called here.
				boolean single = dis.readBoolean();

				if (!single) {
					world.scrollSpeed = dis.readShort();
				}

				// One boolean is read and ignored so the following fields line up.
				dis.readBoolean();

				int type = dis.read();

				if (type == 0) {
					int x = dis.readShort();
					int y = dis.readShort();
					// A negative coordinate keeps the current position. Positions carry 10
					// fraction bits.
					if (x >= 0) {
						world.scrollTargetX = x;
					} else {
						// For example, worldX 5120 gives tile 5.
						world.scrollTargetX = world.player.worldX >> 10;
					}
					if (y >= 0) {
						world.scrollTargetY = y;
					} else {
						world.scrollTargetY = world.player.worldY >> 10;
					}
				} else if (type == 1) {
					// Type 1 skips one byte, sets both targets to -1 and follows the player
					// instead of a fixed point.
					dis.read();
					world.scrollTargetX = -1;
					world.scrollTargetY = -1;
					world.followUnit = world.player;
				}

				if (single) {
					world.beginScroll(0, true);
					actionResult = 1;
				}

				break;
			}

			case 2: {

				if (SoftKeys.labelHeight > 0) {
					SoftKeys.labelHeight = 0;
				}

				world.menuActive = false;
				MessageDialog.ready = true;

				// strIndex indexes the id list loaded by getIntArray, and the entry found there is
				// the string id passed to getString.
				int strIndex = dis.readShort();
				byte align = dis.readByte();

				int[] indices = ArchiveLoader.getIntArray(622854406);
				MessageDialog.showText(ArchiveLoader.getString(indices[strIndex]));
				MessageDialog.speaker = align;
				// The dialog fills the bottom sixth of the screen; for example, height 320 gives y
				// 267 and height 53 through integer division.
				MessageDialog.show(GameEngine.screenHeight - GameEngine.screenHeight / 6, GameEngine.screenWidth,
						GameEngine.screenHeight / 6);
				MessageDialog.mode = 30;

				break;
			}

			case 4: {

				// Masked to 0 to 255: 0 enables a skill, 1 disables it, 2 and 3 lock and unlock
				// the special.
				int type = dis.readByte() & 255;

				if (type == 0) {
					int sid = dis.readShort();
					// Skill ids of 10000 and above also unlock the special.
					if (sid >= 10000) {
						Effects.specialLocked = false;
					}
					boolean exist = false;
					// The linear scan keeps enabledSkills free of duplicates.
					for (int j = 0; j < world.enabledSkills.size(); j++) {
						Integer v = (Integer) world.enabledSkills.elementAt(j);
						if (v.intValue() == sid) {
							exist = true;
							break;
						}
					}
					if (!exist) {
						world.enabledSkills.addElement(new Integer(sid));
					}
				} else if (type == 1) {
					int sid = dis.readShort();
					// removeElement matches by Integer equality, so a fresh Integer finds the
					// stored one.
					world.enabledSkills.removeElement(new Integer(sid));
				} else if (type == 2) {
					Effects.specialLocked = true;
				} else if (type == 3) {
					Effects.specialLocked = false;
				}

				actionResult = 1;

				break;
			}

			case 6: {

				boolean instant = dis.readBoolean();
				timerValue = dis.readShort();
				world.countdownMinutes = dis.read();
				world.countdownSeconds = dis.read();

				// A zero countdown clears the timer and completes. Otherwise, timerValue -1
				// completes, a non-instant timer sets 2, and an instant one leaves 0.
				if (world.countdownMinutes == 0 && world.countdownSeconds == 0) {
					world.countdownTicks = 0;
					world.countdownFrames = 0;
					actionResult = 1;
				} else {
					if (timerValue == -1) {
						actionResult = 1;
					} else {
						if (!instant) {
							actionResult = 2;
						}
					}
				}

				break;
			}

			case 7:

				world.updateTime();
				actionResult = 1;

				break;

			case 11:

				world.hudState = 1;
				world.hudTimer = 0;

				break;

			case 12:

				world.hudState = 0;
				world.hudTimer = 0;

				break;

			case 16: {

				int id = dis.readShort();
				world.removeActor(id);
				actionResult = 1;

				break;
			}

			case 18: {

				short startX = dis.readShort();
				short startY = dis.readShort();
				int endX = dis.readShort();

				// -1 stands for the last column; for example, 20 columns give endX 19, which is
				// passed as the exclusive end 20.
				if (endX == -1) {
					endX = world.mapColumns - 1;
				}

				int endY = dis.readShort();

				if (endY == -1) {
					endY = world.mapRows - 1;
				}

				world.darkenArea(startX, startY, endX + 1, endY + 1);
				actionResult = 1;

				break;
			}

			case 20: {

				int id = dis.readShort();
				// These locals shadow the static spawn posX and posY, which stay unchanged.
				int posX = dis.readShort();
				int posY = dis.readShort();
				int tx = dis.readShort();
				int ty = dis.readShort();
				int speed = dis.readShort();

				if ((movingUnit = world.findUnit(id)) != null) {
					// A start coordinate of -1 uses the unit's current tile, dropping the 10
					// fraction bits.
					if (posX == -1) {
						posX = movingUnit.worldX >> 10;
					}
					if (posY == -1) {
						posY = movingUnit.worldY >> 10;
					}
					Effects.startMove(posX, posY, tx, ty, speed);
					// Facing becomes 0 when moving toward smaller x and 1 otherwise, including
					// straight vertical moves.
					if (posX > tx) {
						movingUnit.facing = 0;
					} else {
						movingUnit.facing = 1;
					}
					// The unit is placed on the start tile at once, converted back to fixed point.
					movingUnit.worldX = posX << 10;
					movingUnit.worldY = posY << 10;
					// A zero-length move finishes immediately and drops movingUnit.
					if (posX == tx && posY == ty) {
						movingUnit = null;
						actionResult = 1;
					}
				} else {
					actionResult = 1;
				}

				break;
			}

			case 21: {

				int id = dis.readShort();

				// Scanning from the end appends matches to activeCommands in reverse pending
				// order; they are not removed from pendingCommands here.
				for (int k = world.pendingCommands.size() - 1; k >= 0; k--) {
					ScriptCommand group;
					if ((group = (ScriptCommand) world.pendingCommands.elementAt(k)).groupId == id) {
						world.activeCommands.addElement(group);
					}
				}

				actionResult = 1;

				break;
			}

			/* spawn */
			case 23: {

				// Layout: type, hasVariant, then either a variant byte or an elite flag, then
				// dropsItem, x, y, z and the sub-opcode. These assignments write the static
				// fields, not locals.
				spawnType = dis.readShort();

				if (hasVariant = dis.readBoolean()) {
					variant = dis.readByte();
				} else {
					elite = dis.readBoolean();
				}

				dropsItem = dis.readBoolean();
				posX = dis.readShort();
				posY = dis.readShort();
				posZ = dis.readShort();
				subOpcode = dis.readShort();

				// 0 spawns a finished unit; 1 spawns one that starts hurt and triggers a target; 2
				// only triggers a target; 3 creates the timer unit.
				switch (subOpcode) {

				case 0: {

					GameUnit u;

					if ((u = world.obtainUnit()) != null) {
						if (hasVariant) {
							u.setVariant(variant);
						} else {
							u.setElite(elite);
						}
						u.setDropsItem(dropsItem);
						u.init(world.spriteFor(spawnType), spawnType, null, posX, posY, posZ);
						u.finishSpawn();
						world.addUnit(u);
						world.registerUnit(u);
					}

					// Runs before lastSubOpcode is updated, so it acts on the previous spawn
					// command's sub-opcode.
					updateState();
					actionResult = 1;

					break;
				}

				case 1: {

					GameUnit u;

					if ((u = world.obtainUnit()) != null) {
						if (hasVariant) {
							u.setVariant(variant);
						} else {
							u.setElite(elite);
						}
						u.setDropsItem(dropsItem);
						u.init(world.spriteFor(spawnType), spawnType, null, posX, posY, posZ);
						world.addUnit(u);
						world.registerUnit(u);
					}
					// Read even when no unit could be obtained, so the following fields stay in
					// step.
					targetId = dis.readShort();

					GameUnit target;
					if ((target = world.findUnit(targetId)) != null) {
						// Only types 112 and 113 react, starting non-looping animation 1 unless it
						// is already current.
						switch (target.typeId) {

						case 112:
							if (target.frame.anim.animId != 1) {
								target.playAnim(1, false);
							}
							break;

						case 113:
							if (target.frame.anim.animId != 1) {
								target.playAnim(1, false);
							}
							break;
						}
					}

					// u is null when obtainUnit returned none.
					if (u != null) {
						u.startHurt();
					}
					updateState();
					actionResult = 1;

					break;
				}

				case 2:

					pendingObject = null;
					targetId = dis.readShort();

					GameUnit obj;
					if ((obj = world.findUnit(targetId)) != null) {
						if (obj.frame.anim.animId != 1) {
							obj.playAnim(1, false);
						}
					}

					break;

				case 3:

					// Only one timer unit exists at a time; it is placed at the horizontal middle
					// of the view.
					if (pendingTimer == null) {

						pendingObject = null;

						if ((pendingTimer = world.obtainUnit()) != null) {
							pendingTimer.init(world.spriteFor(135), 135, null, world.cameraX + world.viewWidth / 2,
									world.viewTop + world.viewCenterY, 0);
							pendingTimer.startExit();
							world.addUnit(pendingTimer);
						}
					}

					break;
				}

				// Recorded for every sub-opcode, including unknown ones, for the next updateState.
				lastSubOpcode = subOpcode;

				break;
			}

			case 24: {

				// Earlier darkening and graying are cleared before the new gray area is applied.
				world.resetDarken();
				world.resetGray();

				short startX = dis.readShort();
				short startY = dis.readShort();
				int endX = dis.readShort();

				if (endX == -1) {
					endX = world.mapColumns - 1;
				}

				int endY = dis.readShort();

				if (endY == -1) {
					endY = world.mapRows - 1;
				}

				world.grayArea(startX, startY, endX + 1, endY + 1);
				actionResult = 1;

				break;
			}

			case 25:
				// No actionResult is set here, so it stays 0.
				mode = dis.readByte();
				updateState();
				tickCounter = 0;
				break;

			case 26:
				animId = dis.readShort();
				actionResult = 1;
				break;

			case 27:

				animId = -1;
				actionResult = 1;

				break;

			case 28:
				soundId = dis.readShort();
				break;

			case 29:

				// Java evaluates arguments left to right, so the first short read becomes the
				// first argument.
				world.applyUnitEffect(dis.readShort(), dis.readShort());
				actionResult = 1;

				break;

			case 31: {

				unitId = dis.readShort();
				anim = dis.readShort();
				loop = dis.readBoolean();
				facing = dis.readShort();

				// applyObjectState sets actionResult.
				applyObjectState(unitId, anim, loop, facing);

				break;
			}

			case 32:
				viewY = dis.readShort();
				scrollLimit = dis.readShort();
				minCameraX = dis.readShort();
				break;

			case 33:
				World.startEffect(2, 1800);
				break;

			case 34: {

				int id = dis.readShort();

				if ((movingUnit = world.findUnit(id)) != null) {
					int posX = movingUnit.worldX >> 10;
					int posY = movingUnit.worldY >> 10;

					// Arguments are read left to right: x offset, y offset, then speed. For
					// example, a unit at tile (12, 8) with offsets 4 and -2 moves to (16, 6).
					Effects.startMove(posX, posY, posX + dis.readShort(), posY + dis.readShort(), dis.readShort());

					anchorX = posX;
				} else {
					// With no unit, the offsets and speed stay unread and the command completes.
					actionResult = 1;
				}

				break;
			}

			case 35:
				Effects.toggleOverlay();
				actionResult = 1;
				break;

			case 36:
				World.startEffect(2, 1800);
				break;

			case 37:
				World.startEffect(3, 1800);
				break;

			case 38:

				World.startEffect(5, 500);

				break;

			case 39:
				// Stored only; opcode 41 applies the value to the view at once.
				targetViewY = dis.readShort();
				break;

			case 41:

				targetViewY = dis.readShort();
				Effects.getView().setViewY(targetViewY);
				actionResult = 1;

				break;

			case 42:

				Effects.getView().setOffset(dis.readInt(), dis.readInt());
				actionResult = 1;

				break;

			case 43:

				Effects.getView().show();
				actionResult = 1;

				break;

			case 44:

				Effects.getView().hide();
				actionResult = 1;

				break;

			case 45: {

				MessageDialog.ready = true;
				int textIndex = dis.readInt();
				// The 4-byte index chooses a string id from the loaded list.
				int idx = ArchiveLoader.getIntArray(622854410)[textIndex];
				MessageDialog.showText(ArchiveLoader.getString(idx));
				MessageDialog.setBounds(GameEngine.screenWidth / 2, GameEngine.halfHeight, GameEngine.screenWidth,
						GameEngine.halfHeight, 176);
				Timer.start(5000);

				break;
			}

			case 46: {

				MessageDialog.ready = true;
				String text = ArchiveLoader.getString(ArchiveLoader.getIntArray(622854409)[dis.readShort()]);

				MessageDialog.startScroll();
				MessageDialog.showText(text);
				// Scrolling text is placed in the top quarter of the screen.
				MessageDialog.setBounds(0, 0, GameEngine.screenWidth, GameEngine.screenHeight / 4, 5);

				break;
			}
			}

			// Skipped when reading throws; closing a stream backed by a ByteArrayInputStream has
			// no effect anyway.
			dis.close();

		} catch (Exception e) {
		}
	}

	/**
	 * unitId names the unit, and anim and loop are passed to playAnim. A facing of 0 gives facing 0
	 * and any other value facing 1. Returns false and sets actionResult to 2 when the unit is absent.
	 */
	final boolean applyObjectState(int unitId, int anim, boolean loop, int facing) {
		GameUnit u;
		if ((u = world.findUnit(unitId)) != null) {
			// Players and bosses get state 1, and Effects.stopMove and endScriptedMove end any
			// scripted move before the animation starts.
			if (u.isFirstPlayer() || u.isSecondPlayer() || u.isMainBoss() || u.isMechBoss() || u.isFlyingBoss()) {
				u.changeState(1);
				Effects.stopMove();
				GameUnit.world.endScriptedMove();
			}
			if (u.isFirstPlayer() || u.isSecondPlayer()) {
				// Players are also brought back to depth 0.
				if (u.depth != 0) {
					u.depth = 0;
				}
				u.changeState(1);
			}
			if (facing == 0) {
				u.facing = 0;
			} else {
				u.facing = 1;
			}
			u.playAnim(anim, loop);
			if (loop) {
				// A looping animation completes at once (1); otherwise the caller waits for its end (0).
				actionResult = 1;
			} else {
				actionResult = 0;
			}
			return true;
		} else {
			actionResult = 2;
			return false;
		}
	}

	/**
	 * Finishes work left by the previous spawn sub-opcode. After 2, the target switches to
	 * animation 2 once its current animation has finished, unless it is already on 2. After 3, the
	 * timer unit advances its exit and pendingTimer is cleared, so a later sub-opcode 3 can create
	 * another.
	 */
	private static void updateState() {
		if (lastSubOpcode == 2) {
			GameUnit u;
			if ((u = world.findUnit(targetId)) != null) {
				if (u.frame.anim.animId != 2 && u.frame.anim.isFinished()) {
					u.playAnim(2, false);
				}
			}
		} else {
			if (lastSubOpcode == 3 && pendingTimer != null) {
				pendingTimer.advanceExit();
				pendingTimer = null;
			}
		}
	}

}
