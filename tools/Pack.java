import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * The resource packer: java tools/Pack.java SRC_DATA_DIR OUT_DIR
 * Reads every *.txt in SRC_DATA_DIR (syntax in README.md), generates the regular binaries (archive
 * index, string packs, fonts, images, sprite bank and sets, silent MIDI) and writes the files the
 * game's ArchiveLoader opens ("/" + hex number) into OUT_DIR.
 */
public class Pack {

    static final int SETS = 98, SEQS = 64, LAYERS = 13, POS = 2424;
    static final int OBJ_BODY = 32, OBJ_ATTACK = 33, OBJ_ALT = 34, OBJ_REACT = 35, OBJ_FIST = 36;
    // Object 48: the lane attack box of sprite-shot (kind 2, 20x14, from 7 px above the unit's feet
    // to 7 below: GameUnit.attackHits wants the victim's feet in the box's span, so a shot hits what
    // stands within half a tile of its lane, as a punch's half-tile test does); 49, 50: the
    // horizontal and vertical bars of the digits the key prompts show.
    static final int OBJ_LANE = 48, OBJ_BAR = 49;
    // The key prompts (set 28, Effects.showGlow): sequence n shows the digit n, drawn with the
    // bars as seven segments (bit k of DIGITS[n] = segment k of SEGMENTS: {object, x, y}).
    static final int PROMPTS = 28;
    static final int[] DIGITS = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };
    static final int[][] SEGMENTS = { { OBJ_BAR, -5, -27 }, { OBJ_BAR + 1, 3, -27 }, { OBJ_BAR + 1, 3, -19 },
            { OBJ_BAR, -5, -11 }, { OBJ_BAR + 1, -5, -19 }, { OBJ_BAR + 1, -5, -27 }, { OBJ_BAR, -5, -19 } };
    // Objects 37.. are the plain images of the screen sets below: {rgb (-1 = not drawn), width, height}
    static final int[][] IMAGES = { { -1, 16, 18 }, { 0x304C90, 16, 18 }, { 0xC08020, 16, 18 }, { 0xFFD42A, 8, 6 },
            { 0xA03030, 128, 40 }, { 0x505050, 48, 60 }, { 0x803060, 120, 96 }, { 0x306080, 120, 96 },
            { 0x308040, 120, 96 }, { 0x806030, 120, 96 }, { -1, 2, 2 } };
    // Screen sets: set -> per shape {object, x, y}, then the shape each sequence 0.. shows (later ones: 0)
    // and the sequences running two frames. Each shape also holds a 2x2 body marker (object 47) at its
    // box's corner, inside its bounds, as every frame of every set has one. 26 = the menu widgets (MessageDialog): list row (not drawn),
    // selected row, confirmed row (two frames, then the menu acts), scroll and digit arrow; rows are
    // centred. 95 = title panel (centred) and the two side layers (hanging from their origin, GameFlow).
    // 96 = the four ending images, hanging from their origin (GameFlow.setEndingMode).
    static final Map<Integer, int[][][]> SCREEN_SETS = new HashMap<>();
    static {
        SCREEN_SETS.put(26, new int[][][] { { { 37, -8, -9 }, { 38, -8, -9 }, { 39, -8, -9 }, { 40, -4, -6 } },
                { { 0, 0, 0, 0, 1, 1, 2, 2, 3 }, { 6, 7 } } });
        SCREEN_SETS.put(95, new int[][][] { { { 41, -64, -20 }, { 42, 0, 0 } }, { { 0, 0, 1, 1 }, {} } });
        SCREEN_SETS.put(96, new int[][][] { { { 43, -60, 0 }, { 44, -60, 0 }, { 45, -60, 0 }, { 46, -60, 0 } },
                { { 0, 1, 2, 3 }, {} } });
    }

    static Map<Integer, byte[]> data = new TreeMap<>();               // id -> bytes, from *.txt
    static Map<Integer, String> where = new HashMap<>();
    static Map<String, Map<Integer, byte[]>> langData = new HashMap<>(); // file suffix -> group-255 overrides
    static List<String[]> languages = new ArrayList<>();               // {code, description}
    static int[][] markers = new int[SETS][SEQS];                      // bit k = marker kind k on that sequence
    static int[][] lengths = new int[SETS][SEQS];                      // frames of a sequence (sprite-frames), 0 = default
    static List<Long> listed = new ArrayList<>();                      // every value of every ints item

    public static void main(String[] args) throws Exception {
        File[] srcs = new File(args[0]).listFiles((d, n) -> n.endsWith(".txt"));
        Arrays.sort(srcs);
        for (File f : srcs) {
            parse(f);
        }
        Map<Integer, byte[]> res = new TreeMap<>();
        generate(res);
        for (Map.Entry<Integer, byte[]> e : data.entrySet()) {
            res.put(e.getKey(), e.getValue());          // a data entry replaces a generated one
        }
        for (long v : listed) {
            int tag = (int) v & 0x1F000000;
            if ((tag == 0x01000000 || tag == 0x02000000) && !res.containsKey((int) v)) {
                System.err.println("Pack: warning: an ints list names 0x" + Long.toHexString(v) + ", which nothing defines");
            }
        }
        Map<String, byte[]> files = new TreeMap<>();
        Map<Integer, TreeMap<Integer, byte[]>> packs = new TreeMap<>();
        for (Map.Entry<Integer, byte[]> e : res.entrySet()) {
            int id = e.getKey();
            if ((id & 0x20000000) == 0) {
                put(files, name(id & 0x7FFF), e.getValue());
            } else if ((id >>> 16 & 0xFF) != 255) {
                packs.computeIfAbsent(id >>> 16 & 0xFF, g -> new TreeMap<>()).put(id & 0x7FFF, e.getValue());
            } else {
                for (int l = 0; l < languages.size(); l++) {
                    packs.computeIfAbsent(l + 1, g -> new TreeMap<>()).put(id & 0x7FFF, e.getValue());
                }
            }
        }
        for (int l = 0; l < languages.size(); l++) {
            Map<Integer, byte[]> over = langData.get(languages.get(l)[0]);
            if (over != null) {
                for (Map.Entry<Integer, byte[]> e : over.entrySet()) {
                    packs.computeIfAbsent(l + 1, g -> new TreeMap<>()).put(e.getKey() & 0x7FFF, e.getValue());
                }
            }
        }
        for (Map.Entry<Integer, TreeMap<Integer, byte[]>> p : packs.entrySet()) {
            put(files, name(p.getKey()), pack(p.getValue()));
        }
        File out = new File(args[1]);
        out.mkdirs();
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            Files.write(new File(out, f.getKey()).toPath(), f.getValue());
        }
        System.out.println("Pack: " + files.size() + " resource files written to " + out);
    }

    static String name(int n) {
        return Integer.toHexString(n);
    }

    static void put(Map<String, byte[]> files, String name, byte[] b) {
        if (files.put(name, b) != null) {
            throw new IllegalStateException("two resources make the file /" + name);
        }
    }

    // ---------------------------------------------------------------- the data sources

    static void parse(File f) throws IOException {
        String base = f.getName().substring(0, f.getName().length() - 4);
        String lang = base.startsWith("strings-") ? base.substring(8) : null;
        List<String> entry = null;
        int lineNo = 0;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            lineNo++;
            List<String> t = tokens(line, f.getName() + ":" + lineNo);
            if (t.isEmpty()) {
                continue;
            }
            String first = t.get(0);
            if (first.equals("language") || first.startsWith("sprite-")) {
                finish(entry, f.getName(), lang);
                entry = null;
                directive(t, f.getName() + ":" + lineNo);
                continue;
            }
            for (String tok : t) {
                if (tok.startsWith("@")) {
                    finish(entry, f.getName(), lang);
                    entry = new ArrayList<>();
                }
                if (entry == null) {
                    throw new IllegalArgumentException(f.getName() + ":" + lineNo + ": item outside an @id entry");
                }
                entry.add(tok);
            }
        }
        finish(entry, f.getName(), lang);
    }

    // Splits a line into words, numbers and quoted strings (kept with a leading quote); # starts a comment.
    static List<String> tokens(String line, String at) {
        List<String> t = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c == '#') {
                break;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                StringBuilder s = new StringBuilder("\"");
                for (i++; ; i++) {
                    if (i >= line.length()) {
                        throw new IllegalArgumentException(at + ": unterminated string");
                    }
                    c = line.charAt(i);
                    if (c == '"') {
                        break;
                    }
                    if (c == '\\') {
                        c = line.charAt(++i);
                        c = c == 'n' ? '\n' : c == 'v' ? '\u000b' : c;
                    }
                    s.append(c);
                }
                i++;
                t.add(s.toString());
            } else {
                int j = i;
                while (j < line.length() && !Character.isWhitespace(line.charAt(j)) && line.charAt(j) != '#') {
                    j++;
                }
                t.add(line.substring(i, j));
                i = j;
            }
        }
        return t;
    }

    static void directive(List<String> t, String at) {
        String d = t.get(0);
        if (d.equals("language")) {
            languages.add(new String[] { t.get(1), t.get(2).substring(1) });
            return;
        }
        int kind = d.equals("sprite-attack") ? 2 : d.equals("sprite-alt-attack") ? 3 : d.equals("sprite-react") ? 4
                : d.equals("sprite-shot") ? 5 : d.equals("sprite-frames") ? 1 : 0;
        if (kind == 0 || t.size() < 3 + (kind == 1 ? 1 : 0)) {
            throw new IllegalArgumentException(at + ": unknown directive " + d);
        }
        for (int s = 0; s < SETS; s++) {
            if (t.get(1).equals("*") || num(t.get(1)) == s) {
                for (int k = kind == 1 ? 3 : 2; k < t.size(); k++) {
                    if (kind == 1) {
                        lengths[s][(int) num(t.get(k))] = (int) num(t.get(2));
                    } else {
                        markers[s][(int) num(t.get(k))] |= 1 << kind;
                    }
                }
            }
        }
    }

    static void finish(List<String> e, String file, String lang) throws IOException {
        if (e == null) {
            return;
        }
        int id = (int) num(e.get(0).substring(1));
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        String kind = null;
        List<Long> ints = null;
        for (int i = 1; i < e.size(); i++) {
            String tok = e.get(i);
            if (tok.matches("s8|u8|s16|u16|s32|utf|text|ints|bytes")) {
                if (ints != null) {
                    o.writeShort(ints.size());
                    for (long v : ints) {
                        o.writeInt((int) v);
                    }
                }
                kind = tok;
                ints = kind.equals("ints") ? new ArrayList<>() : null;
                continue;
            }
            if (kind == null || tok.startsWith("\"") != kind.matches("utf|text")) {
                throw new IllegalArgumentException(file + ": @" + Integer.toHexString(id) + ": bad item " + tok);
            }
            switch (kind) {
                case "s8": case "u8": o.writeByte((int) num(tok)); break;
                case "s16": case "u16": o.writeShort((int) num(tok)); break;
                case "s32": o.writeInt((int) num(tok)); break;
                case "ints": ints.add(num(tok)); listed.add(num(tok)); break;
                case "utf": o.writeUTF(tok.substring(1)); break;
                case "text": o.write(tok.substring(1).getBytes(StandardCharsets.UTF_8)); break;
                default:
                    for (int k = 0; k + 1 < tok.length(); k += 2) {
                        o.writeByte(Integer.parseInt(tok.substring(k, k + 2), 16));
                    }
            }
        }
        if (ints != null) {
            o.writeShort(ints.size());
            for (long v : ints) {
                o.writeInt((int) v);
            }
        }
        Map<Integer, byte[]> into = data;
        if (lang != null && (id & 0x20FF0000) == 0x20FF0000) {
            into = langData.computeIfAbsent(lang, k -> new TreeMap<>());
        }
        if (into.put(id, bo.toByteArray()) != null) {
            throw new IllegalArgumentException(file + ": @" + Integer.toHexString(id) + " is defined twice (also in " + where.get(id) + ")");
        }
        where.put(id, file);
    }

    static long num(String s) {
        return Long.decode(s);
    }

    // ---------------------------------------------------------------- generated resources

    static void generate(Map<Integer, byte[]> r) throws IOException {
        // archive index: no indirect file ids, then the languages; each one's string group is 1 + its index
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeInt(0);
        o.writeByte(languages.size());
        for (int l = 0; l < languages.size(); l++) {
            o.writeUTF(languages.get(l)[0]);
            o.writeUTF(languages.get(l)[1]);
            o.writeInt(l + 1);
        }
        r.put(0x20200115, bo.toByteArray());

        font(r, 0x0200018C, 0x03000130, new Font(Font.SANS_SERIF, Font.PLAIN, 11), Color.WHITE);
        font(r, 0x02000202, 0x0300018F, new Font(Font.SANS_SERIF, Font.BOLD, 10), new Color(0xFFD040));

        // the soft-key strip serves every language (its id is in no language group): marks, not words
        String[] keys = { "OK", "<", "Menu", "X", ">>" };
        BufferedImage strip = new BufferedImage(5 * 32, 12, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = strip.createGraphics();
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 9));
        for (int i = 0; i < 5; i++) {
            g.setColor(new Color(0x303060));
            g.fillRect(i * 32, 0, 31, 12);
            g.setColor(Color.WHITE);
            g.drawString(keys[i], i * 32 + (31 - g.getFontMetrics().stringWidth(keys[i])) / 2, 10);
        }
        r.put(0x02000126, png(strip));
        r.put(0x02000117, png(panel(96, 48, 0x802020, null)));      // logo
        r.put(0x0200019B, png(panel(128, 24, 0x204080, null)));     // banner
        byte[] pages = data.get(0x25200100);
        for (int i = 0; pages != null && i < (pages[0] << 8 | pages[1] & 0xFF); i++) {
            int id = 0;
            for (int k = 0; k < 4; k++) {
                id = id << 8 | pages[2 + 4 * i + k] & 0xFF;
            }
            r.put(id, png(panel(120, 80, 0x206020, "Page " + (i + 1))));
        }

        byte[] midi = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12,
                0, (byte) 0xFF, 0x51, 3, 7, (byte) 0xA1, 0x20, (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0 };
        r.put(0x0B000201, midi);
        r.put(0x0B000206, midi);
        r.put(0x0B000276, midi);

        r.put(0x03000293, bank());
        for (int s = 0; s < SETS; s++) {
            r.put(0x03000294 + s, spriteSet(s));
        }
    }

    static BufferedImage panel(int w, int h, int rgb, String label) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.drawRect(0, 0, w - 1, h - 1);
        if (label != null) {
            g.drawString(label, 8, h / 2);
        }
        return img;
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }

    // Bitmap font: glyphs 0x20-0x7E and 0xA0-0xFF side by side in one row, each cell a full line
    // high with a dark shadow; the metrics layout is BitmapFont.loadFont's.
    static void font(Map<Integer, byte[]> r, int imageId, int dataId, Font f, Color c) throws IOException {
        StringBuilder chars = new StringBuilder();
        for (char ch = 0x20; ch <= 0xFF; ch++) {
            if (ch < 0x7F || ch >= 0xA0) {
                chars.append(ch);
            }
        }
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(f);
        int ascent = fm.getAscent(), height = fm.getAscent() + fm.getDescent() + 1, width = 0;
        for (int i = 0; i < chars.length(); i++) {
            width += fm.charWidth(chars.charAt(i)) + 1;
        }
        BufferedImage sheet = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeInt(0);
        o.writeByte(ascent);
        o.writeByte(height);
        o.writeByte(0);                       // spacing
        o.writeByte(0);
        o.writeShort(chars.length());
        o.writeShort(0);                      // no width-only glyphs
        o.writeUTF(chars.toString());
        int x = 0;
        for (int i = 0; i < chars.length(); i++) {
            String ch = chars.substring(i, i + 1);
            int adv = fm.charWidth(ch.charAt(0));
            g.setColor(Color.BLACK);
            g.drawString(ch, x + 1, ascent + 1);
            g.setColor(c);
            g.drawString(ch, x, ascent);
            o.writeShort(x);
            o.writeShort(0);
            o.writeByte(adv + 1);
            o.writeByte(height);
            o.writeByte(0);
            o.writeByte(0);
            o.writeByte(adv);
            o.writeByte(0);
            x += adv + 1;
        }
        o.writeUTF("");
        r.put(imageId, png(sheet));
        r.put(dataId, bo.toByteArray());
    }

    // Sprite bank tables (SpriteBank.loadTables): no merge blocks, no tile images (every tile
    // position points at tile 0, never drawn), 54 objects, one replacement group.
    static byte[] bank() throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        for (int i = 0; i < 49; i++) {
            o.writeShort(0);
        }
        for (int i = 0; i < 24; i++) {
            o.writeShort(i == 0 ? 869 : 0);
        }
        for (int i = 0; i < 1062; i++) {
            o.writeShort(0);
            o.writeByte(-1);
        }
        for (int i = 0; i < POS; i++) {
            o.writeInt(0);
        }
        // objects: 0..31 visible body boxes (one colour per set), then the marker boxes by kind
        // (1 body, 2 attack, 3 alt attack, 4 react, invisible), a visible "fist" box for attacks, the IMAGES
        for (int i = 0; i < 54; i++) {
            int rgb = -1, w = 0, h = 0, kind = 0;
            if (i < 32) {
                rgb = Color.HSBtoRGB(i / 32f, 0.6f, 0.9f) & 0xFFFFFF;
                w = 16;
                h = 32;
            } else if (i <= OBJ_REACT) {
                kind = i - OBJ_BODY + 1;
                w = new int[] { 16, 20, 28, 16 }[kind - 1];
                h = new int[] { 32, 16, 16, 32 }[kind - 1];
            } else if (i == OBJ_FIST) {
                rgb = 0xFFFFFF;
                w = 12;
                h = 8;
            } else if (i > OBJ_FIST && i - OBJ_FIST <= IMAGES.length) {
                rgb = IMAGES[i - OBJ_FIST - 1][0];
                w = IMAGES[i - OBJ_FIST - 1][1];
                h = IMAGES[i - OBJ_FIST - 1][2];
                kind = i - OBJ_FIST == IMAGES.length ? 1 : 0;
            } else if (i == OBJ_LANE) {
                kind = 2;
                w = 20;
                h = 14;
            } else if (i == OBJ_BAR || i == OBJ_BAR + 1) {
                rgb = 0;
                w = i == OBJ_BAR ? 10 : 2;
                h = 12 - w;
            }
            o.writeInt(rgb);
            o.writeShort(w);
            o.writeShort(h);
            o.writeByte(kind);
        }
        // replacement group 0 (the heroes' held-item palettes): the hero's box in the items' colour
        o.writeShort(2);
        for (int key : new int[] { POS, POS + 2 }) {
            o.writeShort(key);
            o.writeShort(POS + 29);
            o.writeInt(0);
        }
        for (int i = 1; i < 32; i++) {
            o.writeShort(0);
        }
        return bo.toByteArray();
    }

    // One sprite set (SpriteBank.buildLayer): a box standing on its origin with a body marker on
    // every frame; a sequence named by sprite-attack, -alt-attack or -react gets a second frame
    // holding its markers, one named by sprite-shot and a key prompt's digit show on every frame.
    static byte[] spriteSet(int set) throws IOException {
        if (SCREEN_SETS.containsKey(set)) {
            return screenSet(SCREEN_SETS.get(set));
        }
        int[] look = new int[SEQS];                       // markers, and the digit's segments << 8
        List<Integer> masks = new ArrayList<>();
        masks.add(0);
        for (int q = 0; q < SEQS; q++) {
            look[q] = markers[set][q] | (set == PROMPTS && q < DIGITS.length ? DIGITS[q] << 8 : 0);
            if (!masks.contains(look[q])) {
                masks.add(look[q]);
            }
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeShort(masks.size());                       // shapes
        for (int m : masks) {
            List<int[]> cells = new ArrayList<>();
            for (int k = 0; k < SEGMENTS.length; k++) {
                if ((m >> 8 + k & 1) != 0) {
                    cells.add(SEGMENTS[k]);
                }
            }
            if ((m & 12) != 0) {
                cells.add(new int[] { OBJ_FIST, 8, -24 });
            }
            cells.add(new int[] { set % 32, -8, -32 });
            cells.add(new int[] { OBJ_BODY, -8, -32 });
            if ((m & 4) != 0) {
                cells.add(new int[] { OBJ_ATTACK, 4, -26 });
            }
            if ((m & 8) != 0) {
                cells.add(new int[] { OBJ_ALT, 0, -16 });
            }
            if ((m & 16) != 0) {
                cells.add(new int[] { OBJ_REACT, -8, -32 });
            }
            if ((m & 32) != 0) {
                cells.add(new int[] { OBJ_LANE, 4, -7 });
            }
            o.writeByte(cells.size());
            for (int[] c : cells) {
                o.writeShort(POS + c[0]);
                o.writeShort(c[1]);
                o.writeShort(c[2]);
            }
        }
        o.writeShort(masks.size());                       // frames: frame i = shape i
        for (int i = 0; i < masks.size(); i++) {
            o.writeByte(1);
            o.writeShort(i);
            o.writeInt(0);
        }
        o.writeShort(SEQS);                               // sequences, 100 ms a frame
        for (int q = 0; q < SEQS; q++) {
            int f = masks.indexOf(look[q]), first = (look[q] & 28) != 0 ? 0 : f;
            int n = Math.max(lengths[set][q], first == f ? 1 : 2);
            o.writeByte(n);
            for (int i = 0; i < n; i++) {
                o.writeShort(i == 0 ? first : f);
                o.writeShort(10);
            }
        }
        o.writeByte(LAYERS);                              // layers: empty masks; palettes 2..9 of the heroes'
        for (int l = 0; l < LAYERS; l++) {               // sets (0, 2) show a held item (group 0)
            o.writeInt(0);
            o.writeByte((set == 0 || set == 2) && l >= 2 && l <= 9 ? 0 : -1);
        }
        return bo.toByteArray();
    }

    // A screen set (SCREEN_SETS): one object a shape, frame i = shape i, 100 ms a frame, no markers.
    static byte[] screenSet(int[][][] def) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        int[][] cells = def[0];
        o.writeShort(cells.length);                       // shapes
        for (int[] c : cells) {
            o.writeByte(2);
            o.writeShort(POS + c[0]);
            o.writeShort(c[1]);
            o.writeShort(c[2]);
            o.writeShort(POS + OBJ_FIST + IMAGES.length);
            o.writeShort(c[1]);
            o.writeShort(c[2]);
        }
        o.writeShort(cells.length);                       // frames
        for (int i = 0; i < cells.length; i++) {
            o.writeByte(1);
            o.writeShort(i);
            o.writeInt(0);
        }
        o.writeShort(SEQS);                               // sequences
        for (int q = 0; q < SEQS; q++) {
            int f = q < def[1][0].length ? def[1][0][q] : 0;
            int n = Arrays.binarySearch(def[1][1], q) >= 0 ? 2 : 1;
            o.writeByte(n);
            for (int i = 0; i < n; i++) {
                o.writeShort(f);
                o.writeShort(10);
            }
        }
        o.writeByte(LAYERS);
        for (int l = 0; l < LAYERS; l++) {
            o.writeInt(0);
            o.writeByte(-1);
        }
        return bo.toByteArray();
    }

    // Group pack (ArchiveLoader.loadGroup): explicit ids, narrow offsets unless the file is 64 KB or more.
    static byte[] pack(TreeMap<Integer, byte[]> e) throws IOException {
        int n = e.size(), size = 0;
        for (byte[] b : e.values()) {
            size += b.length;
        }
        boolean wide = 8 + 4 * n + size > 0xFFFF;
        int off = 8 + (wide ? 6 : 4) * n;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeShort(wide ? 0x4000 : 0);
        o.writeShort(n);
        for (Map.Entry<Integer, byte[]> x : e.entrySet()) {
            o.writeShort(x.getKey());
            if (wide) {
                o.writeInt(off);
            } else {
                o.writeShort(off);
            }
            off += x.getValue().length;
        }
        o.writeInt(off);
        for (byte[] b : e.values()) {
            o.write(b);
        }
        return bo.toByteArray();
    }
}
