import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	public int frameCount, entryCount;
	public byte[] originX, originY;
	public byte[] frameWidth, frameHeight;
	public byte[] animData, subFrameCounts, auxData, glyphData, animLengths;
	public short[] animStart, charToGlyph;
	public int slotCount = 1, currentSlot;

	// ---- Static lookup tables ----
	private static final byte[] extraCharIndex = {
			70, 48, 49, 0, 50, 51, 0, 0, 52, 53, 54, 55, 0, 57, 56, 58,
			0, 0, 59, 60, 61, 62, 63, 64, 0, 0, 65, 66, 67, 68, 0, 0,
			69, 99, 100, 0, 101, 102, 0, 0, 103, 104, 105, 106, 0, 108, 107, 109,
			0, 0, 110, 111, 112, 113, 114, 115, 0, 0, 116, 117, 118, 119
	};

	public static final int[] colorTable = {
			-967309282, 1669633210, -399626584, -1243765716,
			-1471935269, -1256314934, 498368006, -2074666385,
			922575535, 1802629404, 1628964545, 59987515,
			-1524585652, -1487438821, -1089295809, 1721648320,
			1213960696, 281726571, -1842126117, 1060415150,
			516497392, -950011454, -1045295167, 1544782380
	};

	public Image[] images;
	public int[] slotIds;
	public String resourcePath;
	public int[] resourceOffsets;
	public static int maxLineWidth, totalHeight, rangeStart = -1, rangeEnd = -1;
	public int lineSpacing;
	public int wideCharWidth;
	public static Font charFont = Font.getFont(0, 0, 8);

	// ---- Constructor ----
	public BitmapFont() {
		lineSpacing = -2;
		wideCharWidth = 12;
		slotIds = new int[]{0};
	}

	// ---- Init / load binary font data ----
	private void parseData(byte[] data, int pos, int imageCount) {
		try {
			System.gc();
			// Skip the header bytes
			pos += 2;
			int header = 0;
			pos += 4;

			int i1;
			int subRecCount;
			int j;
			int kk;
			int n3;
			int animEntryCount;

			// Glyph frame data
			frameCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
			if (frameCount > 0) {
				originX = new byte[frameCount];
				originY = new byte[frameCount];
				frameWidth = new byte[frameCount];
				frameHeight = new byte[frameCount];
				for (i1 = 0; i1 < frameCount; i1++) {
					originX[i1] = data[pos++];
					originY[i1] = data[pos++];
					frameWidth[i1] = data[pos++];
					frameHeight[i1] = data[pos++];
				}
			}

			// glyphData (4 bytes per entry)
			subRecCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
			if (subRecCount > 0) {
				glyphData = new byte[subRecCount << 2];
				System.arraycopy(data, pos, glyphData, 0, glyphData.length);
				pos += glyphData.length;
			}

			// Sub-glyph records (4 bytes each) + auxData
			j = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
			if (j > 0) {
				subFrameCounts = new byte[j];
				charToGlyph = new short[j];
				for (kk = 0; kk < j; kk++) {
					subFrameCounts[kk] = data[pos++];
					pos++; // skip byte
					charToGlyph[kk] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
				}
				n3 = j << 2;
				auxData = new byte[n3];
				for (kk = 0; kk < n3; kk++) {
					auxData[kk] = data[pos++];
				}
			}

			// Animation pattern data (5 bytes per entry)
			animEntryCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
			if (animEntryCount > 0) {
				animData = new byte[animEntryCount * 5];
				System.arraycopy(data, pos, animData, 0, animData.length);
				pos += animData.length;
			}

			// Animation index table
			int animCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
			if (animCount > 0) {
				animLengths = new byte[animCount];
				animStart = new short[animCount];
				for (i1 = 0; i1 < animCount; i1++) {
					animLengths[i1] = data[pos++];
					pos++; // skip byte
					animStart[i1] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
				}
			}

			if (frameCount <= 0) {
				System.gc();
				return;
			}

			images = new Image[imageCount];
			for (i1 = 0; i1 < imageCount; i1++) {
				images[i1] = null;
			}

			System.gc();
		} catch (Exception ex) {
			return;
		}
	}

	public final void load(String path) {
		loadResource(path, true);
		System.gc();
	}

	public final void loadResource(String name, boolean withImage) {
		try {
			// Strip numeric suffix _NN from font names
			if (name.equals("/font_01_01") || name.equals("/font_01_02") ||
				name.equals("/font_01_03") || name.equals("/font_01_04") ||
				name.equals("/font_01_05") || name.equals("/font_01_06")) {
				name = name.substring(0, name.length() - 3);
			}

			resourcePath = new StringBuffer().append(name).append(".dat").toString();
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(resourcePath));

			// Read 2-byte entry count
			byte[] hdr = new byte[2];
			stream.readFully(hdr);
			entryCount = (hdr[0] & 0xFF) | ((hdr[1] & 0xFF) << 8);

			// Read entry offset table
			resourceOffsets = new int[entryCount];
			byte[] offBuf = new byte[4];
			int oi = 0;
			while (oi < entryCount) {
				stream.readFully(offBuf);
				resourceOffsets[oi] = (offBuf[0] & 0xFF)
					| ((offBuf[1] & 0xFF) << 8)
					| ((offBuf[2] & 0xFF) << 16)
					| ((offBuf[3] & 0xFF) << 24);
				oi++;
			}

			// Read entry data
			byte[] entryData = new byte[resourceOffsets[1] - resourceOffsets[0]];
			stream.readFully(entryData);
			parseData(entryData, 0, 1);

			// Optionally load the image stored after the data entry
			if (withImage) {
				images = new Image[1];
				byte[] imgData = new byte[resourceOffsets[2] - resourceOffsets[1]];
				stream.readFully(imgData);
				images[0] = Image.createImage(imgData, 0, resourceOffsets[2] - resourceOffsets[1]);
			}

			stream.close();
		} catch (Exception ex) {
		}
	}

	public final void drawAnimFrame(Graphics g, int animId, int animFrame, int drawX, int drawY) {
		int patternIdx = (animStart[animId] + animFrame) * 5;
		int glyphId = animData[patternIdx] & 0xFF;
		drawGlyph(g, glyphId, drawX, drawY);
	}

	public final void drawGlyph(Graphics g, int glyphId, int x, int y) {
		int n = subFrameCounts[glyphId] & 0xFF;
		for (int i = 0; i < n; i++) {
			drawSubGlyph(g, glyphId, i, x, y);
		}
	}

	private void drawSubGlyph(Graphics g, int glyphId, int subIdx, int x, int y) {
		int recIdx = (charToGlyph[glyphId] + subIdx) << 2;
		int frameIdx = glyphData[recIdx] & 0xFF;
		int dx = x + glyphData[recIdx + 1];
		int dy = y + glyphData[recIdx + 2];
		drawSprite(g, frameIdx, dx, dy);
	}

	private void drawSprite(Graphics g, int frameIdx, int x, int y) {
		int w = frameWidth[frameIdx] & 0xFF;
		int h = frameHeight[frameIdx] & 0xFF;
		if (w <= 0 || h <= 0) {
			return;
		}

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		int rx = x, ry = y, ax = x + w, ay = y + h;
		if (x + w < clipX || y + h < clipY) {
			return;
		}
		if (x >= clipX + clipW || y >= clipY + clipH) {
			return;
		}

		if (x < clipX) rx = clipX;
		if (y < clipY) ry = clipY;
		if (ax > clipX + clipW) ax = clipX + clipW;
		if (ay > clipY + clipH) ay = clipY + clipH;

		g.setClip(rx, ry, ax - rx, ay - ry);
		if (images[currentSlot] == null) {
			loadImage(currentSlot);
		}
		g.drawImage(images[currentSlot],
				x - (originX[frameIdx] & 0xFF),
				y - (originY[frameIdx] & 0xFF),
				20);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	// ---- Text measurement ----
	private int measureText(String s) {
		maxLineWidth = 0;
		totalHeight = frameHeight[0] & 0xFF;
		int lineW = 0;
		int start = (rangeStart >= 0) ? rangeStart : 0;
		int end = (rangeEnd >= 0) ? rangeEnd : s.length();

		for (int i = start; i < end; i++) {
			char ch = s.charAt(i);
			if (ch == '^') {
				if (lineW > maxLineWidth) {
					maxLineWidth = lineW;
				}
				lineW = 0;
				totalHeight += lineSpacing + (frameHeight[0] & 0xFF);
			} else if (ch > ' ') {
				if (ch > 127) {
					// wide character
					lineW += wideCharWidth + 1;
				} else {
					if ((ch == ':' || (ch >= 'a' && ch <= 'z') || ch == '-' ||
						ch == '.' || ch == '%' || ch == 'x' || (ch >= '0' && ch <= '9')) &&
						SudokuCanvas.screenState != 16 && SudokuCanvas.menuId != 61) {
						lineW += 7;
					} else {
						int glyphIdx = (frameCount > 15) ? charToIndex(ch) : mapDigitIndex(ch);
						int fi = glyphData[charToGlyph[glyphIdx] << 2] & 0xFF;
						lineW += (frameWidth[fi] & 0xFF)
								- glyphData[(charToGlyph[glyphIdx] << 2) + 1]
								+ glyphData[1] + 1;
					}
				}
			} else if (ch == ' ') {
				int fi = glyphData[charToGlyph[charToIndex(ch)] << 2] & 0xFF;
				lineW += frameWidth[fi] + glyphData[1];
			} else if (ch == '\u0001') {
				i++; // skip next char
			} else if (ch == '\u0002') {
				// the next char is used directly as the glyph index
				i++;
				char nextCh = s.charAt(i);
				int fi = glyphData[charToGlyph[nextCh] << 2] & 0xFF;
				lineW += (frameWidth[fi] & 0xFF) - glyphData[(charToGlyph[nextCh] << 2) + 1] + glyphData[1] + 1;
			}
		}

		if (lineW > maxLineWidth) {
			maxLineWidth = lineW;
		}
		if (maxLineWidth > 0) {
			// Remove the spacing after the last character
			maxLineWidth -= glyphData[1];
		}
		return maxLineWidth;
	}

	// ---- Draw text string with alignment ----
	public final void drawText(Graphics g, String s, int drawX, int drawY, int align) {
		int x = drawX;
		int y = drawY - glyphData[2];
		if ((align & 43) != 0) {
			measureText(s);
			if ((align & 8) != 0) {
				x -= maxLineWidth;
			} else if ((align & 1) != 0) {
				x -= maxLineWidth >> 1;
			}
			if ((align & 32) != 0) {
				y -= totalHeight;
			} else if ((align & 2) != 0) {
				y -= totalHeight >> 1;
			}
		}

		int currentX = x;
		int currentY = y;
		int slot = currentSlot;
		int start = (rangeStart >= 0) ? rangeStart : 0;
		int end = (rangeEnd >= 0) ? rangeEnd : s.length();

		for (int i = start; i < end; i++) {
			char ch = s.charAt(i);
			int glyphIdx;
			if (frameCount > 15) {
				if (ch == '^') {
					currentX = x;
					currentY += lineSpacing + (frameHeight[0] & 0xFF);
					continue;
				}
				if (ch > ' ') {
					glyphIdx = charToIndex(ch);
				} else if (ch == ' ') {
					int fi = glyphData[charToGlyph[charToIndex(ch)] << 2] & 0xFF;
					currentX += frameWidth[fi] + glyphData[1];
					continue;
				} else if (ch == '\u0001') {
					// switch the image slot until the end of this call
					i++;
					currentSlot = s.charAt(i);
					continue;
				} else if (ch != '\u0002') {
					continue;
				} else {
					// the next char is used directly as the glyph index
					i++;
					glyphIdx = s.charAt(i);
				}
			} else {
				glyphIdx = mapDigitIndex(ch);
			}
			// Draw
			int fi = glyphData[charToGlyph[glyphIdx] << 2] & 0xFF;
			drawGlyph(g, glyphIdx, currentX, currentY);
			currentX += (frameWidth[fi] & 0xFF)
				- glyphData[(charToGlyph[glyphIdx] << 2) + 1]
				+ glyphData[1] + 1;
		}
		currentSlot = slot;
	}

	// ---- Draw text with styled chars (color variants) ----
	public final void drawTextEffects(Graphics g, String s, int drawX, int drawY, int align, int mode) {
		int x = drawX;
		int y = drawY - glyphData[2];
		if ((align & 43) != 0) {
			measureText(s);
			if ((align & 8) != 0) {
				x -= maxLineWidth;
			} else if ((align & 1) != 0) {
				x -= maxLineWidth >> 1;
			}
			if ((align & 32) != 0) {
				y -= totalHeight;
			} else if ((align & 2) != 0) {
				y -= totalHeight >> 1;
			}
		}

		int currentX = x;
		int currentY = y;
		int slot = currentSlot;
		int start = (rangeStart >= 0) ? rangeStart : 0;
		int end = (rangeEnd >= 0) ? rangeEnd : s.length();

		for (int i = start; i < end; i++) {
			char ch = s.charAt(i);
			int glyphIdx;
			if (frameCount > 15) {
				if (ch == '^') {
					currentX = x;
					currentY += lineSpacing + (frameHeight[0] & 0xFF);
					continue;
				}
				if (ch > ' ') {
					if (ch > 127) {
						drawCharStyled(g, ch, currentX, currentY, mode);
						currentX += wideCharWidth + 1;
						continue;
					}
					if ((ch == ':' || (ch >= 'a' && ch <= 'z') || ch == '-' || ch == '.' ||
						ch == '%' || ch == 'x' || (ch >= '0' && ch <= '9')) &&
						SudokuCanvas.screenState != 16 && SudokuCanvas.menuId != 61) {
						drawCharStyled(g, ch, currentX, currentY, mode);
						currentX += 7;
						continue;
					}
					glyphIdx = charToIndex(ch);
				} else if (ch == ' ') {
					int fi = glyphData[charToGlyph[charToIndex(ch)] << 2] & 0xFF;
					currentX += frameWidth[fi] + glyphData[1];
					continue;
				} else if (ch == '\u0001') {
					// switch the image slot until the end of this call
					i++;
					currentSlot = s.charAt(i);
					continue;
				} else if (ch != '\u0002') {
					continue;
				} else {
					// the next char is used directly as the glyph index
					i++;
					glyphIdx = s.charAt(i);
				}
			} else {
				glyphIdx = mapDigitIndex(ch);
			}

			int fi = glyphData[charToGlyph[glyphIdx] << 2] & 0xFF;
			int dy = currentY;
			if (SudokuCanvas.screenState == 16 || SudokuCanvas.menuId == 61 || SudokuCanvas.menuId == 32) {
				dy = currentY + 5;
			}
			drawGlyph(g, glyphIdx, currentX, dy);
			currentX += (frameWidth[fi] & 0xFF)
				- glyphData[(charToGlyph[glyphIdx] << 2) + 1]
				+ glyphData[1] + 1;
		}
		currentSlot = slot;
	}

	private static void drawCharStyled(Graphics g, char ch, int x, int y, int mode) {
		g.setFont(charFont);
		if (mode == 0) {
			g.setColor(0xFFFFFF);
		} else if (mode == 1) {
			g.setColor(0x000000);
		} else if (mode == 2) {
			g.setColor(0x808080);
		} else if (mode == 3) {
			g.setColor(0x000000);
			g.drawChar(ch, x + 1, y, 0);
			g.drawChar(ch, x - 1, y, 0);
			g.drawChar(ch, x, y + 1, 0);
			g.drawChar(ch, x, y - 1, 0);
			g.setColor(0x0FFFFF);
		}
		g.drawChar(ch, x, y, 0);
	}

	// ---- Draw text split by '^' line separators ----
	public final void drawTextLines(Graphics g, String s, int drawX, int drawY, int align) {
		int lineCount = 0;
		int len = s.length();
		int[] breaks = new int[100];
		for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);
			if (ch == '^') {
				breaks[lineCount++] = i;
			}
		}
		breaks[lineCount++] = len;
		int lineH = lineSpacing + (frameHeight[0] & 0xFF);
		int y = drawY;
		if ((align & 32) != 0) {
			y -= lineH * (lineCount - 1);
		} else if ((align & 2) != 0) {
			y -= lineH * (lineCount - 1) >> 1;
		}

		for (int i = 0; i < lineCount; i++) {
			rangeStart = (i > 0) ? breaks[i - 1] + 1 : 0;
			rangeEnd = breaks[i];
			drawTextEffects(g, s, drawX, y + i * lineH, align, 0);
		}
		rangeStart = -1;
		rangeEnd = -1;
	}

	// ---- Character to frame index mapping ----
	private static int charToIndex(int ch) {
		if (ch >= '0' && ch <= '9') {
			return ch - 22;
		}
		if (ch >= 'a' && ch <= 'z') {
			return ch - 22;
		}
		if (ch >= 'A' && ch <= 'Z') {
			return ch - 65;
		}
		if (ch >= 191) {
			return extraCharIndex[ch - 191] + 2;
		}
		switch (ch) {
			case '!': return 36;
			case '?': return 37;
			case ':': return 38;
			case '-': return 39;
			case '+': return 40;
			case '*': return 41;
			case '.': return 42;
			default:
				switch (ch) {
					case ' ': return 43;
					case '#': return 44;
					case ',': return 45;
					case '\'': return 46;
					case '%': return 47;
					case '/': return 48;
					case '"': return 49;
					case '@': return 75;
					case '$': return 76;
					case '\u00a1': return 73;
					case '\u00b0':
					case '\u00ba': return 74;
					default: return 37;
				}
		}
	}

	private static int mapDigitIndex(int ch) {
		if (ch == ':') {
			return 10;
		}
		return ch - 49;
	}

	// ---- Image loading with palette-swapped recolor ----
	public final void loadImage(int slot) {
		if (slot >= slotCount) {
			return;
		}
		int j = 0;
		if (slot >= 0) {
			if (images[slot] != null) {
				return;
			}
		} else {
			// find first empty slot
			for (j = 0; j < slotCount && images[j] != null; j++) {
				if (j == slotCount - 1) {
					return;
				}
			}
		}
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(resourcePath));
			int idx;
			if (SudokuCanvas.altDigitImage) {
				int altIdx = (SudokuCanvas.fontIndex + 1) % 2 + 1;
				stream.skip(2 + entryCount * 4 + resourceOffsets[altIdx]);
				idx = altIdx + 1;
			} else {
				stream.skip(2 + entryCount * 4 + resourceOffsets[1]);
				idx = 2;
			}
			byte[] imgData = new byte[resourceOffsets[idx] - resourceOffsets[idx - 1]];
			stream.readFully(imgData);
			int imgLen = imgData.length;

			// Recolor the given slot
			if (slot >= 0) {
				int palIdx = SudokuCanvas.palette[slotIds[slot]];
				int colIdx = colorTable[slotIds[slot]];
				imgData[41] = (byte) ((palIdx & 0xFF0000) >> 16);
				imgData[42] = (byte) ((palIdx & 65280) >> 8);
				imgData[43] = (byte) (palIdx & 255);
				imgData[47] = (byte) ((colIdx & 4278190080L) >> 24);
				imgData[48] = (byte) ((colIdx & 16711680) >> 16);
				imgData[49] = (byte) ((colIdx & 65280) >> 8);
				imgData[50] = (byte) (colIdx & 255);
				images[slot] = Image.createImage(imgData, 0, imgLen);
			} else {
				// Recolor every slot from the first empty one on
				for (; j < slotCount; j++) {
					int palIdx = SudokuCanvas.palette[slotIds[j]];
					int colIdx = colorTable[slotIds[j]];
					imgData[41] = (byte) ((palIdx & 0xFF0000) >> 16);
					imgData[42] = (byte) ((palIdx & 65280) >> 8);
					imgData[43] = (byte) (palIdx & 255);
					imgData[47] = (byte) ((colIdx & 4278190080L) >> 24);
					imgData[48] = (byte) ((colIdx & 16711680) >> 16);
					imgData[49] = (byte) ((colIdx & 65280) >> 8);
					imgData[50] = (byte) (colIdx & 255);
					images[j] = Image.createImage(imgData, 0, imgLen);
				}
			}

			stream.close();
		} catch (Exception ex) {
		}
	}

	// ---- Font slot management ----
	public final void setSlotCount(int count) {
		if (null != images) {
			if (slotCount > 0) {
				for (int i = 0; i < slotCount; i++) {
					images[i] = null;
				}
			}
			images = null;
		}
		System.gc();
		Thread.yield();
		slotCount = count;
		images = new Image[slotCount];
		slotIds = new int[slotCount];
	}

	public final void unloadImage(int slot) {
		if (images[slot] != null) {
			images[slot] = null;
			System.gc();
		}
	}

	public final void setSlotId(int slot, int id) {
		if (id != slotIds[slot]) {
			if (images[slot] != null) {
				unloadImage(slot);
			}
		}
		slotIds[slot] = id;
	}

	public final void findSlot(int targetId) {
		for (int i = 0; i < slotCount; i++) {
			if (slotIds[i] == targetId) {
				currentSlot = i;
				return;
			}
		}
	}
}
