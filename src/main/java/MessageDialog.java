import javax.microedition.lcdui.Graphics;

public final class MessageDialog {

	public static BitmapFont font;
	private static int flags;
	public static int mode;
	public static boolean visible = true;

	public static boolean ready;
	private static Sprite content;
	private static Object[] items;
	static int[] itemIds;
	private static int[] values;

	public static int selectedItem;
	public static int selectedRow;

	private static int[] bounds = new int[2];

	public static int speaker;
	private static int tick;
	private static int timeout;

	private static char[] titleChars;
	private static char[] bodyChars;
	private static int titleY;
	private static int bodyY;

	private static char[][] pageChars;
	private static int linesPerPage;
	private static int pageCount;
	private static int lineCount;
	private static int firstLine;
	private static boolean scrolling;
	private static int scrollOffset;
	private static int idleTicks;
	private static int scrollStep = 0x400;
	private static boolean scrollFinished;
	private static boolean chosen;
	private static int pageTurns;
	private static int boundsMode = 0x1;
	private static SpriteRenderer rowSprite;
	public static SpriteRenderer cursor;
	private static SpriteRenderer chosenEnd;
	private static SpriteRenderer chosenMiddle;
	private static int cursorWidth;
	private static int originX;
	public static int originY;
	private static int width;
	public static int height;
	private static int bottomY;


	public static int[] digits;
	private static int digitIndex;
	public static BitmapFont defaultFont;


	public static boolean cheatCodeEntry;

	// === Saved modal state ===
	private static char[][] savedPageChars;
	private static int savedFirstLine;
	private static int savedLinesPerPage;
	private static int savedPageCount;
	private static int savedLineCount;
	private static int savedOriginX;
	private static int savedOriginY;
	private static int savedWidth;
	private static int savedHeight;
	private static int savedFlags;
	private static int savedScrollOffset;
	private static int savedIdleTicks;
	private static int savedMode;
	private static int savedSubMode;
	private static boolean savedScrolling;
	private static boolean savedScrollFinished;

	public static void setMode(int m) {
		mode = m;
		ready = false;
		originX = 0;
		originY = 0;
		width = GameEngine.screenWidth;
		height = GameEngine.screenHeight;
		flags = 0;
		content = null;
		items = null;
		pageChars = null;
		setTexts(null, null, 0);
	}

	public static void showOptions(String[] labels, int mask, String title, String footer) {
		showSelectableItems(labels, mask, title, footer, 0, 0);
	}

	public static void showSelectableItems(String[] labels, int mask, String title, String footer, int titleYOffset, int y) {
		setMode(1);

		int maxBits = Math.min(labels.length, 32);
		int selectedCount = 0;

		for (int i = 0; i < maxBits; i++) {
			int bit = BitMasks.masks[i];
			if ((mask & bit) == bit) {
				selectedCount++;
			}
		}

		Object[] filteredLabels = new Object[selectedCount];
		int[] filteredIds = new int[selectedCount];
		int idx = 0;

		for (int i = 0; i < maxBits; i++) {
			int bit = BitMasks.masks[i];
			if ((mask & bit) == bit) {
				filteredLabels[idx] = labels[i];
				filteredIds[idx++] = i;
			}
		}

		items = filteredLabels;
		itemIds = filteredIds;

		selectedItem = 0;
		setTexts(title, footer, titleYOffset);
		updateContent();
	}

	public static void setTexts(String title, String body, int titleYOffset) {
		titleChars = null;
		bodyChars = null;

		if (title != null) {
			titleChars = title.toCharArray();
			titleY = titleYOffset;
		}

		if (body != null) {
			bodyChars = body.toCharArray();
			bodyY = 0;
		}
	}

	public static void showText(String text) {
		if (GameFlow.inputMode == 1) {
			text = "";
		} else if (GameFlow.inputMode == 2) {
			text = "0987654321";
		}

		setMode(2);
		items = new String[] { text };
		setTexts(null, null, 0);
		updateContent();
	}

	public static void showCenteredText(String text) {
		setMode(28);
		items = new String[] { text };
		setTexts(null, null, 0);
		updateContent();
	}

	public static void showContent(Sprite content) {
		setMode(4);
		MessageDialog.content = content;
		timeout = 1500;
		updateContent();
	}

	public static void showNumberedList(String[] labels, int[] values, String footer) {
		setMode(5);
		items = labels;
		MessageDialog.values = values;
		setTexts(footer, null, 0);
		updateContent();
	}

	/**
	 * Opens the digit code entry (mode 31).
	 * @param acceptedText text shown once the current code has been accepted
	 */
	public static void showDigitEntry(String acceptedText) {
		setMode(31);
		items = null;

		// Text is only shown when the code was already accepted
		if ((cheatCodeEntry && World.hasCheatOption) || (!cheatCodeEntry && World.hasMore)) {
			items = new String[] { acceptedText };
		}

		setTexts(null, null, 0);
		if (items != null) {
			updateContent();
		}

		// Reset digits
		for (int i = 0; i < digits.length; i++) {
			digits[i] = 0;
		}
		digitIndex = 0;
	}

	private static void updateContent() {
		font = defaultFont;
		String text = null;

		chosen = false;
		SoftKeys.heldKeys = 0;

		switch (mode) {
		case 1: {
			StringBuffer buf = new StringBuffer(512);
			for (int i = 0; i < items.length; i++) {
				if (GameEngine.flags[2] && items[i] == ArchiveLoader.getString(570360261)) {
					buf.append('\u000b').append('\u0003').append(items[i]).append('\n');
				} else {
					buf.append('\u000b').append(items[i]).append('\n');
				}
			}
			text = buf.toString();
			break;
		}
		case 2:
		case 28:
		case 31:
			if (items != null) {
				text = (String) items[0];
			}
			break;
		case 3:
			setBounds(width, height);
			break;
		case 4:
			setBounds(content.getWidth(), content.getHeight());
			break;
		case 5:
			text = buildNumberedList();
			break;
		default:
			break;
		}

		if (text != null) {
			layoutText(text);
		}
		ready = true;
	}

	private static String buildNumberedList() {
		int spaceWidth = font.getCharWidth(' ');
		StringBuffer buf = new StringBuffer(500);
		String[] numbers = new String[values.length];
		int maxNumberWidth = 0;

		for (int i = 0; i < values.length; i++) {
			numbers[i] = String.valueOf(i + 1);
			maxNumberWidth = Math.max(maxNumberWidth, font.getStringWidth(numbers[i]));
		}

		int numberAndSuffixWidth = maxNumberWidth + font.getStringWidth(". ");

		for (int i = 0; i < values.length; i++) {
			String valueText = String.valueOf(values[i]);
			int itemWidth = width - 4 - 4 - 1 - numberAndSuffixWidth
					- font.getStringWidth((String) items[i]) - font.getStringWidth(valueText);
			int padding = maxNumberWidth - font.getStringWidth(numbers[i]);

			while (--padding >= 0) {
				buf.append('\u0002');
			}

			buf.append(numbers[i]).append(". ").append(items[i]);

			int spacePadding = itemWidth / spaceWidth;
			int digitPadding = itemWidth - spacePadding * spaceWidth;

			while (--spacePadding >= 0) {
				buf.append(' ');
			}
			while (--digitPadding >= 0) {
				buf.append('\u0002');
			}
			buf.append(valueText).append('\n');
		}
		return buf.toString();
	}

	private static void layoutText(String text) {
		if (text != null) {
			pageChars = font.wrapText(text, width - 4 - 4);
			lineCount = pageChars[1].length;

			if (mode == 1) {
				int maxLines = height - 4;
				linesPerPage = Math.min(lineCount, maxLines / (font.getHeight() << 1));
				pageCount = lineCount - linesPerPage + 1;
				firstLine = 0;
				selectItem(selectedItem);
			} else if (mode == 28) {
				linesPerPage = lineCount;
				pageCount = lineCount;
				firstLine = 0;
			} else {
				int maxLines = height - 4;
				linesPerPage = Math.min(lineCount, maxLines / font.getHeight());
				pageCount = lineCount - linesPerPage + 1;
				firstLine = 0;
			}

			int maxWidth = 0;
			if ((flags & 0x40) != 0) {
				for (int i = 0; i < pageChars[3].length; i++) {
					maxWidth = Math.max(pageChars[3][i], maxWidth);
				}
			} else {
				maxWidth = width;
			}

			int totalHeight = linesPerPage * font.getHeight();

			setBounds(maxWidth + 4 + 4, totalHeight + 4);
			if (mode == 28) {
				height = totalHeight + 4;
			}
		}
	}

	public static void startScroll() {
		scrolling = true;
		scrollOffset = 0;
		scrollFinished = false;
		idleTicks = 0;
	}

	public static boolean isScrollDone() {
		return scrolling && scrollFinished;
	}

	public static void finishScroll() {
		scrollFinished = true;
		font = defaultFont;
	}

	private static void addScroll(int delta) {
		scrollOffset >>= 10;
		scrollOffset += delta;
		scrollOffset <<= 10;
	}

	public static void selectItem(int index) {
		if (mode == 1) {
			selectedItem = (index + items.length) % items.length;

			if (selectedItem < firstLine) {
				firstLine = selectedItem;
			} else if (selectedItem >= firstLine + linesPerPage) {
				firstLine = selectedItem - linesPerPage + 1;
			}
		}
	}

	public static void onTick(int deltaTime) {
		if (!ready) return;

		if (scrolling) {
			scrollOffset += scrollStep;
		}

		if (++idleTicks > 80) {
			idleTicks = 80;
		}

		boolean upHeld = SoftKeys.isHeld(0x100);
		boolean downHeld = SoftKeys.isHeld(0x80);
		boolean leftHeld = SoftKeys.isHeld(0x40);
		boolean rightHeld = SoftKeys.isHeld(0x20);
		boolean selectHeld = SoftKeys.isHeld(0x10);
		boolean softLeft = SoftKeys.isHeld(0x1000000);

		tick += deltaTime;

		if (chosen) {
			chosenEnd.advance(deltaTime);
			chosenMiddle.advance(deltaTime);
		}

		if (cursor != null) {
			cursor.advance(deltaTime);
		}

		switch (mode) {
		case 31:
			// Code not yet accepted: edit the digits
			if ((cheatCodeEntry && !World.hasCheatOption)
					|| (!cheatCodeEntry && !World.hasMore)) {

				if (leftHeld) {
					digitIndex--;
					if (digitIndex < 0) digitIndex = 0;
				} else if (rightHeld) {
					digitIndex++;
					if (digitIndex >= digits.length) digitIndex = digits.length - 1;
				} else if (upHeld) {
					digits[digitIndex]++;
					if (digits[digitIndex] > 9) digits[digitIndex] = 0;
				} else if (downHeld) {
					digits[digitIndex]--;
					if (digits[digitIndex] < 0) digits[digitIndex] = 9;
				} else if (selectHeld || softLeft) {
					if (cheatCodeEntry) {
						if (World.hasCheatOption = checkCode(digits, cheatCodeEntry)) {
							World.cheatOn = true;
							World.setCheat(true);
							items = new String[] { ArchiveLoader.getString(570360109) };
							setBounds(GameEngine.halfWidth, GameEngine.halfHeight, 0, GameEngine.halfHeight, 368);
							SoftKeys.setLabels(2);
							updateContent();
						}
					} else {
						if (World.hasMore = checkCode(digits, cheatCodeEntry)) {
							items = new String[] { ArchiveLoader.getString(570360091) };
							setBounds(GameEngine.halfWidth, GameEngine.halfHeight, 0, GameEngine.halfHeight, 368);
							SoftKeys.setLabels(2);
							updateContent();
						}
					}
				}
			} else {
				// Code already passed — allow scrolling
				if (upHeld) {
					firstLine = Math.max(0, firstLine - 1);
				} else if (downHeld) {
					firstLine = Math.min(firstLine + 1, pageCount - 1);
				}
			}
			return;

		case 1:
			if (!chosen) {
				if (upHeld) {
					selectItem(selectedItem - 1);
					return;
				}
				if (downHeld) {
					selectItem(selectedItem + 1);
					return;
				}
				if (selectHeld | softLeft) {
					if (!chosen) {
						chosen = true;
						chosenEnd.playSequence(6, false);
						chosenMiddle.playSequence(7, false);
					}
					return;
				}
			}
			break;
		case 2:
		case 5:
			if (upHeld) {
				firstLine = Math.max(0, firstLine - 1);
			} else if (downHeld) {
				firstLine = Math.min(firstLine + 1, pageCount - 1);
			}
			return;
		case 4:
			if (!Timer.isRunning()) {
				Timer.start(timeout);
			} else if (Timer.tick(0, deltaTime)) {
				mode = 29;
			}
			break;

		case 30:
			if (SoftKeys.isHeld(0x8000) || SoftKeys.isHeld(0x10)) {
				firstLine += linesPerPage;
				pageTurns++;
				int pages;
				if (lineCount % linesPerPage == 0) {
					pages = lineCount / linesPerPage;
				} else {
					pages = lineCount / linesPerPage + 1;
				}
				if (pageTurns > pages) {
					mode = 0;
					ready = false;
					pageTurns = 0;
				}
			}
			break;
		default:
			break;
		}
	}

	public static void render(Graphics g) {
		if (!ready) return;
		if (!visible) {
			MathUtil.sleep(85L);
			return;
		}

		int x = originX;
		int y = originY;
		int w = width;
		int h = height;
		int centerOffset = 0;
		int sideOffset = 0;

		if (mode != 1 && mode != 28 && mode != 5) {
			g.setClip(x, y, w, h);
		} else {
			g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
		}

		if (mode != 3) {
			ClipStack.fillScreen(g, 0);
		}

		sideOffset = titleY;
		centerOffset = 0;

		if (titleChars != null) {
			font.drawChars(g, titleChars, GameEngine.halfWidth, sideOffset, 17);
		}

		if (bodyChars != null) {
			font.drawChars(g, bodyChars, GameEngine.halfWidth, centerOffset, 17);
		}

		if (GameFlow.screenState == 4) {
			y -= items.length * font.getHeight() / 2;
		}

		switch (mode) {
		case 1:
			renderList(g, x, y, w, h);
			// fall through to text rendering
		case 2:
			drawText(g, x, y, w, h, false, false);
			if (GameFlow.screenState >= 100 && mode == 2 && Game2.hud != null
					&& Game2.hud.phase == 0 && Game2.hud.icon != null) {
				Game2.hud.icon.computeBounds();
				int spriteWidth = SpriteRenderer.bounds[4];
				int spriteHeight = SpriteRenderer.bounds[5];
				Game2.hud.icon.paintAt(g,
						GameEngine.screenWidth - spriteWidth / 2 - spriteWidth / 4,
						y + h - spriteHeight / 2);
				if (SoftKeys.isHeld(0x8000) || SoftKeys.isHeld(0x10)) {
					Timer.start(0);
				}
				return;
			}
			break;
		case 3:
			g.setColor(0);
			g.fillRect(x, y, w - 1, h - 1);
			g.setColor(0xFFD42A);
			g.drawRect(x, y, w - 1, h - 1);
			g.fillRect(x + 2, y + 2, 0, h - 4);
			visible = true;
			return;
		case 4:
		case 29:
			content.paint(g, x, y);
			return;
		case 5:
			drawText(g, x, y, w, h, false, false);
			if (selectedRow != -1 && GameFlow.animTicks % 10 < 5) {
				sideOffset = y + selectedRow * font.getHeight() + 2;
				g.setColor(0);
				g.fillRect(x, sideOffset, w, font.getHeight());
				return;
			}
			break;
		case 28: {
			drawText(g, x, y, w, h, false, true);
			int fadeHeight = GameEngine.screenHeight / 4;
			for (int j = 0; j < fadeHeight; j++) {
				Effects.fillRegion(g, 0, j, GameEngine.screenWidth, 1, World.fadeColor(0xFF000000, 0, j, fadeHeight));
				Effects.fillRegion(g, 0, GameEngine.screenHeight - j, GameEngine.screenWidth, 1, World.fadeColor(0xFF000000, 0, j, fadeHeight));
			}
			int bottomHeight = font.getHeight() * 3 / 2;
			ClipStack.resetClip(g);
			g.setColor(0);
			g.fillRect(0, GameEngine.screenHeight - bottomHeight, GameEngine.screenWidth, bottomHeight);
			if (GameFlow.endingLayer != null) {
				g.setColor(0);
				g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.halfHeight);
				fadeHeight = GameEngine.screenHeight / 4;
				for (int j = 0; j < fadeHeight; j++) {
					Effects.fillRegion(g, 0, j + GameEngine.halfHeight, GameEngine.screenWidth, 1, World.fadeColor(0xFF000000, 0, j, fadeHeight));
				}
				if (GameFlow.endingMode != 4) {
					int progress = (GameEngine.screenHeight - originY) * 1000 / bottomY;
					if (progress < 150) {
						GameFlow.endingY = (GameFlow.endingRestY - GameFlow.endingStartY) * progress / 150 + GameFlow.endingStartY;
					} else if (progress < 300) {
						GameFlow.endingY = 0;
					} else if (GameFlow.endingMilestone < 300 && progress >= 300) {
						GameFlow.endingMilestone = 300;
						if (GameFlow.endingMode == 1) {
							GameFlow.setEndingMode(2);
						}
					} else if (progress < 450) {
						GameFlow.endingY = (GameFlow.endingRestY - GameFlow.endingStartY) * (progress - 300) / 150 + GameFlow.endingStartY;
					} else if (progress < 600) {
						GameFlow.endingY = 0;
					} else if (GameFlow.endingMilestone < 600 && progress >= 600) {
						GameFlow.endingMilestone = 600;
						if (GameFlow.endingMode == 2) {
							GameFlow.setEndingMode(3);
						}
					} else if (progress < 750) {
						GameFlow.endingY = (GameFlow.endingRestY - GameFlow.endingStartY) * (progress - 600) / 150 + GameFlow.endingStartY;
					} else if (progress < 900) {
						GameFlow.endingY = 0;
					} else if (GameFlow.endingMilestone < 900 && progress >= 900) {
						GameFlow.endingMilestone = 900;
						GameFlow.setEndingMode(4);
					}
					GameFlow.endingLayer.paintAt(g, GameFlow.endingX, GameFlow.endingY);
					return;
				}
				GameFlow.endingLayer.paintAt(g, GameFlow.endingX, GameFlow.endingY);
				return;
			}
			break;
		}
		case 30:
			drawDialogBar(g, y, w, h, 0);
			return;
		case 31:
			renderDigitEntry(g, x, y, w, h);
			break;
		default:
			break;
		}
	}

	private static void renderList(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xFFD42A);
		if (pageCount <= 1) {
			x += 2;
		}

		rowSprite.setSequence(0);
		rowSprite.computeBounds();

		int tileWidth = SpriteRenderer.bounds[4] - 1;
		int tileHeight = SpriteRenderer.bounds[5];
		int visibleWidth = width - 4 - 4;
		int extraWidth = visibleWidth / tileWidth;
		int tileCount = extraWidth + (visibleWidth % tileWidth != 0 ? 1 : 0)
				+ 20 - 1;

		tileCount++;

		int offsetY = (h - ((font.getHeight() << 1) - 2) * linesPerPage) / 2;
		if (offsetY < 0) {
			offsetY = 0;
		}

		for (int row = 0; row < linesPerPage; row++) {
			int startX = x + 2 - tileWidth * 10;
			int centerY = y + offsetY + 2 + (row * font.getHeight() << 1)
					+ font.getHeight() / 2;

			if (pageCount != 1 && !chosen) {
				if (row == 0 && linesPerPage < lineCount) {
					drawUpArrow(g, x + w / 2, centerY - tileHeight / 2 - 2);
				}
				if (row == linesPerPage - 1 && linesPerPage < lineCount) {
					drawDownArrow(g, x + w / 2, centerY + tileHeight / 2 + 2);
				}
			}

			int sequenceId = 0;
			if (row != selectedItem - firstLine) {
				sequenceId = 0;
			} else if (chosen) {
				for (int col = 0; col < tileCount; col++) {
					if (col == 0) {
						chosenEnd.flags = 0;
						chosenEnd.paintAt(g, startX + col * tileWidth, centerY);
					} else if (col == tileCount - 1) {
						chosenEnd.flags = 2;
						chosenEnd.paintAt(g, startX + (col + 1) * tileWidth, centerY);
					} else {
						chosenMiddle.paintAt(g, startX + col * tileWidth, centerY);
					}
				}
				continue;
			} else {
				sequenceId = 4;
			}

			for (int col = 0; col < tileCount; col++) {
				if (col == 0) {
					rowSprite.startSequence(sequenceId, false, 0);
					rowSprite.paintAt(g, startX + col * tileWidth, centerY);
				} else if (col == tileCount - 1) {
					rowSprite.startSequence(sequenceId, false, 2);
					rowSprite.paintAt(g, startX + (col + 1) * tileWidth, centerY);
				} else {
					rowSprite.startSequence(sequenceId + 1, false, 0);
					rowSprite.paintAt(g, startX + col * tileWidth, centerY);
				}
			}
		}
	}

	private static void renderDigitEntry(Graphics g, int x, int y, int w, int h) {
		ClipStack.resetClip(g);
		g.setColor(0);
		g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
		drawText(g, x, y, w, h, false, false);
		if ((cheatCodeEntry && !World.hasCheatOption) || (!cheatCodeEntry && !World.hasMore)) {
			int digitHeight = GameFlow.secondaryFont.getHeight();
			int startX = (GameEngine.screenWidth >> 1) - 12 * (digits.length >> 1);
			int digitY = GameEngine.screenHeight >> 1;
			g.setColor(0xFFFFFF);
			int digitX = startX;
			for (int i = 0; i < digits.length; i++) {
				GameFlow.secondaryFont.drawString(g, String.valueOf(digits[i]), digitX, digitY);
				digitX += 12;
			}
			int markerX = startX + digitIndex * 12 + (cursorWidth - 6 >> 1);
			drawUpArrow(g, markerX, digitY - 6);
			drawDownArrow(g, markerX, digitY + digitHeight + 6);
			cursor.flags = 6;
			cursor.paintAt(g, startX - 6, digitY + (digitHeight >> 1) + 2);
			cursor.flags = 5;
			cursor.paintAt(g, digitX, digitY + (digitHeight >> 1));
		}
	}

	private static void drawText(Graphics g, int x, int y, int w, int h, boolean noClip, boolean allLines) {
		if (pageChars == null) return;

		x += 2;
		int startY = y + 2;
		int textY = startY;

		if (mode == 1) {
			int visibleLines = firstLine + linesPerPage - firstLine;
			int centerOffset = (h - ((font.getHeight() << 1) - 2) * visibleLines) / 2;
			if (centerOffset < 0) centerOffset = 0;
			textY += centerOffset;
		}

		int totalWidth = 0;
		int visibleWidth = 0;
		int scrolledLines = 0;

		int startLine, endLine;
		if (allLines) {
			startLine = 0;
			endLine = pageCount;
		} else {
			startLine = firstLine;
			endLine = firstLine + linesPerPage > lineCount ? lineCount : firstLine + linesPerPage;
		}

		loop:
		for (int i = startLine; i < endLine; i++) {
			boolean shown = true;
			int alignment = 20;
			int charStart = 0;
			int drawX = x + 2;

			char[] chars = pageChars[0];
			char[] lineStarts = pageChars[1];
			char[] lineLengths = pageChars[2];

			// Leading control characters: blink, center, right align
			while (true) {
				boolean endLoop = false;
				switch (chars[lineStarts[i] + charStart]) {
				case '\u0003':
					shown = (tick % 500 < 250);
					break;
				case '\u000b':
					alignment = 17;
					drawX = x + w / 2 - w % 2 * 2;
					break;
				case '\u000c':
					alignment = 24;
					drawX += width - 4 - 4;
					break;
				default:
					endLoop = true;
				}
				if (endLoop) break;
				charStart++;
			}

			if (!shown) {
				textY += font.getHeight() << 1;
				continue;
			}

			if (mode != 1) {
				int lineLen = lineLengths[i];
				totalWidth += lineLen;

				if (scrolling && !isScrollDone()) {
					if (visibleWidth + lineLen <= scrollOffset >> 10) {
						visibleWidth += lineLen;
						scrolledLines++;
					} else if (scrollOffset >> 10 > visibleWidth) {
						lineLen = (scrollOffset >> 10) - visibleWidth;
						visibleWidth += lineLen;
					} else {
						break loop;
					}
				}

				font.drawCharsClipped(g, chars, lineStarts[i] + charStart,
						lineLen - charStart, drawX, textY, x, y, w, h, alignment);

				textY += font.getHeight();

				// Advance a line once the whole page has been revealed
				if (scrollOffset >> 10 <= visibleWidth && pageCount > 1
						&& scrolledLines == endLine - startLine
						&& firstLine < pageCount - 1) {
					firstLine = Math.min(firstLine + 1, pageCount - 1);
					if (firstLine <= pageCount - 1) {
						if (lineLengths[startLine] == 0) {
							addScroll(-1);
						} else {
							addScroll(-lineLengths[startLine]);
						}
					}
				}
				continue;
			}

			font.drawCharsClipped(g, chars, lineStarts[i] + charStart,
					lineLengths[i] - charStart, drawX, textY, x, 0, w,
					0x140, alignment);

			textY += font.getHeight() << 1;
		}

		if (totalWidth <= scrollOffset >> 10) {
			finishScroll();
		}
	}

	public static void setBounds(int x, int y, int w, int h, int newFlags) {
		originX = x;
		originY = y;
		width = w;
		height = h;
		flags = newFlags;
		alignAxis(originX, width, GameEngine.screenWidth, (flags & 0x10) != 0, (flags & 2) != 0, (flags & 0x100) != 0, (flags & 0x40) != 0);
		originX = bounds[0];
		width = bounds[1];
		alignAxis(originY, height, GameEngine.screenHeight, (flags & 0x20) != 0, (flags & 8) != 0, (flags & 0x200) != 0, (flags & 0x80) != 0);
		originY = bounds[0];
		height = bounds[1];
		updateContent();
	}

	private static void setBounds(int contentWidth, int contentHeight) {
		fitAxis(originX, width, contentWidth, (flags & 0x10) != 0, (flags & 2) != 0, (flags & 0x40) != 0);
		originX = bounds[0];
		width = bounds[1];
		fitAxis(originY, height, contentHeight, (flags & 0x20) != 0, (flags & 8) != 0, (flags & 0x80) != 0);
		originY = bounds[0];
		height = bounds[1];
		flags = 0;
	}

	// Writes the aligned position and size of one axis into bounds
	private static void alignAxis(int pos, int size, int screenSize, boolean center, boolean end, boolean stretch, boolean fitContent) {
		if (stretch || fitContent) {
			if (center) {
				size = screenSize;
			} else if (end) {
				size = pos;
			} else {
				size = screenSize - pos;
			}
		}
		if (center) {
			pos -= size / 2;
		} else if (end) {
			pos -= size;
		}
		bounds[0] = pos;
		bounds[1] = size;
	}

	// Shrinks one axis to the content size and writes it into bounds
	private static void fitAxis(int pos, int size, int contentSize, boolean center, boolean end, boolean fitContent) {
		if (fitContent) {
			if (center) {
				pos += (size - contentSize) / 2;
			} else if (end) {
				pos = size - contentSize;
			}
			size = contentSize;
		}
		bounds[0] = pos;
		bounds[1] = size;
	}

	public static void show(int y, int width, int height) {
		setBounds(0, y, width, height, 5);
		drawDialogBar(null, y, width, height, boundsMode);
		pageTurns = 1;
	}

	private static void drawDialogBar(Graphics g, int y, int w, int h, int barMode) {
		int iconWidth = 0;
		String label = null;
		boolean hasIcon = false;

		switch (speaker) {
		case 0:
			label = ArchiveLoader.getString(570360179);
			Game2.hud.portrait.setAnimSet(0, 0);
			Game2.hud.portrait.setSequence(42);
			Game2.hud.portrait.computeBounds();
			iconWidth = SpriteRenderer.bounds[4];
			hasIcon = true;
			break;
		case 1:
			label = ArchiveLoader.getString(570360205);
			Game2.hud.portrait.setAnimSet(2, 0);
			Game2.hud.portrait.setSequence(52);
			Game2.hud.portrait.computeBounds();
			iconWidth = SpriteRenderer.bounds[4];
			hasIcon = true;
			break;
		case 2:
			label = ArchiveLoader.getString(570360212);
			Game2.hud.portrait.setAnimSet(15, 0);
			Game2.hud.portrait.setSequence(1);
			Game2.hud.portrait.computeBounds();
			iconWidth = SpriteRenderer.bounds[4];
			hasIcon = true;
			break;
		case 3:
			label = ArchiveLoader.getString(570360315);
			Game2.hud.portrait.setAnimSet(16, 0);
			Game2.hud.portrait.setSequence(1);
			Game2.hud.portrait.computeBounds();
			iconWidth = SpriteRenderer.bounds[4];
			hasIcon = true;
			break;
		case 4:
			label = ArchiveLoader.getString(570360268);
			Game2.hud.portrait.setAnimSet(18, 0);
			Game2.hud.portrait.setSequence(1);
			Game2.hud.portrait.computeBounds();
			iconWidth = SpriteRenderer.bounds[4];
			hasIcon = true;
			break;
		case 5:
			label = ArchiveLoader.getString(570360332);
			Game2.hud.portrait.setAnimSet(7, 0);
			Game2.hud.portrait.setSequence(19);
			Game2.hud.portrait.computeBounds();
			iconWidth = SpriteRenderer.bounds[4];
			hasIcon = true;
			break;
		case 6:
			label = ArchiveLoader.getString(570360466);
			Game2.hud.portrait.setAnimSet(5, 0);
			Game2.hud.portrait.setSequence(9);
			Game2.hud.portrait.computeBounds();
			iconWidth = SpriteRenderer.bounds[4];
			hasIcon = true;
			break;
		case 7:
			label = ArchiveLoader.getString(570360278);
			Game2.hud.portrait.setAnimSet(8, 0);
			Game2.hud.portrait.setSequence(21);
			Game2.hud.portrait.computeBounds();
			iconWidth = SpriteRenderer.bounds[4];
			hasIcon = true;
			break;
		case 8:
			label = ArchiveLoader.getString(570360179);
			Game2.hud.portrait.setAnimSet(9, 0);
			Game2.hud.portrait.setSequence(17);
			Game2.hud.portrait.computeBounds();
			iconWidth = SpriteRenderer.bounds[4];
			hasIcon = true;
			break;
		case 9:
			label = ArchiveLoader.getString(570360205);
			Game2.hud.portrait.setAnimSet(9, 0);
			Game2.hud.portrait.setSequence(16);
			Game2.hud.portrait.computeBounds();
			iconWidth = SpriteRenderer.bounds[4];
			hasIcon = true;
			break;
		case 10:
			label = ArchiveLoader.getString(570360212);
			Game2.hud.portrait.setAnimSet(9, 0);
			Game2.hud.portrait.setSequence(18);
			Game2.hud.portrait.computeBounds();
			iconWidth = SpriteRenderer.bounds[4];
			hasIcon = true;
			break;
		case 11:
			label = ArchiveLoader.getString(570360216);
			break;
		case 12:
			label = ArchiveLoader.getString(570360464);
			break;
		case 13:
			label = ArchiveLoader.getString(570360206);
			break;
		case 14:
			label = ArchiveLoader.getString(570360115);
			break;
		case 15:
			label = ArchiveLoader.getString(570360433);
			break;
		case 16:
			label = ArchiveLoader.getString(570360179);
			Game2.hud.portrait.setAnimSet(1, 0);
			Game2.hud.portrait.setSequence(2);
			Game2.hud.portrait.computeBounds();
			iconWidth = SpriteRenderer.bounds[4];
			hasIcon = true;
			break;
		case 17:
			label = ArchiveLoader.getString(570360205);
			Game2.hud.portrait.setAnimSet(3, 0);
			Game2.hud.portrait.setSequence(2);
			Game2.hud.portrait.computeBounds();
			iconWidth = SpriteRenderer.bounds[4];
			hasIcon = true;
			break;
		default:
			break;
		}

		if (barMode == 0) {
			// Full-width button bar
			if (label != null) {
				int labelWidth = font.getStringWidth(label) + 20;
				int labelHeight = font.getHeight() * 3 / 2;
				int bx = GameEngine.screenWidth - labelWidth;
				int by = y - labelHeight;

				// Draw label tab background
				g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
				g.setColor(0xFFF7E7);
				g.drawLine(bx, by, bx, by + labelHeight - 1);
				g.drawLine(bx, by, bx + labelWidth - 1, by);
				g.setColor(0x556171);
				g.drawLine(bx + 1, by + 1, bx + 1, by + labelHeight - 1);
				g.drawLine(bx + 1, by + 1, bx + labelWidth - 1, by + 1);
				g.setColor(0xAAAEB6);
				g.drawLine(bx + 2, by + 2, bx + 2, by + labelHeight - 1);
				g.drawLine(bx + 2, by + 2, bx + labelWidth - 1, by + 2);
				g.setColor(0);
				g.fillRect(bx + 3, by + 3, labelWidth - 3, labelHeight - 3);

				// Draw label text
				font.drawStringAligned(g, label,
						GameEngine.screenWidth - labelWidth + 10,
						y - labelHeight + font.getHeight() / 2,
						20);
			}

			// Draw button bar background
			g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
			g.setColor(0);
			g.fillRect(0, y, GameEngine.screenWidth, h);
			g.setColor(0xFFF7E7);
			g.drawLine(0, y, 0 + GameEngine.screenWidth - 1, y);
			g.setColor(0x556171);
			g.drawLine(0, y + 1, GameEngine.screenWidth, y + 1);
			g.setColor(0xAAAEB6);
			g.drawLine(0, y + 2, GameEngine.screenWidth, y + 2);

			if (label != null && hasIcon) {
				// Draw icon - shifted left by label width
				int pos = 0;
				if (label != null) {
					int lblWidth = font.getStringWidth(label) + 20;
					pos = -lblWidth;
				}
				Game2.hud.portrait.paintAt(g, 0, y + h);
				Game2.hud.icon.computeBounds();
				int spriteWidth = SpriteRenderer.bounds[4];
				int spriteHeight = SpriteRenderer.bounds[5];
				Game2.hud.icon.paintAt(g,
						0 + GameEngine.screenWidth - spriteWidth / 2 - spriteWidth / 4 + pos,
						y - 2 - spriteHeight / 2);

				// Draw text area to the right of icon
				drawText(g, iconWidth, y + 3, GameEngine.screenWidth - iconWidth - (spriteWidth - spriteWidth / 4),
						h - 3, false, false);
				return;
			}
			if (Game2.hud.icon != null) {
				int pos = 0;
				if (label != null) {
					pos = -(font.getStringWidth(label) + 20);
				}
				Game2.hud.icon.computeBounds();
				int spriteWidth = SpriteRenderer.bounds[4];
				int spriteHeight = SpriteRenderer.bounds[5];
				Game2.hud.icon.paintAt(g,
						0 + GameEngine.screenWidth - spriteWidth / 2 - spriteWidth / 4 + pos,
						y - 2 - spriteHeight / 2);
			}
			drawText(g, 0, y + 3, GameEngine.screenWidth, h - 3, false, false);
			return;
		}

		if (barMode == boundsMode && label != null) {
			// Lay out the text area beside the icon
			Game2.hud.icon.computeBounds();
			int pos = 0;
			if (hasIcon) {
				pos = SpriteRenderer.bounds[4];
			}
			setBounds(iconWidth, y + 3, w - iconWidth - (pos + pos), h - 3, 5);
		}
	}

	public static void initWidgets() {
		SpriteBank.buildLayer(26, 0);
		rowSprite = new SpriteRenderer();
		rowSprite.setAnimSet(26, 0);
		cursor = new SpriteRenderer();
		cursor.setAnimSet(26, 0);
		cursor.playSequence(8, true);
		cursor.computeBounds();
		cursorWidth = SpriteRenderer.bounds[4];
		chosenEnd = new SpriteRenderer();
		chosenEnd.setAnimSet(26, 0);
		chosenMiddle = new SpriteRenderer();
		chosenMiddle.setAnimSet(26, 0);
	}

	public static boolean isAnimationDone() {
		return chosen && chosenEnd.isFinished();
	}

	public static void updateBottom() {
		bottomY = GameEngine.screenHeight / 2 + height;
	}

	public static void resetView() {
		scrolling = false;
		scrollFinished = true;
		pageTurns = 0;
		speaker = 0;
	}

	private static boolean checkCode(int[] inputDigits, boolean secondary) {
		int value = 0;
		for (int i = 0; i < inputDigits.length; i++) {
			value += inputDigits[i] * IntMath.power(10, inputDigits.length - i - 1);
		}
		if (GameEngine.configLoaded) {
			if (secondary) {
				return 272243 == value;
			}
			return 7263737 == value;
		}
		return false;
	}

	public static boolean hasNextPage() {
		return firstLine + 1 <= pageCount - 1;
	}

	public static boolean hasPrevPage() {
		return firstLine - 1 >= 0;
	}

	public static void saveState() {
		savedMode = mode;
		savedSubMode = speaker;
		savedPageChars = pageChars;
		savedFirstLine = firstLine;
		savedLinesPerPage = linesPerPage;
		savedPageCount = pageCount;
		savedLineCount = lineCount;
		savedOriginX = originX;
		savedOriginY = originY;
		savedWidth = width;
		savedHeight = height;
		savedFlags = flags;
		savedScrolling = scrolling;
		savedScrollOffset = scrollOffset;
		savedIdleTicks = idleTicks;
		savedScrollFinished = scrollFinished;
	}

	public static void restoreState() {
		mode = savedMode;
		speaker = savedSubMode;
		pageChars = savedPageChars;
		savedPageChars = null;
		firstLine = savedFirstLine;
		linesPerPage = savedLinesPerPage;
		pageCount = savedPageCount;
		lineCount = savedLineCount;
		originX = savedOriginX;
		originY = savedOriginY;
		width = savedWidth;
		height = savedHeight;
		flags = savedFlags;
		scrolling = savedScrolling;
		scrollOffset = savedScrollOffset;
		idleTicks = savedIdleTicks;
		scrollFinished = savedScrollFinished;
	}

	public static void drawUpArrow(Graphics g, int x, int y) {
		cursor.flags = 0;
		cursor.paintAt(g, x, y);
	}

	public static void drawDownArrow(Graphics g, int x, int y) {
		cursor.flags = 1;
		cursor.paintAt(g, x, y);
	}
}
