/*
 * Runs the app's search through the Phone helpers: English search from a form, Arabic search typed
 * on the on-screen keyboard, the options form, and SearchTask called directly. setUp resets the
 * engine's source, rule and limit fields, because earlier tests and the options form change them
 * and they persist for the run. Results are read as the strings of the List the task shows. A
 * selection is checked by the name, page and highlighted verse the reader ends up on.
 */
package app.names;

import static app.names.Phone.*;
import static org.junit.Assert.*;

import app.search.SearchCanvas;
import app.search.SearchTask;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class SearchTest {

    @Before
    public void setUp() {
        boot();
        engine.searchSource = 0;
        engine.searchRule = 0;
        engine.searchLimit = 50;
    }

    private static String[] items(List list) {
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getString(i);
        }
        return items;
    }

    /** Waits for the running search to show its results. */
    private static List results() {
        SearchTask task = engine.searchTask;
        // Captures the task first so the wait targets this search's List, even if
        // engine.searchTask is replaced later.
        waitFor(() -> current() == task.results);
        return task.results;
    }

    private void englishSearch(String text) {
        menu(app.searchCmd);
        waitFor(() -> current() != null && current() == field(engine, "searchForm"));
        Form form = (Form) current();
        assertEquals(Strings.findInNamesLabel, form.getTitle());
        ((TextField) form.get(0)).setString(text);
        press(engine, "okCommand", form);
    }

    @Test
    public void englishSearchListsNamesAndVersesAndOpensOneAtItsVerse() {
        englishSearch("ab");
        // Two characters are rejected with the too-short alert before any search runs.
        assertEquals(Strings.searchTooShort, alertText());

        englishSearch("merciful");
        List results = results();
        assertArrayEquals(new String[] {"Ar-Raheem", "Ar-Raheem [1:3]", "Ar-Raheem [2:163]",
            "Ar-Raheem [2:173]", "Ar-Raheem [59:22]"}, items(results));
        // Item 0 is the name match itself, so item 4 is its fourth verse, [59:22]; opening it
        // lands past page 1 with verse 4 highlighted.
        results.setSelectedIndex(4, true);
        serially(() -> engine.searchTask.commandAction(List.SELECT_COMMAND, results));
        waitForName(2);
        Phone.Recorder g = paint();
        assertTrue(g.strings.contains("[59:22]"));
        assertTrue(GameEngine.currentPage > 1);
        assertEquals(4, engine.highlightedVerse);

        menu(app.backCmd);
        waitFor(() -> current() == results);
        menu(app.indexCmd);
        menu(app.showLastResultsCmd);
        waitFor(() -> current() == results);
    }

    @Test
    public void showLastResultsWithNoSearchSaysSo() {
        engine.searchTask = null;
        menu(app.showLastResultsCmd);
        assertEquals("No search results yet", alertText());
    }

    /** Taps the keyboard cell that holds the given key. */
    private static void tap(SearchCanvas keyboard, int key) {
        int cell = 0;
        // Looks the key up in the keyboard layout the engine keeps, so callers pass byte value
        // minus 160; a key not on the keyboard would run past the array.
        while (engine.keyboardChars[cell] != key) {
            cell++;
        }
        // The keyboard is 144 pixels wide and centred, with 12 cells of 12 by 18 pixels per row
        // from y = 79. Subtraction binds tighter than >>, so on a 240-wide screen cell 13 is
        // tapped at x = 48 + 6 + 12 = 66, y = 97.
        int x = (engine.screenWidth - 144 >> 1) + 6 + cell % 12 * 12;
        int y = 79 + cell / 12 * 18;
        serially(() -> keyboard.pointerPressed(x, y));
    }

    private static SearchCanvas keyboard() {
        menu(app.searchCmd);
        // Waits for the canvas's private initialized flag so taps are not delivered before its
        // layout exists.
        waitFor(() -> current() instanceof SearchCanvas
                && Boolean.TRUE.equals(field(current(), "initialized")));
        return (SearchCanvas) current();
    }

    @Test
    public void arabicTypedOnTheKeyboardFindsItsVerses() {
        engine.searchSource = 1;
        SearchCanvas keyboard = keyboard();
        tap(keyboard, 0xC7 - 160);
        tap(keyboard, 0xE1 - 160);
        press(keyboard, "okCommand", keyboard);
        assertEquals(Strings.searchTooShort, alertText());

        keyboard = keyboard();
        // alef lam reh hah meem noon, with a wrong letter and a space deleted on the way
        int[] keys = {0xC7, 0xE1, 0xD1, 0xCD, 0xE3, 0xED, -2 + 160, -1 + 160, -1 + 160, 0xE4};
        for (int i = 0; i < keys.length; i++) {
            tap(keyboard, keys[i] - 160);
        }
        assertEquals(6, field(keyboard, "length"));
        // The typed length reaches the engine's textLength, which the search reads.
        waitFor(() -> engine.textLength == 6);
        press(keyboard, "okCommand", keyboard);
        assertArrayEquals(new String[] {"Ar-Rahman [1:3]", "Ar-Rahman [2:163]", "Ar-Rahman [55:1]",
            "Ar-Rahman [59:22]", "Ar-Raheem [1:3]", "Ar-Raheem [2:163]", "Ar-Raheem [59:22]"},
            items(results()));
    }

    @Test
    public void searchOptionsRefuseALimitOutside1To250() {
        menu(app.searchOptionsCmd);
        waitFor(() -> current() != null && current() == field(engine, "searchOptionsForm"));
        Form form = (Form) current();
        ((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(2, true);
        ((TextField) form.get(2)).setString("300");
        press(engine, "okCommand", form);
        assertEquals(Strings.searchLimitRange, alertText());
        // With the limit refused, none of the changed choices are applied either; a limit of 7
        // then applies all three.
        assertEquals(0, engine.searchSource);
        assertEquals(50, engine.searchLimit);

        ((TextField) form.get(2)).setString("7");
        press(engine, "okCommand", form);
        waitFor(() -> current() == engine);
        assertEquals(1, engine.searchSource);
        assertEquals(2, engine.searchRule);
        assertEquals(7, engine.searchLimit);
    }

    private static String[] search(String text, int scope, int rule, int limit, boolean ignoreCase) {
        engine.searchRule = rule;
        engine.searchLimit = limit;
        // The task runs on the test thread through run, so its results exist on return. textLength
        // is set by hand, as the keyboard does.
        engine.textLength = text.length();
        SearchTask task = new SearchTask(engine, text.getBytes(), scope, 0, ignoreCase);
        task.run();
        return items(task.results);
    }

    @Test
    public void searchRulesLimitCaseAndScope() {
        String[] any = search("gracious subduer", -1, 0, 50, true);
        assertEquals("Ar-Rahman", any[0]);
        assertEquals("Al-Qahhar", any[5]);
        // Rule 0 matches any word, rule 1 needs every word in one entry, and rule 2 needs the
        // words in the given order.
        assertEquals(0, search("gracious subduer", -1, 1, 50, true).length);
        assertEquals(5, search("most merciful", -1, 1, 50, true).length);
        assertEquals(4, search("merciful: named", -1, 2, 50, true).length);
        assertEquals(0, search("named merciful", -1, 2, 50, true).length);

        // The limit caps the list at 3 entries.
        assertEquals(3, search("named", -1, 0, 3, true).length);
        assertEquals(0, search("merciful", -1, 0, 50, false).length);
        assertEquals(5, search("Merciful", -1, 0, 50, false).length);

        // Scope 15 searches name 15 alone, while -1 searches every name.
        String[] scoped = search("named", 15, 0, 250, true);
        assertEquals(5, scoped.length);
        for (int i = 0; i < scoped.length; i++) {
            assertTrue(scoped[i].startsWith("Al-Qahhar ["));
        }
    }
}
