/*
 * Runs on its own thread over the names from current to last, reading each /bin/n.bin into one
 * buffer and scanning it line by line. Each match is added both to found and to the results List
 * in the same order, so a list index leads back to its name and entry. While it runs, this canvas
 * paints a progress bar. When it ends, run switches to the List if this canvas is still shown; if
 * the canvas is shown again later, paint switches to the List. Choosing a result calls
 * GameEngine.showResult with the stored name and entry.
 */
package app.search;

import app.names.GameEngine;
import app.names.Strings;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * Searches the names in scope (-1 for all) for the typed words, in the English lines, names and
 * meanings or in the Arabic lines, showing its progress; when done it hands over to the list of
 * results, where choosing one opens that name at its verse.
 */
public class SearchTask extends Canvas implements Runnable, CommandListener {
    private GameEngine game;
    private String words;
    private int scope;
    private int source;
    private boolean ignoreCase;
    /**
     * The name being searched, counted from 1; it also sizes the progress bar.
     */
    private int current;
    private boolean done = false;
    /** Name and verse entry of each result, in the order of the list. */
    private Vector found = new Vector();
    public List results;
    private final Command backCommand = new Command(Strings.backLabel, Command.BACK, 1);

    public SearchTask(GameEngine game, byte[] text, int scope, int source, boolean ignoreCase) {
        this.game = game;
        this.scope = scope;
        this.source = source;
        this.ignoreCase = ignoreCase;
        // A scope of -1 starts from name 1.
        current = scope < 0 ? 1 : scope;
        words = bytesToString(text, 0, game.textLength);
        if (ignoreCase) {
            // Lowering the words once here means matches only has to lower each line.
            words = words.toLowerCase();
        }
        results = new List(Strings.findInNamesLabel, List.IMPLICIT);
        results.addCommand(backCommand);
        results.setCommandListener(this);
    }

    /**
     * One char for each byte, so Windows-1256 text is compared byte for byte.
     */
    private static String bytesToString(byte[] bytes, int start, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (bytes[start + i] & 0xff);
        }
        return new String(chars);
    }

    public void run() {
        byte[] buffer = new byte[game.bufferSize];
        int last = scope < 0 ? 99 : scope;
        // Stops early once searchLimit results are found.
        for (int n = current; n <= last && found.size() < game.searchLimit; n++) {
            current = n;
            repaint();
            try {
                int length = game.readChapter(buffer,
                        getClass().getResourceAsStream("/bin/" + current + ".bin"));
                searchName(buffer, length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        done = true;
        // If another screen is current, it is left in place.
        if (game.display.getCurrent() == this) {
            game.display.setCurrent(results);
        }
    }

    /**
     * Goes through one name's file line by line; entries are counted by their Arabic lines, as
     * ChapterLoader counts them.
     */
    private void searchName(byte[] buffer, int length) {
        String name = GameEngine.chapterNames[current - 1];
        int entry = 0;
        boolean arabicFound = false;
        for (int start = 0, end; start < length; start = end + 1) {
            for (end = start; end < length && buffer[end] != '\n'; end++) {
            }
            String line = bytesToString(buffer, start, end - start);
            // Name lines are searched as the name followed by the text between the first pair of
            // quotes, in English only, and are stored with entry 0.
            if (line.startsWith("<s ")) {
                int quote = line.indexOf('"') + 1;
                if (source == 0 && matches(name + " " + line.substring(quote, line.indexOf('"', quote)))) {
                    add(name, 0);
                }
            } else if (line.startsWith("<r> ")) {
                // Each Arabic line counts one entry. For an Arabic search, it also decides whether
                // the "<a h=" line after it is added.
                entry++;
                arabicFound = source == 1 && matches(line.substring(4));
            } else if (line.startsWith("<a h=")) {
                int close = line.indexOf('>');
                int dash = line.indexOf('-');
                // && binds tighter than ||: an Arabic hit adds the line, and so does an English
                // match of the text after the tag.
                if (arabicFound || source == 0 && matches(line.substring(close + 1))) {
                    // For the line "<a h=12-3>...", the first dash is at 7 and the '>' at 9, so
                    // the label ends in "[3:12]".
                    add(name + " [" + line.substring(dash + 1, close) + ":"
                            + line.substring(5, dash) + "]", entry);
                }
            }
            // The limit is checked after every line, so no more than searchLimit results are kept.
            if (found.size() >= game.searchLimit) {
                return;
            }
        }
    }

    private void add(String label, int entry) {
        found.addElement(new int[] {current, entry});
        results.append(label, null);
    }

    /**
     * Any word, all words or the exact phrase, by the search rule.
     */
    private boolean matches(String line) {
        if (ignoreCase) {
            line = line.toLowerCase();
        }
        if (game.searchRule == 2) {
            // Rule 2 looks for the whole typed text as one substring.
            return line.indexOf(words) >= 0;
        }
        boolean any = false;
        boolean all = true;
        // Splits the words on single spaces; the empty pieces left by repeated spaces are skipped.
        for (int start = 0, end; start < words.length(); start = end + 1) {
            end = words.indexOf(' ', start);
            if (end < 0) {
                end = words.length();
            }
            if (end > start) {
                boolean found = line.indexOf(words.substring(start, end)) >= 0;
                any |= found;
                all &= found;
            }
        }
        // Rule 0 needs any word and rule 1 needs all of them. For "mercy kind" against a line
        // holding only "mercy", rule 0 matches and rule 1 doesn't. Text made only of spaces
        // matches nothing.
        return game.searchRule == 0 ? any : any && all;
    }

    protected void paint(Graphics g) {
        if (done) {
            game.display.setCurrent(results);
            return;
        }
        int width = getWidth();
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, getHeight());
        g.setColor(0);
        g.setFont(game.font);
        g.drawString("Searching " + GameEngine.chapterNames[current - 1], width >> 3,
                (getHeight() >> 1) - game.font.getHeight(), 0);
        g.drawRect(width >> 3, getHeight() >> 1, width - (width >> 2), 10);
        g.setColor(0x0000cc);
        // For example, a width of 240 draws a 180-wide frame at x 30; name 50 fills 50 * 177 / 99
        // = 89 pixels.
        g.fillRect((width >> 3) + 2, (getHeight() >> 1) + 2,
                current * (width - (width >> 2) - 3) / 99, 7);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            // The list index picks the same element in found, because add appends to both in step.
            int[] result = (int[]) found.elementAt(results.getSelectedIndex());
            game.showResult(result[0], result[1]);
        } else if (c == backCommand) {
            game.display.setCurrent(game);
        }
    }
}
