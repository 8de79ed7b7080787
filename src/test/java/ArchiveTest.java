/*
 * Checks the packed archive through ArchiveLoader's static state. Each test calls loadIndex and
 * then selectLanguage before reading strings, byte blobs and int lists by numeric id. The index
 * must name two locales, and each locale's string group sits in the low 15 bits of languageGroups.
 * Every locale must supply all ids in SHELL_STRINGS and its own text for one label. Int lists hold
 * further ids, which resolve as images or strings, and three sound ids must parse as non-empty
 * MIDI.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.sound.midi.MidiSystem;

import org.junit.Test;

/** The archive index, the language string groups, the images and the int lists, on the packed data. */
public class ArchiveTest {

    // soft-key labels and the demo/upsell texts the shell loads at boot
    static final int[] SHELL_STRINGS = { 0x21FF0166, 0x21FF028D, 0x21FF0189, 0x21FF01DE, 0x21FF0143, 0x21FF0207,
            0x21FF0209, 0x21FF01FE, 0x21FF0161, 0x21FF0138, 0x21FF01CE, 0x21FF01EF, 0x21FF01EC, 0x21FF01F9, 0x21FF018B,
            0x21FF01F5 };

    @Test
    public void indexNamesTwoLanguagesWithTheirStringGroups() throws Throwable {
        // When Host.ran returns true, the test body is skipped and the method returns at once.
        if (Host.ran(this, "indexNamesTwoLanguagesWithTheirStringGroups")) {
            return;
        }
        ArchiveLoader.loadIndex();
        assertEquals(2, ArchiveLoader.localeCodes.length);
        assertEquals("en", ArchiveLoader.localeCodes[0]);
        assertEquals("English", ArchiveLoader.displayNames[0]);
        // Only the low 15 bits are compared, so any flag in the top bit of the short does not
        // affect the group number: locale 0 maps to group 1, locale 1 to group 2.
        assertEquals(1, ArchiveLoader.languageGroups[0] & 0x7FFF);
        assertEquals(2, ArchiveLoader.languageGroups[1] & 0x7FFF);
        // An unknown code leaves no language selected (index -1), while null falls back to locale
        // 0.
        ArchiveLoader.selectLanguage("multi");
        assertEquals(-1, ArchiveLoader.languageIndex);
        ArchiveLoader.selectLanguage(ArchiveLoader.localeCodes[1]);
        assertEquals(1, ArchiveLoader.languageIndex);
        ArchiveLoader.selectLanguage(null);
        assertEquals(0, ArchiveLoader.languageIndex);
    }

    @Test
    public void everyLanguageHasTheShellStringsAndItsOwnTexts() throws Throwable {
        if (Host.ran(this, "everyLanguageHasTheShellStringsAndItsOwnTexts")) {
            return;
        }
        ArchiveLoader.loadIndex();
        String[] play = new String[2];
        for (int l = 0; l < 2; l++) {
            ArchiveLoader.selectLanguage(ArchiveLoader.localeCodes[l]);
            for (int i = 0; i < SHELL_STRINGS.length; i++) {
                assertNotNull(Integer.toHexString(SHELL_STRINGS[i]), ArchiveLoader.getString(SHELL_STRINGS[i]));
            }
            // the demo info template keeps its sections between at least four '~'
            assertTrue(ArchiveLoader.getString(0x21FF01EF).split("~", -1).length >= 5);
            play[l] = ArchiveLoader.getString(0x21FF0191);
        }
        assertEquals("Play", play[0]);
        assertEquals("Jouer", play[1]);
    }

    @Test
    public void imagesAndIntListsResolve() throws Throwable {
        if (Host.ran(this, "imagesAndIntListsResolve")) {
            return;
        }
        ArchiveLoader.loadIndex();
        ArchiveLoader.selectLanguage("en");
        assertEquals(0, new Sprite(ArchiveLoader.loadBytes(0x02000126)).getWidth() % 5);
        assertTrue(new Sprite(ArchiveLoader.loadBytes(0x02000117)).getHeight() > 0);
        assertTrue(new Sprite(ArchiveLoader.loadBytes(0x0200019B)).getHeight() > 0);
        // Each entry of this list is itself an archive id, and each must decode to an image with a
        // positive width.
        int[] pages = ArchiveLoader.getIntArray(0x25200100);
        assertTrue(pages.length > 0);
        for (int i = 0; i < pages.length; i++) {
            assertTrue(new Sprite(ArchiveLoader.loadBytes(pages[i])).getWidth() > 0);
        }
        int[][] preload = { ArchiveLoader.getIntArray(0x25200103), ArchiveLoader.getIntArray(0x25200104) };
        for (int k = 0; k < 2; k++) {
            for (int i = 0; i < preload[k].length; i++) {
                assertNotNull(ArchiveLoader.loadBytes(preload[k][i]));
            }
        }
        // The story list holds string ids, and each must resolve in the selected language.
        int[] story = ArchiveLoader.getIntArray(0x25200108);
        for (int i = 0; i < story.length; i++) {
            assertNotNull(ArchiveLoader.getString(story[i]));
        }
        int[] sounds = { 0x0B000201, 0x0B000206, 0x0B000276 };
        for (int i = 0; i < 3; i++) {
            byte[] midi = ArchiveLoader.loadBytes(sounds[i]);
            // MidiSystem parses the bytes as a standard MIDI file and throws if they are not one,
            // so a positive tick length means the sequence holds timed events.
            assertTrue(MidiSystem.getSequence(new ByteArrayInputStream(midi)).getTickLength() > 0);
        }
    }
}
