/*
 * Checks reading on the real app through the Phone helpers: picking a name on the index by keys
 * and taps, cancelling a load, what a laid-out name paints, turning pages, stepping between names,
 * and the loader's arrays. Most checks read state the engine keeps in static fields, such as
 * selected, currentPage, pageCount and the entry and page tables. Others look at the strings and
 * glyph count a Recorder collected during a paint. The last test calls the Arabic shaping and
 * glyph drawing directly with small byte arrays and compares the glyph numbers they return.
 */
package app.names;

import static app.names.Phone.*;
import static org.junit.Assert.*;

import app.reader.ChapterLoader;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class ReadingTest {

    @Before
    public void setUp() {
        boot();
    }

    @Test
    public void indexSelectsByKeysAndTapsAndOpensTheSelectedName() {
        // selected is static and survives from earlier tests, so it is set before the keys are
        // counted from it.
        GameEngine.selected = 1;
        Vector<String> index = paint().strings;
        assertTrue(index.contains(Strings.appTitle));
        assertTrue(index.contains("1. Ar-Rahman"));
        keyPress(Canvas.DOWN);
        assertEquals(2, GameEngine.selected);
        keyPress(Canvas.UP);
        // Two UPs from 2 end on 1, so selection stops at the first name instead of going past it.
        keyPress(Canvas.UP);
        assertEquals(1, GameEngine.selected);

        // One pixel into the third row below indexTop selects name 3, as long as the index shows
        // name 1 in its first row.
        tap(20, engine.indexTop + 2 * engine.rowHeight + 1);
        assertEquals(3, GameEngine.selected);
        // a tap on the ScrollBar's last page selects that page's first name
        tap(engine.screenWidth - 1, engine.screenHeight - 1);
        // Ceiling division of 99 names by rows per page; with 10 rows, for example, lastPage is 10
        // and the tap should select name 91.
        int lastPage = (99 + engine.indexRows - 1) / engine.indexRows;
        assertEquals((lastPage - 1) * engine.indexRows + 1, GameEngine.selected);
        assertTrue(paint().strings.contains("99. As-Sabur"));

        GameEngine.selected = 3;
        keyPress(Canvas.FIRE);
        waitForName(3);
        assertEquals("The King", GameEngine.title);
        menu(app.listCmd);
        assertTrue(paint().strings.contains("3. Al-Malik"));
        GameEngine.selected = 4;
        menu(app.showDetailsCmd);
        waitForName(4);
    }

    @Test
    public void cancelWhileLoadingReturnsToTheIndexWithNoNameSelected() {
        // showDetails starts the ChapterLoader, and its cancel command is pressed before the load
        // can finish.
        GameEngine.selected = 62;
        menu(app.showDetailsCmd);
        ChapterLoader loader = engine.sectionLoader;
        press(loader, "cancelCommand", loader);
        waitFor(() -> current() == engine);
        // Cancelling clears the selection to -1, which is why the next showDetails asks the user
        // to pick a name first.
        assertEquals(-1, GameEngine.selected);
        assertTrue(paint().strings.contains("1. Ar-Rahman"));

        menu(app.showDetailsCmd);
        assertEquals(Strings.selectNameFirst, alertText());
    }

    @Test
    public void aNameShowsItsTitleMeaningAndLabelledVerses() {
        open(1);
        Phone.Recorder g = paint();
        assertTrue(g.strings.contains("[1] Ar-Rahman"));
        assertTrue(g.strings.contains("The Most Gracious"));
        assertTrue(g.strings.contains("Relevant verses in the Quran:"));
        assertTrue(g.strings.contains("[1:3]"));
        assertTrue(String.join(" ", g.strings).contains("named in Surah 1,"));
        // the Arabic title and the verse's Arabic line are drawn as glyphs
        assertTrue(g.glyphs > GameEngine.titleGlyphs[0].length);

        open(29);
        // Name 29 has no verse, so the reader shows the fallback line instead of verse entries.
        assertTrue(paint().strings.contains("No relevant verse found"));
    }

    @Test
    public void pagesTurnByKeysScrollBarAndCommands() {
        open(15);
        int last = GameEngine.pageCount;
        assertTrue(last > 1);
        assertTrue(paint().strings.contains("[13:16]"));
        keyPress(Canvas.DOWN);
        assertEquals(2, GameEngine.currentPage);
        keyPress(Canvas.UP);
        keyPress(Canvas.UP);
        assertEquals(1, GameEngine.currentPage);

        menu(app.gotoEndCmd);
        assertEquals(last, GameEngine.currentPage);
        assertTrue(paint().strings.contains("[40:16]"));
        assertFalse(paint().strings.contains("[13:16]"));
        keyPress(Canvas.DOWN);
        // DOWN on the last page leaves the page unchanged.
        assertEquals(last, GameEngine.currentPage);
        menu(app.gotoStartCmd);
        assertEquals(1, GameEngine.currentPage);

        paint();
        tap(engine.screenWidth - 1, engine.screenHeight - 1);
        assertEquals(last, GameEngine.currentPage);
        paint();
        // Taps at the bottom and top of the right edge hit the scroll bar and jump to the last and
        // first pages.
        tap(engine.screenWidth - 1, 0);
        assertEquals(1, GameEngine.currentPage);
    }

    @Test
    public void nextAndPreviousChangeTheNameWithinOneTo99() {
        open(98);
        menu(app.nextCmd);
        waitForName(99);
        assertEquals("The Patient", GameEngine.title);
        menu(app.nextCmd);
        // Next on 99 and Previous on 1 leave the name unchanged and stay on the reader, with no
        // alert screen.
        assertEquals(99, GameEngine.currentChapter);
        menu(app.prevCmd);
        waitForName(98);
        open(1);
        menu(app.prevCmd);
        assertEquals(1, GameEngine.currentChapter);
        assertSame(engine, current());
    }

    @Test
    public void loaderLaysANameOutIntoEntriesLabelsAndPages() {
        // Mode 0 lays out both Arabic and English lines; the loop below depends on both types
        // being present.
        engine.mode = 0;
        open(15);
        assertEquals("The Subduer", GameEngine.title);
        assertEquals(5, GameEngine.verseTotal);
        // Each reference packs the chapter above bit 10 and the verse below it, so 13:16 is 13 *
        // 1024 + 16 = 13328; verseRefs counts from 1.
        assertEquals(13 << 10 | 16, GameEngine.verseRefs[1]);
        assertEquals(40 << 10 | 16, GameEngine.verseRefs[5]);
        // each verse starts with its Arabic lines (type 1) and ends with its English ones (type 2)
        for (int entry = 1; entry <= 5; entry++) {
            // A verse's lines run from verseStarts[entry] + 1 up to the next verse's start, and
            // the last verse ends at entryCount.
            int first = GameEngine.verseStarts[entry] + 1;
            int last = entry < 5 ? GameEngine.verseStarts[entry + 1] : GameEngine.entryCount;
            assertEquals(1, GameEngine.entryTypes[first]);
            assertEquals(2, GameEngine.entryTypes[last]);
            assertEquals(entry, GameEngine.entryVerses[first]);
            assertEquals(entry, GameEngine.entryVerses[last]);
        }
        // The bits above 10 of the packed entry give the line's start offset in chapterBytes.
        int start = GameEngine.entryPacked[GameEngine.verseStarts[1] + 1] >> 10;
        assertEquals((byte) 0xC7, GameEngine.chapterBytes[start]);
        for (int page = 2; page <= GameEngine.pageCount; page++) {
            assertTrue(GameEngine.pageStarts[page] > GameEngine.pageStarts[page - 1]);
        }
        // pageStarts keeps a sentinel one past the last page, equal to entryCount + 1, so the last
        // page's end can be read like any other.
        assertEquals(GameEngine.entryCount + 1, GameEngine.pageStarts[GameEngine.pageCount + 1]);

        // a meaning with a Windows-1256 letter beyond ASCII (the test data's 64.bin) is laid out
        open(64);
        assertEquals("The Finder, W\u00e2jid", GameEngine.title);
    }

    @Test
    public void shapingJoinsLettersByTheirNeighbours() {
        boolean[] ligature = new boolean[1];
        // beh joins both sides: initial, medial, final; alone it is isolated
        byte[] beh = {(byte) 0xC8, (byte) 0xC8, (byte) 0xC8};
        // Expected joined forms are 96 + 3 × the letter's number + a position offset: +1 at the
        // start of a word, +2 in the middle, +0 at the end. A letter standing alone gives its byte
        // minus 160, here 0xC8 - 160 = 40.
        assertEquals(96 + 3 * 7 + 1, engine.shapeChar(0, beh, ligature, 2));
        assertEquals(96 + 3 * 7 + 2, engine.shapeChar(1, beh, ligature, 2));
        assertEquals(96 + 3 * 7, engine.shapeChar(2, beh, ligature, 2));
        assertEquals(0xC8 - 160, engine.shapeChar(0, beh, ligature, 0));

        // dal joins only the letter before it, so the alef after it stands alone
        byte[] dalAlefDal = {(byte) 0xC8, (byte) 0xCF, (byte) 0xC7, (byte) 0xCF};
        // After beh, dal takes its final form, 96 + 3 × 14 + 0; since dal does not join forward,
        // the alef and the second dal give their isolated byte minus 160.
        assertEquals(96 + 3 * 14, engine.shapeChar(1, dalAlefDal, ligature, 3));
        assertEquals(0xC7 - 160, engine.shapeChar(2, dalAlefDal, ligature, 3));
        assertEquals(0xCF - 160, engine.shapeChar(3, dalAlefDal, ligature, 3));

        // lam then alef: one lam-alef glyph (final after beh), and the alef gives none
        byte[] lamAlef = {(byte) 0xC8, (byte) 0xE1, (byte) 0xC7, ' ', (byte) 0xE1, (byte) 0xC7, '\n'};
        // The lam-alef pair takes number 2 in the 231 series, +1 when beh precedes it and +0 after
        // a space. The boolean array reports that a pair was formed so that the alef, index 2,
        // gives 0.
        assertEquals(231 + 3 * 2 + 1, engine.shapeChar(1, lamAlef, ligature, 6));
        assertTrue(ligature[0]);
        assertEquals(0, engine.shapeChar(2, lamAlef, ligature, 6));
        assertFalse(ligature[0]);
        // The space gives 239, and the trailing newline gives 0 like the absorbed alef.
        assertEquals(239, engine.shapeChar(3, lamAlef, ligature, 6));
        assertEquals(231 + 3 * 2, engine.shapeChar(4, lamAlef, ligature, 6));
        assertEquals(0, engine.shapeChar(5, lamAlef, ligature, 6));
        assertEquals(0, engine.shapeChar(6, lamAlef, ligature, 6));

        Phone.Recorder g = new Phone.Recorder();
        byte[] glyphs = {40, (byte) 239, 40};
        // Three glyphs, each 8 pixels wide, move x left from 100 to 76, but only two drawRegion
        // calls are counted, so the middle 239 advances without drawing.
        assertEquals(100 - 3 * 8, engine.drawGlyphs(g, glyphs, 2, 0, true, 100));
        assertEquals(2, g.glyphs);
    }
}
