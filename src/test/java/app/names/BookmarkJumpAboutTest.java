/*
 * Drives the real app through its bookmark, jump-to-name, about and help screens, going only
 * through the shared Phone helpers. Each test starts on the main screen via boot, then picks menu
 * commands and key or command presses, each run on the display's event thread. After every step it
 * waits until the expected screen is current. Bookmarks live in the emulator's in-memory record
 * store, so a slot saved earlier in the same test run can be read back later.
 */
package app.names;

import static app.names.Phone.*;
import static org.junit.Assert.*;

import app.bookmark.BookmarkCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class BookmarkJumpAboutTest {

    @Before
    public void setUp() {
        boot();
    }

    /** Opens the bookmark slots in the given mode and moves to the slot. */
    private BookmarkCanvas slots(int slot, boolean save) {
        Displayable before = current();
        menu(save ? app.saveBookmarkCmd : app.gotoBookmarkCmd);
        waitFor(() -> current() != before && current() instanceof BookmarkCanvas);
        BookmarkCanvas canvas = (BookmarkCanvas) current();
        waitFor(() -> Boolean.TRUE.equals(field(canvas, "loaded")));
        for (int i = 1; i < slot; i++) {
            serially(() -> canvas.keyPressed(key(Canvas.DOWN)));
        }
        return canvas;
    }

    private void saveAt(int slot) {
        BookmarkCanvas canvas = slots(slot, true);
        serially(() -> canvas.keyPressed(key(Canvas.FIRE)));
        // Pressing FIRE either returns straight to the reader on an empty slot or shows a
        // confirmation Form first when the slot is taken; both paths must end on engine.
        waitFor(() -> current() != canvas);
        if (current() instanceof Form) {
            press(canvas, "yesCommand", current());
        }
        waitFor(() -> current() == engine);
    }

    private void goTo(int slot, int name, int page) {
        BookmarkCanvas canvas = slots(slot, false);
        serially(() -> canvas.keyPressed(key(Canvas.FIRE)));
        waitForName(name);
        // Painting before the page check gives the reader the chance to lay the name out on
        // screen, so the assertion sees the page that is actually shown.
        paint();
        assertEquals(page, GameEngine.currentPage);
    }

    @Test
    public void bookmarksReturnToTheirNameAndPage() {
        open(15);
        engine.goToPage(3);
        saveAt(1);
        open(62);
        engine.goToPage(2);
        saveAt(2);

        open(1);
        goTo(1, 15, 3);
        goTo(2, 62, 2);

        // A window may paint the reader as soon as the first layout makes it current, before
        // reloadText lays the name out again; the saved page must still be the one shown.
        GameEngine painted = new GameEngine(app.display, app) {
            public void loadChapter() {
                super.loadChapter();
                paint(new Recorder());
            }
        };
        // start and openName run together on the event thread, as the app would boot them, so no
        // key or paint can slip between them; the checked IOException is rethrown unchecked
        // because Runnable cannot throw it.
        serially(() -> {
            try {
                painted.start();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            painted.openName(1);
        });
        waitFor(() -> current() == painted && GameEngine.chapterReady);
        serially(painted::gotoBookmark);
        waitFor(() -> current() instanceof BookmarkCanvas);
        BookmarkCanvas canvas = (BookmarkCanvas) current();
        waitFor(() -> Boolean.TRUE.equals(field(canvas, "loaded")));
        serially(() -> canvas.keyPressed(key(Canvas.FIRE)));
        waitFor(() -> current() == painted && GameEngine.chapterReady && GameEngine.currentChapter == 15);
        serially(() -> painted.paint(new Recorder()));
        // The bookmark in slot 1 was saved on name 15 at page 3, so the early paint must not reset
        // the page to 1.
        assertEquals(3, GameEngine.currentPage);
    }

    @Test
    public void emptySlotOverwriteYesAndNo() {
        // Slot 5 is never saved in this class, so opening it in go-to mode yields the not-found
        // alert instead of a jump.
        BookmarkCanvas empty = slots(5, false);
        serially(() -> empty.keyPressed(key(Canvas.FIRE)));
        assertEquals("No bookmark found!", alertText());

        open(14);
        saveAt(3);
        open(80);
        engine.goToPage(2);
        // saving over a slot asks first; No goes back to the slots and keeps the old bookmark
        BookmarkCanvas canvas = slots(3, true);
        serially(() -> canvas.keyPressed(key(Canvas.FIRE)));
        waitFor(() -> current() instanceof Form);
        Form question = (Form) current();
        assertEquals(Strings.overwriteBookmarkQuestion, ((StringItem) question.get(0)).getText());
        press(canvas, "noCommand", question);
        waitFor(() -> current() == canvas);
        // The kept bookmark was saved right after open(14) with no page turn, which is why page 1
        // is expected.
        goTo(3, 14, 1);

        open(80);
        engine.goToPage(2);
        saveAt(3);
        goTo(3, 80, 2);
    }

    private void jump(String number) {
        menu(app.jumpToNameCmd);
        // The jump form is held in the engine's private jumpForm field, so the wait compares
        // against that exact object rather than any Form.
        waitFor(() -> current() != null && current() == field(engine, "jumpForm"));
        Form form = (Form) current();
        assertEquals(Strings.jumpToChapterTitle, form.getTitle());
        ((TextField) form.get(0)).setString(number);
        press(engine, "gotoCommand", form);
    }

    @Test
    public void jumpOpensANumberFrom1To99AndRefusesTheRest() {
        open(1);
        jump("59");
        waitForName(59);
        assertEquals("The Restorer", GameEngine.title);

        // 0 and 100 lie just outside the valid 1 to 99 range and give name-not-found, while an
        // empty entry fails as a number; all three leave name 59 open, as the last assertion
        // checks.
        jump("0");
        assertEquals(Strings.nameNotFound, alertText());
        jump("100");
        assertEquals(Strings.nameNotFound, alertText());
        jump("");
        assertEquals(Strings.invalidNumber, alertText());
        assertEquals(59, GameEngine.currentChapter);
    }

    @Test
    public void everyAboutPageAndHelpOpenAndBackReturns() {
        String[] titles = {"About Allah's 99 Names", "Legal Rights", "Earn $$", "Buy Quran Reader Pro",
            "Promote Nova.example", "Support Nova.example", "Suggestions"};
        menu(app.aboutCmd);
        waitFor(() -> current() instanceof AboutCanvas);
        AboutCanvas about = (AboutCanvas) current();
        // FIRE opens the highlighted about page as a Form, and after Back, DOWN moves to the next
        // one, so the titles array must be in menu order.
        for (int page = 0; page < titles.length; page++) {
            serially(() -> about.keyPressed(key(Canvas.FIRE)));
            waitFor(() -> current() instanceof Form);
            assertEquals(titles[page], ((Form) current()).getTitle());
            press(about, "formBackCommand", current());
            waitFor(() -> current() == about);
            serially(() -> about.keyPressed(key(Canvas.DOWN)));
        }
        press(about, "backCommand", about);
        waitFor(() -> current() == engine);

        menu(app.helpCmd);
        waitFor(() -> current() instanceof Form);
        Form help = (Form) current();
        assertEquals(Strings.helpTitle, help.getTitle());
        // Help reuses the about text as the first item of its form.
        assertEquals(Strings.aboutText, ((StringItem) help.get(0)).getText());
        press(engine, "formBackCommand", help);
        waitFor(() -> current() == engine);
    }
}
