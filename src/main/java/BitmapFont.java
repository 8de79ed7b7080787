import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

    private Font    font;
    private int     color;
    private int     paddingTop;
    private boolean shadow;
    private int     height;
    private int     baseline;
    private int     spacing;

    private Sprite  glyphImage;
    private int[]   glyphChars;
    private int[]   glyphIndex;
    private short[] glyphOffsetX;
    private short[] glyphOffsetY;
    private byte[]  glyphWidth;
    private byte[]  glyphHeight;
    private byte[]  glyphBearingX;
    private byte[]  glyphBearingY;
    private byte[]  glyphAdvance;
    private byte[]  extraAdvance;
    private byte[]  extraWidth;
    private int     glyphCount;

    // Accented letters as lower/upper case pairs; the array is built once and not kept.
    static {
        ("\u010d\u010c" + "\u017e\u017d" + "\u016f\u016e" + "\u0159\u0158"
                + "\u00e9\u00c9" + "\u00e0\u00c0" + "\u00f3\u00d3" + "\u00e7\u00c7" + "\u00e3\u00c3" + "\u00e1\u00c1"
                + "\u00fa\u00da" + "\u00ed\u00cd" + "\u00f1\u00d1" + "\u00e2\u00c2" + "\u00ea\u00ca" + "\u00ee\u00ce"
                + "\u00f4\u00d4" + "\u00fb\u00db" + "\u00f6\u00d6" + "\u00e8\u00c8" + "\u00f2\u00d2" + "\u00fc\u00dc"
                + "\u00e4\u00c4" + "\u00f5\u00d5" + "\u00f9\u00d9" + "\u00ec\u00cc").toCharArray();
    }

    public BitmapFont(long id) {
        // High word -1 means a system font described by the low bits, otherwise an image and data resource.
        int imageId = (int) (id >>> 32);
        if (imageId == -1) {
            int face = (int) (id & 0x60L);
            int style = (int) (id & 0x7L);
            int size = (int) (id & 0x18L);
            this.font = Font.getFont(face, style, size);
            this.color = (int) ((id & 0xffffff0000L) >> 16);
            int pad = (int) ((id & 0xf000L) >> 12);
            int extra = (int) ((id & 0xf00L) >> 8);
            this.shadow = (id & 0x80L) != 0L;

            this.paddingTop = pad;
            this.height = this.font.getHeight() + extra + pad;
            this.baseline = this.font.getBaselinePosition() + pad;
            this.font.charWidth('W');
        } else {
            loadFont(imageId, (int) id);
        }
    }

    private void loadFont(int imageId, int dataId) {
        try {
            glyphImage = new Sprite(ArchiveLoader.loadBytes(imageId));
            DataInputStream in = new DataInputStream(ArchiveLoader.openStream(dataId));
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            baseline = in.readUnsignedByte();
            height = in.readUnsignedByte();
            spacing = in.readByte();
            in.readByte();

            int bitmapCount = in.readUnsignedShort();
            int accentCount = in.readUnsignedShort();
            glyphCount = bitmapCount + accentCount;

            glyphChars = new int[glyphCount];
            glyphIndex = new int[glyphCount];
            glyphOffsetX = new short[bitmapCount];
            glyphOffsetY = new short[bitmapCount];
            glyphWidth = new byte[bitmapCount];
            glyphHeight = new byte[bitmapCount];
            glyphBearingX = new byte[bitmapCount];
            glyphBearingY = new byte[bitmapCount];
            glyphAdvance = new byte[bitmapCount];
            extraAdvance = new byte[accentCount];
            extraWidth = new byte[accentCount];

            char[] regularChars = in.readUTF().toCharArray();
            for (int i = 0; i < bitmapCount; i++) {
                glyphOffsetX[i] = in.readShort();
                glyphOffsetY[i] = in.readShort();
                glyphWidth[i] = in.readByte();
                glyphHeight[i] = in.readByte();
                glyphBearingX[i] = in.readByte();
                glyphBearingY[i] = in.readByte();
                glyphAdvance[i] = in.readByte();
                in.readByte();
            }

            char[] accentChars = in.readUTF().toCharArray();
            for (int i = 0; i < accentCount; i++) {
                extraAdvance[i] = in.readByte();
                extraWidth[i] = in.readByte();
            }
            in.close();

            // Merge both sorted character lists; positive index = bitmap glyph, negative = width-only glyph.
            int r = 0;
            int a = 0;
            for (int i = 0; i < glyphCount; i++) {
                if (a != accentCount && (r >= bitmapCount || regularChars[r] >= accentChars[a])) {
                    glyphIndex[i] = -a - 1;
                    glyphChars[i] = accentChars[a];
                    a++;
                } else {
                    glyphIndex[i] = r + 1;
                    glyphChars[i] = regularChars[r];
                    r++;
                }
            }
        } catch (Exception e) {
        }
    }

    private int findGlyph(char ch) {
        int i = MathUtil.binarySearch(glyphChars, ch, -1, glyphCount - 1);
        if (i >= 0) return glyphIndex[i];
        return 0;
    }

    public final int getHeight() {
        return height;
    }

    public final int getStringWidth(String s) {
        int len = s.length();
        if (font != null) return font.substringWidth(s, 0, len);
        int w = 0;
        if (s != null) for (int i = 0; i < len; i++)
            w += getCharWidth(s.charAt(i));
        return w;
    }

    public final int getCharWidth(char ch) {
        if (font != null) return font.charWidth(ch);
        if (ch == '\u0001') return 0;
        if (ch == '\u0002') return 1;
        int w = 0;
        int idx = findGlyph(ch);
        if (idx > 0) w = glyphAdvance[idx - 1] + spacing;
        else if (idx < 0) w = extraWidth[-1 - idx];
        return w;
    }

    private int measureChars(char[] arr, int off, int len) {
        int w = 0;
        for (int i = off; i < off + len; i++)
            w += getCharWidth(arr[i]);
        return w;
    }

    public final void drawString(Graphics g, String s, int x, int y) {
        char[] arr = s.toCharArray();
        drawCharsClipped(g, arr, 0, s.length(), x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 20);
    }

    public final void drawStringAligned(Graphics g, String s, int x, int y, int align) {
        char[] arr = s.toCharArray();
        drawCharsClipped(g, arr, 0, s.length(), x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), align);
    }

    public final void drawChars(Graphics g, char[] arr, int x, int y, int align) {
        drawCharsClipped(g, arr, 0, arr.length, x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), align);
    }

    public final void drawCharsClipped(Graphics g, char[] arr, int off, int len, int x, int y, int clipX, int clipY,
            int clipW, int clipH, int align) {
        ClipStack.pushClip(g);
        try {
            y += paddingTop;
            if (font != null) {
                int sw = measureChars(arr, off, len);
                if ((align & 1) > 0) x -= sw >> 1;
                else if ((align & 8) > 0) x -= sw;
                if ((align & 32) > 0) y -= height;
                if ((align & 64) > 0) y -= baseline;
                else if ((align & 2) > 0) y -= height >> 1;

                g.setFont(font);
                if (shadow) {
                    int oldColor = g.getColor();
                    g.setColor(0);
                    g.drawChars(arr, off, len, x + 1, y + 1, 20);
                    g.setColor(oldColor);
                }
                if (color != 0xfffffe) {
                    g.setColor(color);
                }
                g.drawChars(arr, off, len, x, y, 20);
            } else {
                int sw = measureChars(arr, off, len);
                if ((align & 1) != 0) x -= sw >> 1;
                else if ((align & 8) != 0) x -= sw;
                if ((align & 32) != 0) y -= height;
                else if ((align & 64) != 0) y -= baseline;
                else if ((align & 2) > 0) y -= height >> 1;
                int end = off + len;
                for (int i = off; i < end; i++) {
                    if (arr[i] == '\u0001') continue;
                    if (arr[i] == '\u0002') {
                        x++;
                        continue;
                    }
                    int gi = findGlyph(arr[i]);
                    if (gi > 0) {
                        gi--;
                        int gw = glyphWidth[gi];
                        int gh = glyphHeight[gi];
                        int gbx = glyphBearingX[gi];
                        int gby = glyphBearingY[gi];
                        int ga = glyphAdvance[gi];
                        int rx = x + gbx;
                        int ry = y + gby;
                        int cx = Math.max(rx, clipX);
                        int cy = Math.max(ry, clipY);
                        int cw = (clipW < 0 ? rx + gw : Math.min(rx + gw, clipX + clipW)) - cx;
                        int ch = (clipH < 0 ? ry + gh : Math.min(ry + gh, clipY + clipH)) - cy;
                        if (cw > 0 && ch > 0) {
                            g.setClip(cx, cy, cw, ch);
                            glyphImage.draw(g, x + gbx - glyphOffsetX[gi], y + gby - glyphOffsetY[gi]);
                        }
                        x += ga + spacing;
                    } else if (gi < 0) {
                        x += extraWidth[-1 - gi];
                    }
                }
            }
        } catch (Exception ex) {
        }
        ClipStack.popClip(g);
    }

    public final char[][] wrapText(String s, int maxWidth) {
        int lineStart = 0;
        int wordStart = 0;
        int lineWidth = 0;
        int totalLen = s.length();
        StringBuffer starts = new StringBuffer(200);
        StringBuffer lens = new StringBuffer(200);
        StringBuffer widths = new StringBuffer(200);
        char[] arr = s.toCharArray();

        for (int i = 0; i < totalLen; i++) {
            char ch = arr[i];
            switch (ch) {
                case '\n':
                    starts.append((char) lineStart);
                    lens.append((char) (i - lineStart));
                    widths.append((char) lineWidth);
                    lineWidth = 0;
                    wordStart = i + 1;
                    lineStart = i + 1;
                    break;
                case 3:
                case 11:
                case 12:
                    // Skipped while nothing has been measured on the line yet
                    if (lineWidth == 0) continue;
                case ' ':
                    wordStart = i;
                default:
                    int prevWidth = lineWidth;
                    lineWidth += getCharWidth(ch);
                    if (lineWidth >= maxWidth) {
                        starts.append((char) lineStart);
                        // A line broken at a word ends before that word.
                        widths.append((char) (lineStart == wordStart ? prevWidth : measureChars(arr, lineStart, wordStart - lineStart)));
                        if (lineStart == wordStart) {
                            lens.append((char) (i - lineStart));
                            lineStart = wordStart = i;
                            lineWidth = getCharWidth(ch);
                        } else {
                            lens.append((char) (wordStart - lineStart));
                            if (arr[wordStart] == ' ') wordStart++;
                            lineWidth = measureChars(arr, wordStart, i + 1 - wordStart);
                            lineStart = wordStart;
                        }
                    }
                    break;
            }
        }

        if (totalLen - lineStart > 0) {
            starts.append((char) lineStart);
            lens.append((char) (totalLen - lineStart));
            widths.append((char) measureChars(arr, lineStart, totalLen - lineStart));
        }
        return new char[][] { arr, starts.toString().toCharArray(), lens.toString().toCharArray(), widths.toString().toCharArray() };
    }
}
