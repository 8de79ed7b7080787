/*
 * Drives the game's front-end screens as a state machine on small integers in screenState:
 * start-up loading, a language list, page slides, the intro animation, menus, score tables, text
 * screens, yes/no prompts, level lists and the ending, while any state of 100 or more goes to
 * Game2. tick reads soft keys, picks a next state (0 means stay) and calls enterState, which
 * cleans up the old state, may redirect, then builds the new dialog; paint draws by screenState.
 * Calling pushState before a move lets entering state 1 return to that screen with its selection.
 * Fade, banner, panel and progress fields are shared between states.
 */
import javax.microedition.lcdui.Graphics;

public final class GameFlow {
	/**
	 * Item data returned by DialogHandler.dispatch for the open menu; tick reads element 0 as the
	 * row ids and element 1 index 3 as the selected row, and pushState reads that selection too,
	 * so a push needs a non-null menuData. Menu ticking and painting are skipped while it is null.
	 */
	private static Object[] menuData;
	/**
	 * Text slots addressed by negative item ids: resolveLabels maps an id of -n to menuTexts[n],
	 * so -1 gives menuTexts[1]. Slot 0 holds the prompt for state 33, which splits it into slots 1
	 * and 2.
	 */
	public static final String[] menuTexts = new String[4];
	/**
	 * Current state; for values of 100 or more, tick and paint forward to Game2.
	 */
	public static int screenState;
	/**
	 * Sub-step of the intro animation in state 51; enterState sets it back to 0 on every change of
	 * state.
	 */
	private static int animStep;
	/**
	 * Vertical position passed to Effects.drawBanner; states 5, 51, 52 and 53 start it at three
	 * quarters of the screen height, and the menu layouts move it up.
	 */
	private static int scrollOffset;
	/**
	 * scrollSpeed and panelSpeed are the per-frame pixel steps added to scrollOffset and panelY in
	 * steps 5 and 7 of state 51; panelY is where mainLayer is drawn.
	 */
	private static int scrollSpeed;
	private static int panelY;
	private static int panelSpeed;
	public static BitmapFont primaryFont;
	public static BitmapFont secondaryFont;
	/**
	 * State 48 keeps the chosen target and answer here until its closing fade ends, and only then
	 * moves on.
	 */
	private static int savedTarget;
	private static boolean savedAnswer;
	/**
	 * True when the last prompt was answered with the confirm row (state 33) or the confirm key
	 * (state 48); states 7 and 8 set sound from it.
	 */
	private static boolean answeredYes;
	/**
	 * Targets of the yes and no answers for states 33, 34 and 48; leaving state 33 resets them to
	 * 0 and 1, and 1 means go back by popping the stack.
	 */
	public static int yesScreen;
	public static int noScreen;
	/**
	 * Where the no answer goes when state 36 redirects to the prompt 33; states 37 and 38 set it
	 * before moving to 36.
	 */
	private static int returnScreen;
	public static String messageText;
	/**
	 * Link chosen by states 36 and 39, shown by state 40 in place of "%0s"; state 41 hands it to
	 * GameEngine.platformUrl.
	 */
	private static String targetUrl;
	/**
	 * Group picked in the group list (state 45); it indexes World.levels and the text id table in
	 * states 46, 47 and 56.
	 */
	public static int selectedGroup;
	public static int selectedItem;
	/**
	 * Back stack of packed entries, the state in the low 16 bits and its menu selection in the
	 * high 16 bits. Each push happens while screenState still holds the state being left, so
	 * popping returns there. It holds ten entries, so more than ten pushes between resets of
	 * stackTop would throw ArrayIndexOutOfBoundsException; many states reset it to 0.
	 */
	private static int[] screenStack;
	private static int stackTop;
	/**
	 * In Game2 states, adds up frame time so that SoftKeys.pressedKeys drops by 2 once per 100 ms
	 * while above zero.
	 */
	private static int frameTimer;
	/**
	 * pages holds the images read by loadPages, and each entry into state 14 shows the next one as
	 * currentPage.
	 */
	private static Sprite currentPage;
	private static Sprite[] pages;

	/**
	 * Three renderers built from sprite set 95 by initLayers and dropped by releaseLayers; the
	 * side layers tick and draw in the intro only while layersVisible.
	 */
	private static SpriteRenderer mainLayer;
	private static SpriteRenderer leftLayer;
	private static SpriteRenderer rightLayer;
	private static boolean layersVisible = false;

	/**
	 * Height from mainLayer's bounds, set in initLayers; the intro motion and the main-menu layout
	 * are measured from it.
	 */
	private static int panelHeight;
	private static Sprite logo;

	/**
	 * Renderer for the ending sequence, built from sprite set 96 by setEndingMode and released by
	 * releaseEndingLayer.
	 */
	public static SpriteRenderer endingLayer;

	/**
	 * Makes initLayers play the layer sequences from the start only the first time; later builds
	 * jump to their last frames.
	 */
	private static boolean firstRun;
	/**
	 * Current ending mode 1 to 4, or -1 after release; setEndingMode does nothing when asked for
	 * the mode already set.
	 */
	public static int endingMode;

	/**
	 * Set by setEndingMode; in mode 4, state 54 moves endingY one pixel at a time toward
	 * endingRestY, and endingStartY keeps where it began.
	 */
	public static int endingStartY;
	public static int endingX;
	public static int endingY;
	public static int endingRestY;
	public static int endingMilestone;

	/**
	 * Frame counter; the intro prompt is drawn only while animTicks % 10 is below 5, so it shows
	 * five frames and hides five.
	 */
	public static int animTicks;
	/**
	 * Key code waiting to be read; consumeKey compares its low 28 bits and sets it to -1 once
	 * used.
	 */
	public static int pendingKey;
	/**
	 * Time at which endingY reached endingRestY; state 54 closes five seconds after it.
	 */
	private static long settledMillis;
	public static int inputMode;

	/**
	 * Loading progress from 0 to 100 in steps of 5, so each loading state lasts 20 frames; it is
	 * also passed to Effects.drawBanner.
	 */
	private static int progress;

	/**
	 * Fade state: fadeStep counts 0 to 5, fadeColor is the overlay colour for the current step,
	 * and fadeFrom and fadeTo are the ends given to startFade.
	 */
	private static boolean fadeActive;
	private static int fadeStep;
	private static int fadeColor;
	private static int fadeFrom;
	private static int fadeTo;

	/**
	 * Next entry of pages to show; state 14 advances it and resets it once every page has been
	 * shown.
	 */
	private static int pageIndex;
	private static int loadedPageCount;

	static {
		// Start in state 2, whose single frame paints the waiting screen before state 3 does the
		// heavy loading.
		screenState = 2;
		noScreen = 1;
		screenStack = new int[10];
		stackTop = 0;
		inputMode = 0;
		firstRun = true;
	}

	/**
	 * Moves into state n in three passes: cleanup keyed by the state being left, a switch that may
	 * rewrite n (popping the stack or redirecting), then Game2.enterState for n of 100 or more, or
	 * else a second switch that builds the dialog and labels. screenState changes only at the end,
	 * so code here still sees the old state and any pushState stores the state being left.
	 */
	private static void enterState(int n) {
		int selection = 0;
		animStep = 0;
		// Leaving 24 saves data; leaving 33 drops its prompt and restores the default yes and no
		// targets.
		switch (screenState) {
			case 24: GameEngine.saveData(); break;
			case 33: menuTexts[0] = null; yesScreen = 0; noScreen = 1; break;
			default: break;
		}
		// Soft-key label bits passed to SoftKeys.setLabels once the new state is built.
		int labels = 0;
		switch (n) {
			case 1: {
				// pop the previous state (low 16 bits) and its menu selection (high 16 bits)
				int entry = screenStack[--stackTop];
				// For example, an entry of 196632 (24 | 3 << 16) returns to state 24 with row 3,
				// which is passed as the selection when the menu is rebuilt. Requires a non-empty
				// stack.
				n = entry & 0xFFFF;
				selection = entry >>> 16;
				if (n == 101 && MessageDialog.mode != 30) {
					MessageDialog.ready = false; MessageDialog.mode = 0;
				}
				break;
			}
			// The yes/no prompt whose answers states 7 and 8 turn into the sound setting is shown
			// on the logo screen 48 after a fade.
			case 6:
				yesScreen = 7; noScreen = 8;
				menuTexts[0] = ArchiveLoader.getString(570360110);
				labels = 768;
				startFade(-16777216, 0);
				n = 48;
				break;
			case 14:
				// Each entry shows the next page; once pages is used up it is dropped, sound
				// 184549889 released and the intro animation 51 follows. With three pages, the
				// first three entries show pages 0 to 2 and the fourth goes to 51.
				if (pageIndex < pages.length) {
					currentPage = pages[pageIndex];
					pageIndex++;
					break;
				}
				pages = null; pageIndex = 0;
				SoundManager.stop(); SoundManager.stop(); SoundManager.release(184549889);
				currentPage = null;
				n = 51;
				break;
			case 25:
				// Resetting wipes the four save slots, the score records and the world progress,
				// then shows the message of state 57.
				for (int slot = 0; slot < 4; slot++) SlotManager.clearSlot(slot);
				SlotManager.clearSlot(0); Records.reset(); World.reset();
				n = 57;
				// fall through
			case 57:
				MessageDialog.showText(ArchiveLoader.getString(570360258));
				MessageDialog.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, GameEngine.screenWidth, GameEngine.screenHeight, 48);
				labels = 2;
				break;
			case 36:
				// When wapType is "2" the link is offered as a yes/no prompt first (yes goes to
				// 41); otherwise the link text of state 40 is shown directly.
				if ("2".equals(GameEngine.wapType)) {
					targetUrl = GameEngine.demoUrl;
					menuTexts[0] = ArchiveLoader.getString(570360203);
					yesScreen = 41;
					noScreen = returnScreen;
					n = 33;
					break;
				}
				targetUrl = GameEngine.demoUrl;
				labels = 2;
				n = 40;
				break;
			case 39:
				if ("2".equals(GameEngine.wapType)) {
					targetUrl = GameEngine.upsellUrl;
					menuTexts[0] = ArchiveLoader.getString(570360324);
					yesScreen = 41;
					noScreen = 1;
					n = 33;
					break;
				}
				targetUrl = GameEngine.upsellUrl;
				n = 40;
				break;
			default:
				break;
		}
		// Game2 states take over with the back stack cleared, and none of the dialog setup below
		// runs.
		if (n >= 100) {
			stackTop = 0;
			Game2.enterState(n);
		} else {
			switch (n) {
				case 4:
					// The language list restores the selection popped from the stack, if any.
					menuData = DialogHandler.dispatch(0, 0, new Object[]{ArchiveLoader.languageGroups, new int[]{BitMasks.maskOf(ArchiveLoader.localeCodes.length), BitMasks.maskOf(ArchiveLoader.localeCodes.length), -1, selection}, null}, null);
					setDialogBox(GameEngine.halfWidth, GameEngine.halfHeight, GameEngine.screenHeight, 240);
					labels = 1;
					break;
				case 5:
					progress = 0;
					MessageDialog.ready = false;
					scrollOffset = GameEngine.screenHeight * 3 / 4;
					break;
				case 14:
					if (currentPage != null) {
						MessageDialog.showContent(currentPage);
						MessageDialog.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, 0, 0, 240);
					}
					break;
				case 18: {
					inputMode = 0; fadeActive = false;
					initLayers();
					// BitMasks.pack folds the eleven booleans into one int, used for both of the
					// first two fields of the second array; which bits are set depends on
					// GameEngine.flags.
					int mask = BitMasks.pack(new boolean[]{GameEngine.flags[2], GameEngine.flags[2], !GameEngine.flags[2], GameEngine.flags[0], !GameEngine.flags[2], true, true, true, true, GameEngine.flags[1], true});
					// The id -3 takes its label from menuTexts[3] through resolveLabels.
					menuData = DialogHandler.dispatch(0, 0, new Object[]{new int[]{-3, 570360294, 570360209, 570360261, 570360262, 570360108, 570360311, 570360124, 570360088, 0, 570360327},
							new int[]{mask, mask, -2, selection}, new int[]{32767, 32767}}, null);
					MessageDialog.cursor.computeBounds();
					// Places the menu list under the panel: the panel height plus the border plus a
					// 16-pixel margin, with the same 16 pixels left at the bottom.
					int top = panelHeight + Effects.getBannerHeight() + 10 + 6;
					// With a 320-pixel screen and top at 100, the list gets 320 - 100 - 16 = 204
					// pixels.
					int height = GameEngine.screenHeight - top - 10 - 6;
					scrollOffset = panelHeight;
					setDialogBox(GameEngine.halfWidth, top, height, 84);
					if (SoundManager.soundEnabled) { SoundManager.preload(184549894); SoundManager.play(184549894, false); }
					targetUrl = null;
					labels = 129;
					// The main menu is the root screen, so the back stack is emptied here.
					stackTop = 0;
					break;
				}
				case 19:
					menuData = DialogHandler.dispatch(0, 0, new Object[]{new int[]{570360277, 570360097}, new int[]{3, 3, -7, selection}, null}, null);
					setDialogBox(GameEngine.halfWidth, GameEngine.halfHeight, 0, 240);
					MessageDialog.selectedRow = -1;
					labels = 1;
					break;
				case 20:
					MessageDialog.showNumberedList(Records.labels[0], Records.scores[0], ArchiveLoader.getString(570360108));
					MessageDialog.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, GameEngine.screenWidth * 3 / 4, 0, 176);
					// When reached from the end of a game (state 31), the score table starts with
					// an empty stack and shows label bit 2.
					if (screenState == 31) {
						stackTop = 0;
						labels = 2;
					}
					break;
				case 21:
					MessageDialog.showNumberedList(Records.labels[1], Records.scores[1], ArchiveLoader.getString(570360108));
					MessageDialog.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, GameEngine.screenWidth * 3 / 4, 0, 176);
					if (screenState == 31) {
						stackTop = 0;
						labels = 2;
					}
					break;
				case 24:
					showOptionsMenu(-5, selection);
					labels = 1;
					break;
				case 26:
					// States 26 and 27 share the digit entry, differing in the flag and the digit
					// count: six for 26, seven for 27.
					MessageDialog.cheatCodeEntry = true; MessageDialog.digits = new int[6];
					ArchiveLoader.getString(570360218);
					MessageDialog.showDigitEntry(ArchiveLoader.getString(570360109));
					MessageDialog.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, 0, GameEngine.halfHeight, 368);
					labels = 1;
					break;
				case 27:
					MessageDialog.cheatCodeEntry = false; MessageDialog.digits = new int[7];
					ArchiveLoader.getString(570360215);
					MessageDialog.showDigitEntry(ArchiveLoader.getString(570360091));
					MessageDialog.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, 0, GameEngine.halfHeight, 368);
					// Label bit 1 is set only when World.hasMore is false.
					if (!World.hasMore) labels = 1;
					break;
				case 28:
					MessageDialog.showText(ArchiveLoader.getString(570360252));
					MessageDialog.setBounds(0, GameEngine.screenHeight * 10 / 100, GameEngine.screenWidth, GameEngine.screenHeight * 80 / 100, 0);
					// pushState runs before screenState changes, so it stores the screen that
					// opened this text page, and back pops to it.
					pushState();
					break;
				case 29: {
					String text = ArchiveLoader.getString(570360290);
					// Replaces the first "1.0.0" in the text with GameEngine.version; the +5 skips
					// those five characters. The text must contain the marker.
					int versionAt = text.indexOf("1.0.0");
					String head = text.substring(0, versionAt);
					head = head + GameEngine.version;
					String tail = text.substring(versionAt + 5, text.length());
					MessageDialog.showText(head + tail);
					MessageDialog.setBounds(0, GameEngine.screenHeight * 10 / 100, GameEngine.screenWidth, GameEngine.screenHeight * 80 / 100, 0);
					pushState();
					break;
				}
				case 30:
					stackTop = 0;
					SoftKeys.activeKeys = 0;
					break;
				case 32:
					menuData = DialogHandler.dispatch(0, 0, new Object[]{new int[]{570360283, 570360107, 570360311, 570360124, 570360093}, new int[]{31, 31, -3, selection}, new int[]{32767, 32767}}, null);
					showText(ArchiveLoader.getString(570360287));
					labels = 1;
					break;
				case 33: {
					// a '|' splits the message into title and body
					String text = menuTexts[0];
					// For example "A|B" gives title "A" and body "B"; text without a bar keeps the
					// whole string as title and null as body.
					String title = text;
					String body = null;
					int bar;
					if (text != null && (bar = text.indexOf('|')) != -1) {
						title = text.substring(0, bar);
						body = text.substring(bar + 1);
					}
					menuTexts[1] = title;
					menuTexts[2] = body;
					menuData = DialogHandler.dispatch(0, 0, new Object[]{new int[]{570360318, 570360329}, new int[]{3, 3, -6, selection}, new int[]{-1, -2}}, null);
					showText(menuTexts[1]);
					labels = 1;
					break;
				}
				case 34:
					MessageDialog.showText(menuTexts[0]);
					MessageDialog.setBounds(0, GameEngine.screenHeight * 10 / 100, GameEngine.screenWidth, GameEngine.screenHeight * 80 / 100, 0);
					labels = 3;
					break;
				case 35: {
					GameEngine.demoInfoText = ArchiveLoader.getString(570360303);
					// The three numbers fill the placeholders of the demo info text after bars
					// become line breaks and tildes are removed.
					String[] args = new String[]{String.valueOf(GameEngine.demoGameLimit), String.valueOf(GameEngine.demoTimeLimit), String.valueOf(GameEngine.playsLeft)};
					GameEngine.demoInfoText = StringUtil.replaceAll(GameEngine.demoInfoText, "|", "\n");
					GameEngine.demoInfoText = StringUtil.replaceAll(GameEngine.demoInfoText, "~", "");
					String text = StringUtil.replaceArgs(GameEngine.demoInfoText, args);
					MessageDialog.showText(text);
					MessageDialog.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, 0, 0, 240);
					labels = 1;
					break;
				}
				case 37:
					// Entering 37 also empties the stack, then shows messageText as 38 does.
					stackTop = 0;
					// fall through
				case 38:
					MessageDialog.showText(StringUtil.replaceAll(messageText, "|", "\n"));
					MessageDialog.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, 0, 0, 240);
					labels = 1;
					break;
				case 40: {
					String text = StringUtil.replaceAll(ArchiveLoader.getString(570360210), "|", "\n");
					// Line breaks first, then the link replaces "%0s".
					MessageDialog.showText(StringUtil.replaceAll(text, "%0s", targetUrl));
					MessageDialog.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, 0, 0, 240);
					stackTop = 0;
					labels = 2;
					break;
				}
				case 41:
				case 43:
					MessageDialog.ready = false;
					stackTop = 0;
					break;
				case 45: {
					MessageDialog.ready = true;
					// The cursor wraps to 0 once it reaches the first level of the extra group.
					if (World.cursorIndex >= World.levels[World.extraGroup][0]) World.cursorIndex = 0;
					int group = World.groupOf(World.cursorIndex);
					// One row per group up to the cursor's group: with the cursor in group 2 the
					// list shows rows 0, 1 and 2, and row 2 is selected.
					int count = group + 1;
					String[] items = new String[count];
					for (int k = 0; k < count; k++) {
						items[k] = ArchiveLoader.getString(570360259) + k;
					}
					showOptions(items, ArchiveLoader.getString(570360284));
					MessageDialog.selectItem(group);
					labels = 1 | 2;
					break;
				}
				case 46: {
					MessageDialog.ready = true;
					int[] ids = ArchiveLoader.getIntArray(622854408);
					MessageDialog.showCenteredText(ArchiveLoader.getString(ids[selectedGroup]));
					MessageDialog.setBounds(GameEngine.halfWidth, 0, GameEngine.screenWidth, 0, 532);
					// Starts the scrolling text two font lines above the bottom of the screen;
					// state 46 then moves it up each frame.
					MessageDialog.originY = GameEngine.screenHeight - (MessageDialog.font.getHeight() << 1);
					stackTop = 0;
					labels = 0x20;
					break;
				}
				case 47: {
					MessageDialog.ready = true;
					int group = World.groupOf(World.cursorIndex);
					int first;
					int count;
					// In the cursor's own group the list stops at the cursor: with levels[g][0] at
					// 10 and cursorIndex 13, first is 3 and count 4. Other groups list all their
					// levels.
					if (group == selectedGroup) {
						first = World.cursorIndex - World.levels[selectedGroup][0];
						count = first + 1;
					} else {
						count = World.levels[selectedGroup].length;
						first = 0;
					}
					// In the last group the final level is left out while World.hasMore is false.
					if (selectedGroup == World.lastGroup && count >= World.levels[selectedGroup].length && !World.hasMore) count = World.levels[selectedGroup].length - 1;
					String[] items = new String[count];
					for (int k = 0; k < count; k++) {
						if (selectedGroup == 0) {
							// Group 0 gives its first row a separate label and numbers the others
							// from 1; other groups number rows from 1 with k + 1.
							if (k == 0) items[k] = ArchiveLoader.getString(570360260);
							else items[k] = ArchiveLoader.getString(570360098) + k;
						}
						else items[k] = ArchiveLoader.getString(570360098) + (k + 1);
					}
					showOptions(items, ArchiveLoader.getString(570360125));
					MessageDialog.selectItem(first);
					labels = 1 | 2;
					break;
				}
				case 49:
					showOptions(new String[]{ArchiveLoader.getString(570360333), ArchiveLoader.getString(570360334)}, ArchiveLoader.getString(570360463));
					labels = 1;
					break;
				case 50:
					showOptions(new String[]{ArchiveLoader.getString(570360214), ArchiveLoader.getString(570360405)}, ArchiveLoader.getString(570360125));
					labels = 1;
					break;
				case 51:
					progress = 0;
					MessageDialog.ready = false;
					animStep = 0;
					scrollOffset = GameEngine.screenHeight * 3 / 4;
					break;
				case 52:
				case 53:
					// Both loading states stop and drop any running world and the sound before the
					// loading bar restarts from 0.
					if (Game2.world != null) {
						Game2.world.stop(); Game2.world = null;
					}
					SoundManager.stop();
					stackTop = 0;
					SoftKeys.setLabels(0);
					MessageDialog.ready = false;
					progress = 0;
					scrollOffset = GameEngine.screenHeight * 3 / 4;
					break;
				case 54: {
					if (SoundManager.soundEnabled) {
						SoundManager.preload(184550006);
						SoundManager.play(184550006, true);
					}
					// Starts the ending layer in mode 1 and shows the last text of the id table as
					// scrolling text.
					setEndingMode(1);
					MessageDialog.ready = true;
					int[] ids = ArchiveLoader.getIntArray(622854408);
					MessageDialog.showCenteredText(ArchiveLoader.getString(ids[ids.length - 1]));
					MessageDialog.finishScroll();
					MessageDialog.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, GameEngine.screenWidth, 0, 532);
					MessageDialog.updateBottom();
					MessageDialog.originY = GameEngine.screenHeight - (MessageDialog.font.getHeight() << 1);
					stackTop = 0;
					labels = 0x20 | 0x1;
					break;
				}
				case 55: {
					MessageDialog.ready = true;
					int[] ids = ArchiveLoader.getIntArray(622854408);
					MessageDialog.showText(ArchiveLoader.getString(ids[ids.length - 1]));
					MessageDialog.setBounds(0, GameEngine.screenHeight * 10 / 100, GameEngine.screenWidth, GameEngine.screenHeight * 80 / 100, 0);
					stackTop = 0;
					labels = 0x20;
					break;
				}
				case 56: {
					MessageDialog.ready = true;
					int[] ids = ArchiveLoader.getIntArray(622854408);
					MessageDialog.showText(ArchiveLoader.getString(ids[selectedGroup]));
					MessageDialog.setBounds(0, GameEngine.screenHeight * 10 / 100, GameEngine.screenWidth, GameEngine.screenHeight * 80 / 100, 0);
					stackTop = 0;
					labels = 0x20;
					break;
				}
				default:
					break;
			}
			// Any state entered with entries on the stack gets label bit 2 as well.
			if (stackTop > 0) labels |= 2;
			SoftKeys.setLabels(labels);
			MessageDialog.visible = true;
			GameEngine.needsClear = true;
		}
		// A popped value of 1 is entered again, so screenState is never left at 1.
		if (n == 1) {
			enterState(n);
			return;
		}
		screenState = n;
	}

	/**
	 * Only the low 28 bits of pendingKey are compared, so a code with extra bits above them still
	 * matches.
	 */
	private static boolean consumeKey(int n) { if ((pendingKey & 0x0FFFFFFF) == n) { pendingKey = -1; return true; } return false; }

	/**
	 * One frame of input and animation. It picks the state to enter into next, where 0 means stay, then
	 * enters that state. Up acts as back or cancel and down as confirm.
	 */
	public static void tick(int ms) {
		// The first key code sets input mode 1 and the second mode 2; each is consumed when
		// matched.
		if (consumeKey(178354490)) inputMode = 1;
		else if (consumeKey(178493210)) inputMode = 2;
		else consumeKey(178354490);
		if (mainLayer != null) {
			mainLayer.advance(ms);
			if (layersVisible) { leftLayer.advance(ms); rightLayer.advance(ms); }
		}
		animTicks++;
		int keysHeld = SoftKeys.heldKeys != 0 ? 1 : 0;
		int dialogMode = MessageDialog.mode;
		// Up presses soft label 1 and down soft label 0.
		boolean up = SoftKeys.isHeld(8388608), down = SoftKeys.isHeld(16777216);
		if (up) SoftKeys.pressLabel(1);
		else if (down) SoftKeys.pressLabel(0);
		int selection = 0, selectedId = 0;
		if (menuData != null) {
			// The stored selection is clamped to the last row: with two rows and a selection of 4,
			// row 1 is used.
			selection = ((int[]) menuData[1])[3];
			if (selection >= ((int[]) menuData[0]).length) selection = ((int[]) menuData[0]).length - 1;
			selectedId = ((int[]) menuData[0])[selection];
		}
		if (keysHeld != 0) System.currentTimeMillis();
		int next = 0;
		if (screenState >= 100) {
			// While a Game2 state runs and pressedKeys is positive, it loses 2 for every 100 ms of
			// accumulated frame time.
			if (SoftKeys.pressedKeys > 0 && ((frameTimer += ms) > 100)) { frameTimer -= 100; SoftKeys.pressedKeys -= 2; }
			next = Game2.tick(ms);
		}
		else {
			// The listed states are checked first; any other state with entries on the stack goes
			// back, and the main menu with an empty stack opens the quit prompt.
			if (up) {
				if (screenState == 46) { World.pendingSelection = World.cursorIndex; next = 47; SoundManager.stop(); SoundManager.release(184549894); }
				else if (screenState == 55) { exitRequested = true; next = 31; }
				else if (screenState == 54) { releaseEndingLayer(); exitRequested = true; next = 31; }
				else if (screenState == 56) next = 47;
				else if (screenState == 47) next = 45;
				else if (screenState == 45) next = 18;
				else if (screenState == 57) { next = 24; if (stackTop > 0) stackTop--; }
				else if (screenState == 32) next = resetToMenu();
				else if (screenState == 20 || screenState == 21) {
					// After an ending, back from the score table reloads the main menu through 52
					// instead of returning to 19.
					if (exitRequested) { next = 52; exitRequested = false; }
					else next = 19;
				}
				else if (screenState == 19) next = 18;
				else if (screenState == 34) next = noScreen;
				else if (screenState == 40) next = 52;
				else if (stackTop > 0) next = 1;
				else if (screenState == 18) { menuTexts[0] = ArchiveLoader.getString(570360319); yesScreen = 43; noScreen = 18; next = 33; pushState(); }
			}

			// Confirm handling runs only while a menu is open.
			if (down && menuData != null) {
				switch (screenState) {
					case 19:
						if (selectedId == 570360277) next = 20;
						else if (selectedId == 570360097) next = 21;
						else if (selectedId == 570360288) next = 22;
						break;
					case 34: next = yesScreen; break;
					case 47: {
						int[] levels = World.levels[selectedGroup];
						MessageDialog.selectItem(MessageDialog.selectedItem % levels.length);
						World.pendingSelection = levels[MessageDialog.selectedItem];
						next = 30;
						SoundManager.stop(); SoundManager.release(184549894);
						break;
					}
					case 54:
						if (endingMode != 4) {
							setEndingMode(4); endingY = endingRestY; settledMillis = System.currentTimeMillis();
							MessageDialog.originY = -1000000000;
						} else {
							if (endingY != endingRestY) { endingY = endingRestY; settledMillis = System.currentTimeMillis(); }
							else {
								exitRequested = true;
								next = 31; releaseEndingLayer();
							}
						}
						break;
					default:
						break;
				}
				// Pushes the current state only when the switch above chose a target.
				if (next != 0 && screenState != 46) pushState();
				// These set next without pushing: 35 resets the world and shows the group text
				// (46); 37 and 38 set where 36's no answer returns before opening it.
				switch (screenState) {
					case 35: next = 46; World.reset(); break;
					case 36: next = 43; break;
					case 37: returnScreen = 43; next = 36; break;
					case 38: returnScreen = 52; next = 36; break;
					default: break;
				}
			}

			switch (screenState) {
				// screenState is set directly, without enterState, so state 2 lasts exactly one
				// frame and its waiting screen is painted before the loading below.
				case 2: screenState = 3; break;
				case 3:
					// Loading order: archive index, sprite tables and widgets before settings,
					// screen size before the world and save data, fonts last; the language check
					// then picks 4 or 5.
					ArchiveLoader.loadIndex();
					SpriteBank.loadTables();
					MessageDialog.initWidgets();
					GameEngine.loadSettings(false);
					Effects.initBanner();
					GameEngine.setScreenSize(GameEngine.canvas.getWidth(), GameEngine.canvas.getHeight());
					World.init();
					GameEngine.loadSaveData();
					World.setup();
					MessageDialog.setMode(0);
					MessageDialog.font = GameFlow.primaryFont = new BitmapFont(-65536L);
					GameFlow.primaryFont = new BitmapFont(144116888933237040L);
					GameFlow.secondaryFont = new BitmapFont(144117395739378063L);
					MessageDialog.font = GameFlow.primaryFont; MessageDialog.defaultFont = GameFlow.primaryFont;
					MessageDialog.selectedRow = -1;
					if (ArchiveLoader.languageIndex == -1) next = 4;
					else next = 5;
					break;
				case 4:
					// startFade only restarts once the previous fade has finished, so calling it
					// every frame starts it once; after five steps the chosen locale is applied.
					if (MessageDialog.isAnimationDone()) {
						startFade(0, -16777216);
						if (stepFade()) {
							fadeActive = false;
							ArchiveLoader.selectLanguage(ArchiveLoader.localeCodes[((int[]) menuData[1])[3]]);
							next = 5;
						}
					}
					break;
				case 5:
					// At progress 10 (third frame) resources and soft-key labels load, at 20
					// (fifth frame) the pages; at 100 state 6 follows.
					if (progress < 100) {
						stepFade();
						if (progress == 10) {
							ArchiveLoader.loadAll(ArchiveLoader.getIntArray(622854403));
							logo = new Sprite(ArchiveLoader.loadBytes(33554711));
							SoundManager.preload(184549889);
							SoftKeys.okLabel = ArchiveLoader.getString(570360166).toCharArray();
							SoftKeys.addLabel = ArchiveLoader.getString(570360461).toCharArray();
							SoftKeys.cancelLabel = ArchiveLoader.getString(570360201).toCharArray();
							SoftKeys.editLabel = ArchiveLoader.getString(570360286).toCharArray();
							SoftKeys.nextLabel = ArchiveLoader.getString(570360131).toCharArray();
							SoftKeys.prevLabel = ArchiveLoader.getString(570360327).toCharArray();
							SoftKeys.selectLabel = ArchiveLoader.getString(570360329).toCharArray();
							SoftKeys.moveLabel = ArchiveLoader.getString(570360318).toCharArray();
							GameEngine.loadDemoSettings();
						}
						else if (progress == 20) {
							loadPages();
						}
						progress += 5;
						break;
					}
					next = 6;
					break;
				case 7:
				case 8:
					// A yes turns sound on and vibration off; the logo is dropped before the
					// pages.
					SoundManager.soundEnabled = answeredYes;
					if (answeredYes) SoundManager.vibrationEnabled = false;
					logo = null;
					startFade(-16777216, 0);
					next = 14;
					break;
				case 14:
					// Alternates fades between pages: when the opening fade ends and the dialog is
					// in mode 29, the reverse fade starts and the page is shown; when the reverse
					// fade ends, a new fade starts and re-entering 14 moves to the next page.
					if (stepFade()) {
						if (fadeType() == 1) {
							if (dialogMode == 29) {
								startFade(0, -16777216);
								if (currentPage != null) {
									MessageDialog.showContent(currentPage);
									MessageDialog.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, 0, 0, 240);
								}
							}
						} else {
							startFade(-16777216, 0);
							next = 14;
						}
					}
					break;
				case 17: next = 18; break;
				case 18:
					// Acts only once the dialog animation has finished, then picks the next screen
					// from the id of the selected row.
					if (MessageDialog.isAnimationDone()) {
						if (selectedId == 570360209) { if (World.groupUnlocked[0]) { pushState(); next = 45; } else next = 46; }
						else if (selectedId == 570360262) { pushState(); next = 49; }
						else if (selectedId == 570360108) { next = 19; pushState(); }
						else if (selectedId == 570360311) { pushState(); next = 24; }
						else if (selectedId == 570360124) next = 28;
						else if (selectedId == 570360088) next = 29;
						else if (selectedId == 570360261) { next = 39; pushState(); }
						else if (GameEngine.flags[2] && selectedId == -3) { returnScreen = 1; next = 36; pushState(); }
						else if (selectedId == 570360294) {
							// In demo mode, spent play, game or time limits wipe the save slots,
							// scores and world before play starts.
							if (GameEngine.flags[2]) {
								if ((GameEngine.demoPlayLimit != 0 && GameEngine.playsLeft <= 0) || (GameEngine.demoGameLimit != 0 && GameEngine.gamesLeft <= 0)) {
									for (int slot = 0; slot < 4; slot++) SlotManager.clearSlot(slot);
									SlotManager.clearSlot(0); Records.reset(); World.reset();
								}
								else if (GameEngine.demoTimeLimit != 0 && GameEngine.timeLimitMillis <= 0) {
									for (int slot = 0; slot < 4; slot++) SlotManager.clearSlot(slot);
									SlotManager.clearSlot(0); Records.reset(); World.reset();
								}
								// Game2.unlocked leads to the group list or the group text;
								// otherwise the demo info screen (35) is shown.
								if (Game2.unlocked) {
									if (World.groupUnlocked[0]) { pushState(); next = 45; }
									else next = 46;
								}
								else next = 35;
							}
							pushState();
						}
						else {
							// Any other row opens the quit prompt, with yes leading to 43.
							menuTexts[0] = ArchiveLoader.getString(570360319); yesScreen = 43; noScreen = 1;
							pushState(); next = 33;
						}
					}
					break;
				case 24:
					if (MessageDialog.isAnimationDone()) {
						if (selectedId == 570360250) { menuTexts[0] = ArchiveLoader.getString(570360275); yesScreen = 25; noScreen = 1; pushState(); next = 33; }
						else if (selectedId == 570360325) {
							// With World.hasCheatOption set, the row toggles the cheat in place
							// and rebuilds the menu so its label updates; otherwise it opens code
							// entry (26).
							if (World.hasCheatOption) {
								World.setCheat(World.cheatOn = !World.cheatOn);
								showOptionsMenu(-5, selection);
							}
							else { pushState(); next = 26; }
						}
						else if (selectedId == 570360116) { pushState(); next = 27; }
						else {
							// The sound and vibration rows toggle their setting, then the menu is
							// rebuilt so the on/off words refresh.
							if (selectedId == 570360265) toggleAudio(false);
							if (selectedId == 570360122) toggleAudio(true);
							showOptionsMenu(-5, selection);
						}
					}
					break;
				case 30: SoundManager.stop(); next = 100; break;
				// Records the finished game's score, saves, and shows the extra-game table (21) or
				// the normal one (20); enterState then sees screenState 31 and empties the stack.
				case 31: {
					World.updateState();
					Records.addScore(Game2.lastScore, Game2.lastLevel, World.isExtraGame() ? 1 : 0);
					GameEngine.saveData();
					if (World.isExtraGame()) next = 21;
					else next = 20;
					MessageDialog.resetView();
					break;
				}
				case 32:
					if (MessageDialog.isAnimationDone()) {
						GameUnit.clearKeys();
						// Each row id leads to a prompt, a text page or the options; without demo
						// mode the last row confirms toward 52, in demo mode it shows messageText
						// through 38.
						if (selectedId == 570360107) { menuTexts[0] = ArchiveLoader.getString(570360103); yesScreen = 100; noScreen = 1; pushState(); next = 33; }
						else if (selectedId == 570360124) next = 28;
						else if (selectedId == 570360311) { pushState(); next = 24; }
						else if (selectedId == 570360093) {
							menuTexts[0] = ArchiveLoader.getString(570360320);
							if (!GameEngine.flags[2]) { yesScreen = 52; noScreen = 1; pushState(); next = 33; }
							if (GameEngine.flags[2]) {
								if ((GameEngine.demoPlayLimit != 0 && GameEngine.playsLeft <= 0) || (GameEngine.demoGameLimit != 0 && GameEngine.gamesLeft <= 0)) {
									for (int slot = 0; slot < 4; slot++) SlotManager.clearSlot(slot);
									SlotManager.clearSlot(0); Records.reset(); World.reset();
								}
								else if (GameEngine.demoTimeLimit != 0 && GameEngine.timeLimitMillis <= 0) {
									for (int slot = 0; slot < 4; slot++) SlotManager.clearSlot(slot);
									SlotManager.clearSlot(0); Records.reset(); World.reset();
								}
								messageText = ArchiveLoader.getString(570360300);
								pushState(); next = 38;
							}
						}
						else {
							next = resetToMenu();
						}
						SoftKeys.clearActive(0xFFFFFFFF);
						GameUnit.clearKeys();
					}
					break;
				case 33:
					if (MessageDialog.isAnimationDone()) {
						// The yes row picks yesScreen and any other row noScreen; a target of 18,
						// 100 or 52 first stops and drops a running world.
						if (((next = (selectedId == 570360329 ? yesScreen : noScreen)) == 18 || next == 100 || next == 52) && Game2.world != null) {
							Game2.world.stop(); Game2.world = null; SoftKeys.setLabels(0);
						}
						answeredYes = (selectedId == 570360329);
					}
					break;
				case 41:
					// Hands the chosen link to GameEngine.platformUrl and continues with 43.
					GameEngine.platformUrl = targetUrl;
					next = 43;
					break;
				case 45:
					if (MessageDialog.isAnimationDone()) {
						// The list's own row: menuData may still hold an earlier dialog (RETRY?), whose
						// two rows would clamp the selection.
						selectedGroup = MessageDialog.selectedItem; pushState();
						// Unlocked groups go to their level list, locked ones to their text (46).
						if (World.groupUnlocked[selectedGroup]) next = 47; else next = 46;
					}
					break;
				case 46:
					// Scrolls the text up one pixel per frame, three while key 128 is active and
					// none while key 256 is; once its bottom passes the top edge the level list
					// follows.
					MessageDialog.originY--;
					if (SoftKeys.isActive(128)) { MessageDialog.originY--; MessageDialog.originY--; }
					else if (SoftKeys.isActive(256)) MessageDialog.originY++;
					if (MessageDialog.originY + MessageDialog.height < 0) { World.pendingSelection = World.cursorIndex; next = 47; SoundManager.stop(); SoundManager.release(184549894); }
					break;
				case 48:
					// Two phases: once the opening fade ends, the confirm key keeps yesScreen and
					// the back key noScreen (turning sound off) and starts a closing fade; when
					// that fade ends, the kept target is entered.
					if (stepFade()) {
						if (fadeType() == 1) {
							if (down) { savedTarget = yesScreen; savedAnswer = true; startFade(0, -16777216); }
							else if (up) { savedTarget = noScreen; savedAnswer = false; startFade(0, -16777216); SoundManager.soundEnabled = false; }
						}
						else { next = savedTarget; answeredYes = savedAnswer; }
					}
					break;
				case 49:
					// Keeps the chosen row, then shows the next list.
					if (MessageDialog.isAnimationDone()) { selectedItem = selection; next = 50; pushState(); }
					break;
				case 50:
					if (MessageDialog.isAnimationDone()) {
						// Takes the extra group's level at the chosen row and starts the game
						// through 30.
						World.pendingSelection = World.levels[World.extraGroup][selection];
						World.selectLevel(selection);
						next = 30;
					}
					break;
				case 51: {
					// intro animation: load, flash, slide the panel in, wait for a key, slide out
					int step = 0;
					// Steps 1 to 3 last one frame each and only change the flash colour drawn by
					// paint.
					switch (animStep) {
						case 0:
							if (progress < 100) {
								if (progress == 10) initLayers();
								progress += 5;
								break;
							}
							animStep = 1;
							break;
						case 1: animStep = 2; break;
						case 2: animStep = 3; break;
						case 3: animStep = 4; break;
						case 4: {
							panelY = -panelHeight / 2;
							// Sets speeds so panel and banner arrive together: with screenHeight
							// 320, scrollOffset 240, panelHeight 100 and a 20-pixel banner, top is
							// 26, dist 214, travel |-50 - 26 - 20| = 96, and panelSpeed = 96 * 30
							// / 214 = 13, raised by half to 19.
							int top = GameEngine.screenHeight / 12;
							int dist = Math.abs(scrollOffset - top);
							int travel = Math.abs(panelY - top - Effects.getBannerHeight());
							scrollSpeed = -30;
							panelSpeed = (panelSpeed = -travel * scrollSpeed / dist) * 150 / 100;
							animStep = 5;
							break;
						}
						case 5: {
							int top = GameEngine.screenHeight / 12;
							int target = top + Effects.getBannerHeight() + panelHeight * 3 / 4;
							// Each value stops at its target and its speed drops to 0; the step
							// ends when both have stopped.
							if ((panelY += panelSpeed) >= target) { panelY = target; panelSpeed = 0; }
							if ((scrollOffset += scrollSpeed) <= top) { scrollOffset = top; scrollSpeed = 0; }
							if (panelY == target && scrollOffset == top) animStep = 6;
							break;
						}
						case 6: {
							// Waits for key 32768 or 16 to be held before the panel slides out.
							if (!SoftKeys.isHeld(32768) && !SoftKeys.isHeld(16)) break;
							int target = panelHeight;
							int dist = Math.abs(scrollOffset - target);
							int travel = Math.abs(panelY);
							scrollSpeed = 30;
							// Divides by the gap between scrollOffset and panelHeight, which must
							// not be zero.
							panelSpeed = -travel * scrollSpeed / dist;
							animStep = 7;
							// Plays mainLayer's sequence 1 and lets the side layers tick and draw.
							if (mainLayer != null) { mainLayer.playSequence(1, false); layersVisible = true; }
							break;
						}
						case 7: {
							int target = panelHeight;
							int rest = panelHeight * 5 / 8;
							// The panel rises to five eighths of its height while the banner drops
							// to panelHeight; when both rest, the main menu (18) follows.
							if ((panelY += panelSpeed) <= rest) { panelY = rest; panelSpeed = 0; }
							if ((scrollOffset += scrollSpeed) >= target) { scrollOffset = target; scrollSpeed = 0; }
							if (panelY == rest && scrollOffset == target) step = 18;
							break;
						}
						default:
							break;
					}
					// step stays 0 until the slide-out ends, so the intro holds in state 51.
					next = step;
					break;
				}
				case 52:
					// The loading bar runs 20 frames, building the layers at progress 20, then
					// returns to the main menu.
					if (progress < 100) { advanceLoading(); break; }
					next = 18;
					break;
				case 53:
					if (progress < 100) { advanceLoading(); break; }
					next = 45;
					break;
				case 54:
					// Scrolls the ending text as state 46 does; in mode 4 the ending layer also
					// rises one pixel per frame toward endingRestY.
					MessageDialog.originY--;
					if (SoftKeys.isActive(128)) {
						MessageDialog.originY--; MessageDialog.originY--;
						// With the ending layer in mode 4, moving the layer toward its centre also
						// steps up to three pixels per frame while the key is held. Each step
						// records the time it reaches the centre.
						if (endingMode == 4 && endingY > endingRestY) {
							if (--endingY == endingRestY) settledMillis = System.currentTimeMillis();
							if (endingY > endingRestY && --endingY == endingRestY) settledMillis = System.currentTimeMillis();
						}
					}
					else if (SoftKeys.isActive(256)) MessageDialog.originY++;
					if (endingMode == 4 && endingY > endingRestY) {
						if (--endingY == endingRestY) settledMillis = System.currentTimeMillis();
					}
					// Five seconds after the layer settled, the ending closes and the result is
					// recorded through 31.
					if (endingMode == 4 && endingY == endingRestY && System.currentTimeMillis() - settledMillis > 5000L) { exitRequested = true; next = 31; releaseEndingLayer(); }
					break;
				default:
					break;
			}
		}
		// At most one state change per frame happens here, after all input; the menu then gets a
		// tick event with the frame time.
		if (next != 0) enterState(next);
		if (menuData != null) DialogHandler.dispatch(0, 3, new Object[]{new int[]{ms}}, menuData);
		MessageDialog.onTick(ms);
	}

	public static void paint(Graphics g) {
		// Game2 states draw themselves; the dialog, menu and fade overlay below still draw over
		// them.
		if (screenState >= 100) { Game2.paint(g); }
		else {
			switch (screenState) {
				case 2:
				case 3:
					// Anchor 17 is Graphics.HCENTER | Graphics.TOP.
					ClipStack.resetClip(g); ClipStack.fillScreen(g, 0); g.setColor(16777215);
					g.drawString("...", GameEngine.halfWidth, GameEngine.screenHeight / 2, 17);
					break;
				case 5:
				case 51:
				case 52:
				case 53:
					ClipStack.fillScreen(g, 0);
					if (screenState == 51) {
						// During the intro, steps 1 to 3 flash three fills in turn, and from step
						// 5 the layers are drawn with mainLayer at panelY.
						if (animStep == 1) { ClipStack.fillScreen(g, 5000268); }
						else if (animStep == 2) { ClipStack.fillScreen(g, 10066329); }
						else if (animStep == 3) { ClipStack.fillScreen(g, 16777215); }
						if (animStep >= 5 && mainLayer != null) {
							if (layersVisible) { leftLayer.paintAt(g, 0, 0); }
							mainLayer.paintAt(g, GameEngine.screenWidth >> 1, panelY);
							if (layersVisible) rightLayer.paintAt(g, GameEngine.screenWidth * 55 / 100, 0);
						}
						// Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM; the prompt sits one
						// twenty-fourth of the screen above the bottom.
						if (animStep == 6 && animTicks % 10 < 5) { MessageDialog.font.drawStringAligned(g, ArchiveLoader.getString(570360220), GameEngine.screenWidth / 2, GameEngine.screenHeight - GameEngine.screenHeight / 24, 33); }
						// The shift binds after the additions, so the whole sum is halved, giving
						// the midpoint of the panel centre and the prompt line: (80 + 50 + 307) >>
						// 1 = 218 for panelY 80, panelHeight 100 and a 320-pixel screen.
						if (animStep == 6 && GameEngine.flags[2]) { MessageDialog.font.drawStringAligned(g, ArchiveLoader.getString(570360123), GameEngine.screenWidth >> 1, panelY + (panelHeight >> 1) + (GameEngine.screenHeight - GameEngine.screenHeight / 24) >> 1, 33); }
					}
					Effects.drawBanner(g, MessageDialog.font, progress, 0, scrollOffset, GameEngine.screenWidth);
					break;
				case 28:
				case 34:
				case 55:
				case 56:
					paintTextFrame(g);
					break;
				case 29:
					paintTextFrame(g);
					break;
				case 48:
					ClipStack.resetClip(g); ClipStack.fillScreen(g, 0);
					if (logo != null) {
						logo.draw(g, GameEngine.halfWidth - logo.getWidth() / 2, GameEngine.screenHeight / 2 - logo.getHeight() / 2);
						MessageDialog.font.drawStringAligned(g, ArchiveLoader.getString(570360110), GameEngine.halfWidth, GameEngine.screenHeight / 2 + logo.getHeight() / 2 + 2, 17);
						break;
					}
					MessageDialog.font.drawStringAligned(g, ArchiveLoader.getString(570360110), GameEngine.halfWidth, GameEngine.screenHeight / 2 + 2, 17);
					break;
				default:
					break;
			}
		}
		// The dialog and then the menu (dispatch kind 2) draw over the state's background.
		MessageDialog.render(g);
		if (menuData != null) DialogHandler.dispatch(0, 2, new Object[]{g}, menuData);
		switch (screenState) {
			case 26:
			case 27:
				// The frame of 26 or 27 is drawn only when that entry is available.
				if ((MessageDialog.cheatCodeEntry && !World.hasCheatOption) || (!MessageDialog.cheatCodeEntry && !World.hasMore)) break;
				paintTextFrame(g);
				break;
			default:
				break;
		}
		// The fade overlay covers the whole screen except during the intro.
		if (screenState != 51 && fadeActive) Effects.fillRegion(g, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight, fadeColor);
		// The main menu draws its layers over the dialog and its banner at the current progress,
		// then stops.
		if (screenState == 18) {
			leftLayer.paintAt(g, 0, 0); mainLayer.paintAt(g, GameEngine.screenWidth >> 1, panelY); if (layersVisible) { rightLayer.paintAt(g, GameEngine.screenWidth * 55 / 100, 0); }
			Effects.drawBanner(g, MessageDialog.font, progress, 0, scrollOffset, GameEngine.screenWidth); return; }
		// The list, prompt and options screens draw a full banner over the dialog.
		if (screenState == 45) { Effects.drawBanner(g, MessageDialog.font, 100, 0, scrollOffset, GameEngine.screenWidth); return; }
		if (screenState == 47) { Effects.drawBanner(g, MessageDialog.font, 100, 0, scrollOffset, GameEngine.screenWidth); return; }
		if (screenState == 32) { Effects.drawBanner(g, MessageDialog.font, 100, 0, scrollOffset, GameEngine.screenWidth); return; }
		if (screenState == 33) { Effects.drawBanner(g, MessageDialog.font, 100, 0, scrollOffset, GameEngine.screenWidth); return; }
		if (screenState == 24) { Effects.drawBanner(g, MessageDialog.font, 100, 0, scrollOffset, GameEngine.screenWidth); return; }
		if (screenState == 50) { Effects.drawBanner(g, MessageDialog.font, 100, 0, scrollOffset, GameEngine.screenWidth); return; }
		if (screenState == 49) { Effects.drawBanner(g, MessageDialog.font, 100, 0, scrollOffset, GameEngine.screenWidth); }
	}

	// packs the current state (low 16 bits) and menu selection (high 16 bits)
	public static void pushState() { screenStack[stackTop++] = screenState | (((int[]) menuData[1])[3] << 16); }

	private static void toggleAudio(boolean vibration) {
		boolean soundWasOn = SoundManager.soundEnabled, vibrationWasOn = SoundManager.vibrationEnabled;
		// For vibration false this toggles sound and keeps vibration. For vibration true it toggles
		// vibration and keeps sound.
		SoundManager.soundEnabled = (!vibration && !soundWasOn) || (true & vibration & soundWasOn); SoundManager.vibrationEnabled = (vibration && !vibrationWasOn) || (true & !vibration & vibrationWasOn);
		// Turning vibration on vibrates once; turning sound off stops playback, and turning it on
		// plays sound 184549889.
		if (vibration && !vibrationWasOn) { SoundManager.vibrate(); return; }
		if (!vibration) {
			if (soundWasOn) { SoundManager.stop(); return; }
			SoundManager.play(184549889, false);
		}
	}

	/**
	 * Waits briefly, loads the listed resources, then decodes one Sprite per page id into pages
	 * while discardAfterRead is on, switching it off afterward. pages has as many entries as
	 * pageIds, and loadedPageCount ends equal to that length.
	 */
	public static void loadPages() {
		MathUtil.sleep(20L);
		int[] resources = ArchiveLoader.getIntArray(622854404), pageIds = ArchiveLoader.getIntArray(622854400);
		loadedPageCount = 0;
		ArchiveLoader.loadAll(resources);
		ArchiveLoader.discardAfterRead = true;
		pages = new Sprite[pageIds.length];
		for (int i = 0; i < pageIds.length; i++) {
			pages[i] = new Sprite(ArchiveLoader.loadBytes(pageIds[i]));
			loadedPageCount++;
		}
		ArchiveLoader.discardAfterRead = false;
		ArchiveLoader.getString(570360285);
	}

	/**
	 * Builds display data for DialogHandler: kind 0 returns one label per row id, kind 1 the two
	 * strings of the pair at itemData[5] (null if absent), and any other kind null.
	 */
	public static Object[] resolveLabels(int source, int kind, Object[] itemData) {
		if (kind == 0) {
			int style = ((int[]) itemData[1])[2];
			int[] ids = (int[]) itemData[0];
			int count = ids.length;
			String[] labels = new String[count];
			for (int i = 0; i < count; i++) {
				String label = null;
				// Style -1 lists the locale display names; style -5 adds an on/off word to the
				// sound and vibration rows, and to row 3 when World.hasCheatOption is set.
				if (style == -1) label = ArchiveLoader.displayNames[i];
				else if (style == -5) {
					if (i == 0) { label = ArchiveLoader.getString(570360265) + " " + (SoundManager.soundEnabled ? ArchiveLoader.getString(570360316) : ArchiveLoader.getString(570360092)); }
					else if (i == 1) { label = ArchiveLoader.getString(570360122) + " " + (SoundManager.vibrationEnabled ? ArchiveLoader.getString(570360316) : ArchiveLoader.getString(570360092)); }
					else if (i == 3 && World.hasCheatOption) {
						label = ArchiveLoader.getString(570360325) + " " + (World.cheatOn ? ArchiveLoader.getString(570360316) : ArchiveLoader.getString(570360092));
					}
				}
				// Remaining rows come from their ids: a non-negative id is looked up with
				// getString, a negative one in menuTexts, so -3 gives menuTexts[3].
				if (label == null) { int id = ids[i]; label = (id >= 0) ? ArchiveLoader.getString(id) : menuTexts[-id]; }
				labels[i] = label;
			}
			return labels;
		}
		if (kind == 1) {
			Object pair = itemData[5];
			if (pair == null) return null;
			int first = ((int[]) pair)[0]; int second = ((int[]) pair)[1];
			String s1 = first >= 0 ? ArchiveLoader.getString(first) : menuTexts[-first];
			String s2 = second >= 0 ? ArchiveLoader.getString(second) : menuTexts[-second];
			return new String[]{s1, s2};
		}
		return null;
	}

	/**
	 * Sends a layout event (kind 1) to the current menu with x, y, a zero, height and flags.
	 */
	private static Object[] setDialogBox(int x, int y, int height, int flags) {
		return DialogHandler.dispatch(0, 1, new Object[]{new int[]{x, y, 0, height, flags}}, menuData);
	}

	private static void showOptionsMenu(int style, int selection) {
		// Builds the options list; the mask bits depend on whether a world is running and on
		// GameEngine.flags[2], and style -5 makes resolveLabels add on/off words. Clearing digits
		// ends any code entry.
		int i = BitMasks.pack(new boolean[]{true, false, !GameEngine.flags[2] && Game2.world == null, Game2.world == null, Game2.world == null});
		menuData = DialogHandler.dispatch(0, 0, new Object[]{new int[]{570360265, 570360122, 570360250, 570360325, 570360116}, new int[]{i, i, -5, selection}, null}, null);
		showText(ArchiveLoader.getString(570360311));
		MessageDialog.digits = null;
	}

	public static void markTime() { long t = System.currentTimeMillis(); }

	/**
	 * Builds the three layers once from sprite set 95, takes panelHeight from mainLayer's bounds
	 * index 5, and hides the side layers.
	 */
	private static void initLayers() {
		if (mainLayer == null) {
			SpriteBank.buildLayer(95, 0);
			mainLayer = new SpriteRenderer(95);
			mainLayer.playSequence(0, false);
			leftLayer = new SpriteRenderer(95);
			leftLayer.playSequence(2, false);
			rightLayer = new SpriteRenderer(95);
			rightLayer.playSequence(3, false);
			mainLayer.computeBounds(); GameFlow.panelHeight = SpriteRenderer.bounds[5];
			// Later builds jump each sequence to its final frame, so the menu appears with the
			// layers already in place; a 12-frame sequence skips 11.
			if (GameFlow.firstRun) { GameFlow.firstRun = false; }
			else {
				mainLayer.playSequence(1, false);
				mainLayer.skipFrames(mainLayer.frameCount - 1);
				rightLayer.playSequence(3, false);
				rightLayer.skipFrames(rightLayer.frameCount - 1);
				leftLayer.playSequence(2, false);
				leftLayer.skipFrames(leftLayer.frameCount - 1);
			}
			layersVisible = false;
		}
	}

	/**
	 * Drops the layers and the sprite set; initLayers rebuilds them on the next use.
	 */
	public static void releaseLayers() {
		if (mainLayer != null) {
			mainLayer = null; leftLayer = null; rightLayer = null;
			SpriteBank.releaseLayer(95, 0); layersVisible = false;
		}
	}

	private static void startFade(int from, int to) {
		// A new fade starts only when none is running or the last reached step 5, so repeated
		// calls during a fade keep it going. The first colour uses a last argument of 5 when from
		// is -1 or 0xFFFFFF and 2 otherwise.
		if (!fadeActive || fadeStep >= 5) {
			fadeActive = true; fadeStep = 0;
			fadeFrom = from; fadeTo = to;
			if (from == -1 || from == 0xFFFFFF) { fadeColor = World.fadeColor(fadeFrom, fadeTo, fadeStep, 5); return; }
			fadeColor = World.fadeColor(fadeFrom, fadeTo, fadeStep, 2);
		}
	}

	/**
	 * Classifies a fade by its start colour; states 14 and 48 treat 1 as the opening fade and any
	 * other value as the closing one.
	 */
	private static int fadeType() {
		switch (fadeFrom) {
			case -16777216: return 1;
			case -1: return 2;
			case 0: return 0;
			case 0xFFFFFF: return 3;
			default: return -1;
		}
	}

	/**
	 * Sets the colour for the current step, then advances; it returns true from the fifth call
	 * onward, holding fadeStep at 5. Without an active fade it still counts, which gives a
	 * five-frame wait.
	 */
	private static boolean stepFade() {
		if (fadeActive) {
			fadeColor = World.fadeColor(fadeFrom, fadeTo, fadeStep, 5);
			if (++fadeStep >= 5) { fadeStep = 5; return true; }
		}
		else if (++fadeStep >= 5) { fadeStep = 5; return true; }
		return false;
	}

	/**
	 * Lays out a titled list below the banner: listTop is H/10 + banner + H/12, the list starts
	 * one font line plus the border lower, and its height leaves 10 pixels plus the border at the
	 * bottom. With a 320-pixel screen and a 20-pixel banner, listTop is 32 + 20 + 26 = 78.
	 */
	private static void showOptions(String[] items, String title) {
		MessageDialog.cursor.computeBounds();
		int border = SpriteRenderer.bounds[5];
		int listTop = GameEngine.screenHeight / 10 + Effects.getBannerHeight() + GameEngine.screenHeight / 12;
		MessageDialog.showSelectableItems(items, -1, title, null, listTop, 0);
		int top = listTop + (MessageDialog.font.getHeight() + border);
		int height = GameEngine.screenHeight - top - 10 - border;
		scrollOffset = GameEngine.screenHeight / 10;
		MessageDialog.setBounds(GameEngine.halfWidth, top, 0, height, 84);
	}

	/**
	 * Same layout as showOptions, but the text heads the current menu and the box is sized through
	 * setDialogBox on menuData.
	 */
	private static void showText(String text) {
		MessageDialog.cursor.computeBounds();
		int border = SpriteRenderer.bounds[5];
		int textTop = GameEngine.screenHeight / 10 + Effects.getBannerHeight() + GameEngine.screenHeight / 12;
		MessageDialog.setTexts(text, null, textTop);
		int top = textTop + (MessageDialog.font.getHeight() + border);
		int height = GameEngine.screenHeight - top - 10 - border;
		scrollOffset = GameEngine.screenHeight / 10;
		setDialogBox(GameEngine.halfWidth, top, height, 84);
	}

	/**
	 * One loading frame: the layers are built when progress is 20, and progress rises by 5.
	 */
	private static void advanceLoading() {
		if (progress != 10) {
			if (progress == 20) initLayers();
		}
		progress += 5;
	}

	/**
	 * Sets up the ending layer for mode n: modes 1 to 3 pick sequences 0, 1 and 3, start at
	 * -bounds[5] and rest at 0; mode 4 picks sequence 2, starts at screenHeight + bounds[5] and
	 * rests at halfHeight. The sprite set is built on each change.
	 */
	public static void setEndingMode(int n) {
		if (endingMode == n) return;
		SpriteBank.buildLayer(96, 0);
		if (endingLayer == null) {
			endingLayer = new SpriteRenderer(96); endingMilestone = 0;
		}
		endingMode = n;
		switch (n) {
			case 1: endingLayer.setSequence(0); endingLayer.computeBounds(); GameFlow.endingX = GameEngine.halfWidth; GameFlow.endingStartY = GameFlow.endingY = -SpriteRenderer.bounds[5]; GameFlow.endingRestY = 0; return;
			case 2: endingLayer.setSequence(1); endingLayer.computeBounds(); GameFlow.endingX = GameEngine.halfWidth; GameFlow.endingStartY = GameFlow.endingY = -SpriteRenderer.bounds[5]; GameFlow.endingRestY = 0; return;
			case 3: endingLayer.setSequence(3); endingLayer.computeBounds(); GameFlow.endingX = GameEngine.halfWidth; GameFlow.endingStartY = GameFlow.endingY = -SpriteRenderer.bounds[5]; GameFlow.endingRestY = 0; return;
			case 4: endingLayer.setSequence(2); endingLayer.computeBounds(); GameFlow.endingX = GameEngine.halfWidth; GameFlow.endingStartY = GameFlow.endingY = GameEngine.screenHeight + SpriteRenderer.bounds[5]; GameFlow.endingRestY = GameEngine.halfHeight; break;
			default: break;
		}
	}

	/**
	 * Setting endingMode to -1 lets the next setEndingMode rebuild the layer for any mode.
	 */
	private static void releaseEndingLayer() {
		if (endingLayer != null) {
			endingMode = -1;
			endingLayer = null;
			SpriteBank.releaseLayer(96, 0);
		}
	}

	/**
	 * Set when the ending closes; back from the score table then reloads the main menu.
	 */
	static boolean exitRequested;

	/**
	 * Clears the selection, keys and back stack and returns 101, so enterState hands control to
	 * Game2.
	 */
	private static int resetToMenu() {
		World.clearSelection();
		if (MessageDialog.mode != 30) { MessageDialog.ready = false; MessageDialog.mode = 0; }
		GameUnit.clearKeys(); stackTop = 0; SoftKeys.pressedKeys = 0;
		return 101;
	}

	/**
	 * Draws black bars over the top and bottom tenth of the screen, with page arrows centred in
	 * them when more text lies above or below.
	 */
	private static void paintTextFrame(Graphics g) {
		ClipStack.resetClip(g);
		int barHeight = GameEngine.screenHeight * 10 / 100;
		g.setColor(0x000000);
		g.fillRect(0, 0, GameEngine.screenWidth, barHeight);
		g.fillRect(0, GameEngine.screenHeight - barHeight, GameEngine.screenWidth, barHeight);
		if (MessageDialog.hasPrevPage()) { MessageDialog.drawUpArrow(g, GameEngine.halfWidth, GameEngine.screenHeight * 5 / 100); }
		if (MessageDialog.hasNextPage()) { MessageDialog.drawDownArrow(g, GameEngine.halfWidth, GameEngine.screenHeight * 95 / 100); }
	}
}
