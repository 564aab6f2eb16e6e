/*
 * Checks the translation and zoom settings and their storage, using the Phone helpers and the
 * emulator's in-memory record store, which lasts for the whole test run. Translation mode 0 lays
 * out Arabic and English lines, 1 only English and 2 only Arabic; lineTypes reads the result from
 * the entry type table. Zoom steps the label font through three sizes and lays the name out again.
 * Because settings persist, the tests and tearDown put mode and size back so later tests start
 * alike.
 */
package app.names;

import static app.names.Phone.*;
import static org.junit.Assert.*;

import app.storage.RecordStorage;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SettingsTest {

    @Before
    public void setUp() {
        boot();
    }

    @After
    public void tearDown() {
        engine.mode = 0;
        // Two zoom-outs reach the smallest of the three sizes from any of them, so the next test
        // starts from the same font.
        for (int i = 0; i < 2; i++) {
            menu(app.zoomOutCmd);
        }
    }

    private void translation(int option) {
        menu(app.translationSettingsCmd);
        waitFor(() -> current() != null && current() == field(engine, "translationForm"));
        Form form = (Form) current();
        ((ChoiceGroup) form.get(0)).setSelectedIndex(option, true);
        press(engine, "okCommand", form);
        waitFor(() -> current() == engine);
    }

    /** The types of the lines laid out: 1 Arabic, 2 English. */
    private String lineTypes() {
        StringBuffer types = new StringBuffer();
        for (int i = 1; i <= GameEngine.entryCount; i++) {
            types.append((int) GameEngine.entryTypes[i]);
        }
        return types.toString();
    }

    @Test
    public void translationSettingsLayTheNameOutInTheChosenLanguages() {
        open(15);
        translation(1);
        assertEquals(1, engine.mode);
        assertTrue(paint().strings.contains("[13:16]"));
        assertTrue(lineTypes().matches("2+"));
        translation(2);
        Phone.Recorder g = paint();
        assertTrue(lineTypes().matches("1+"));
        assertTrue(g.strings.contains("[13:16]"));
        assertFalse(String.join(" ", g.strings).contains("named in"));
        translation(0);
        // Name 15 has five verses, each laid out as Arabic lines followed by English lines.
        assertTrue(lineTypes().matches("(1+2+){5}"));
    }

    @Test
    public void zoomChangesTheVerseFontAndItsLayoutWithinThreeSizes() {
        open(15);
        paint();
        int pages = GameEngine.pageCount;
        int width = GameEngine.charWidths['A'];
        menu(app.zoomOutCmd);
        assertEquals(Font.SIZE_SMALL, engine.labelFont.getSize());
        menu(app.zoomInCmd);
        menu(app.zoomInCmd);
        // The third zoom-in does not go past large.
        menu(app.zoomInCmd);
        assertEquals(Font.SIZE_LARGE, engine.labelFont.getSize());
        assertTrue(GameEngine.charWidths['A'] > width);
        assertEquals(engine.labelFont.getHeight(), engine.lineHeight);
        paint();
        assertTrue(GameEngine.pageCount > pages);
        menu(app.zoomOutCmd);
        menu(app.zoomOutCmd);
        paint();
        // Going back to the starting size gives back the same widths and page count, so the layout
        // depends only on the size.
        assertEquals(pages, GameEngine.pageCount);
        assertEquals(width, GameEngine.charWidths['A']);
    }

    @Test
    public void settingsAreReadBackWhenTheAppStartsAgain() throws Exception {
        open(1);
        translation(2);
        menu(app.zoomInCmd);
        // A fresh GameEngine reads the saved mode and size on start; translation(0) puts the mode
        // back afterwards.
        GameEngine restarted = new GameEngine(app.display, app);
        restarted.start();
        assertEquals(2, restarted.mode);
        assertEquals(Font.SIZE_MEDIUM, restarted.labelFont.getSize());
        translation(0);
    }

    @Test
    public void recordStorageKeepsOneValueForEachKey() {
        assertNull(RecordStorage.findRecord("test.key"));
        RecordStorage.saveValue("test.key", "one");
        Object[] first = RecordStorage.findRecord("test.key");
        assertEquals("one", first[1]);
        RecordStorage.saveValue("test.key", "two");
        Object[] second = RecordStorage.findRecord("test.key");
        assertEquals("two", second[1]);
        // Saving again under a key keeps the first element of the record, so the value is replaced
        // in place, not added twice.
        assertEquals(first[0], second[0]);

        RecordStorage.saveValue(null, "three");
        RecordStorage.saveValue("test.key", null);
        // A null key or a null value leaves the stored value as it was.
        assertEquals("two", RecordStorage.findRecord("test.key")[1]);

        RecordStorage.saveValue("test.other", "four");
        RecordStorage.deleteValue("test.key");
        assertNull(RecordStorage.findRecord("test.key"));
        assertEquals("four", RecordStorage.findRecord("test.other")[1]);
        RecordStorage.deleteStore();
        assertNull(RecordStorage.findRecord("test.other"));
    }
}
