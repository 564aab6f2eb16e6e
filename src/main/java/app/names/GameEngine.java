/*
 * Runs the app's main Canvas. On its first start it loads the fonts, the glyph strip, the number
 * of files for each name and the shaped Arabic titles, then shows the index of the 99 names.
 * Opening a name sets currentChapter and hands layout to ChapterLoader, which fills the static
 * line, verse and page tables; paint passes those tables to VerseRenderer once chapterReady is
 * set. Menu actions open Forms built by dialog, and commandAction answers all of them: it updates
 * the settings, saves them through RecordStorage and returns to this screen. shapeChar and
 * drawGlyphs turn Windows-1256 Arabic into glyph codes and draw them right to left from one image
 * strip.
 */
package app.names;

import app.audio.AudioPlayer;
import app.audio.PlaybackControl;
import app.bookmark.BookmarkCanvas;
import app.reader.ChapterLoader;
import app.reader.VerseRenderer;
import app.search.SearchCanvas;
import app.search.SearchTask;
import app.storage.RecordStorage;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

/**
 * The main screen: the index of the 99 names, or the name being read with its verses. Menu
 * commands reach it through AllahsNames; its own dialogs report back to commandAction here.
 */
public class GameEngine extends Canvas implements CommandListener {

    /**
     * Layout of the open name, filled by ChapterLoader: the section bytes, one entry per screen
     * line (entries start at index 1) and the first line of each page and of each verse.
     */
    public static byte[] chapterBytes = null;
    public static int bytesRead = 0;
    public static int entryCount = 0;
    public static int[] entryPacked = new int[300];
    public static short[] entrySections = new short[300];
    public static short[] entryVerses = new short[300];
    public static char[] entryTypes = new char[300];
    public static short[] verseStarts = new short[300];
    public static int[] verseRefs = new int[300];
    public static short[] pageStarts = new short[300];
    /**
     * Number of files for each name, at index n-1 for name n. start() counts them, and the value
     * is 1 when only /bin/n.bin exists.
     */
    public static int[] sectionCounts = new int[99];
    public static int pageCount = 1;
    public static int titleStart = 0;
    public static int titleEnd = 0;
    public static int verseTotal = 0;
    public static String title = null;
    public static boolean chapterReady = false;
    public static boolean finished = false;
    public static boolean busy = false;
    /**
     * The highlighted row of the index, counted from 1. A value below 1 means no name is chosen,
     * and showDetails refuses to open one then.
     */
    public static int selected = 1;

    public static int currentChapter = 1;
    /**
     * Counted from 1; goToPage keeps it within 1..pageCount.
     */
    public static int currentPage = 1;
    public static int lastChapter = 1;
    public static boolean overlayShown = false;
    public static boolean readingView = false;
    public static boolean chapterReset = false;

    /**
     * Width of each character of the byte range in labelFont, for the line breaking and the
     * title in ChapterLoader.
     */
    public static int[] charWidths = new int[256];

    /**
     * Index n-1 holds name n. The index rows, the search labels and the search progress text all
     * read it with that offset.
     */
    public static String[] chapterNames = {"Ar-Rahman", "Ar-Raheem", "Al-Malik", "Al-Quddus",
        "As-Salam", "Al-Mu'min", "Al-Muhaymin", "Al-Aziz", "Al-Jabbar", "Al-Mutakabbir", "Al-Khaliq",
        "Al-Bari", "Al-Musawwir", "Al-Ghaffar", "Al-Qahhar", "Al-Wahhab", "Ar-Razzaq", "Al-Fattah",
        "Al-Alim", "Al-Qabid", "Al-Basit", "Al-Khafid", "Ar-Rafi", "Al-Mu'izz", "Al-Muzill",
        "As-Sami", "Al-Basir", "Al-Hakam", "Al-Adl", "Al-Latif", "Al-Khabir", "Al-Halim", "Al-Azim",
        "Al-Ghafur", "Ash-Shakur", "Al-Ali", "Al-Kabir", "Al-Hafiz", "Al-Muqit", "Al-Hasib",
        "Al-Jalil", "Al-Karim", "Ar-Raqib", "Al-Mujib", "Al-Wasi", "Al-Hakim", "Al-Wadud",
        "Al-Majid", "Al-Ba'ith", "Ash-Shahid", "Al-Haqq", "Al-Wakil", "Al-Qawiyy", "Al-Matin",
        "Al-Wali", "Al-Hamid", "Al-Muhsi", "Al-Mubdi", "Al-Mu'id", "Al-Muhyi", "Al-Mumit", "Al-Hayy",
        "Al-Qayyum", "Al-Wajid", "Al-Maajid", "Al-Wahid", "Al-Ahad", "As-Samad", "Al-Qadir",
        "Al-Muqtadir", "Al-Muqaddim", "Al-Mu'akhkhir", "Al-Awwal", "Al-Akhir", "Az-Zahir",
        "Al-Batin", "Al-Waali", "Al-Muta'ali", "Al-Barr", "At-Tawwab", "Al-Muntaqim", "Al-Afuww",
        "Ar-Ra'uf", "Malik-ul-Mulk", "Dhul-Jalali wal-Ikram", "Al-Muqsit", "Al-Jami", "Al-Ghani",
        "Al-Mughni", "Al-Mani", "Ad-Darr", "An-Nafi", "An-Nur", "Al-Hadi", "Al-Badi", "Al-Baqi",
        "Al-Warith", "Ar-Rashid", "As-Sabur"};

    /**
     * Each name's Arabic from /bin/names.bin, already shaped into glyphs.
     */
    public static byte[][] titleGlyphs = new byte[99][];
    /**
     * Once start() has built titleGlyphs[n], this holds its length.
     */
    public int[] titleGlyphCounts = new int[99];

    /**
     * Joining class of the Windows-1256 bytes 0xC1 to 0xED: 0 joins neither side, 1 joins only
     * the letter before it, 2 joins both sides.
     */
    private static final String JOINING = "011112121222221111222202222222202022210000012";
    /**
     * The four alef bytes that fuse with a lam before them. An alef's position in this string
     * picks its lam-alef glyph pair.
     */
    private static final String ALEFS = "\u00C2\u00C3\u00C5\u00C7";
    /**
     * Glyph codes: b - 160 is the isolated form of byte b, then three forms (final, initial,
     * medial) for each byte from 0xC1, then lam-alef (isolated, final) for each alef, then space.
     */
    private static final int FORMS = 96;
    /**
     * 96 + 3 * 45 = 231: the lam-alef pairs come right after the three forms of the 45 bytes
     * 0xC1..0xED, and 231 + 4 * 2 = 239 is SPACE_GLYPH.
     */
    private static final int LAM_ALEF = 231;
    private static final int SPACE_GLYPH = 239;
    private static final int GLYPH_WIDTH = 8;
    /**
     * zoom indexes this array, and zoom(int) ignores any level outside 0..2.
     */
    private static final int[] ZOOM_SIZES = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};

    public AllahsNames commands;
    public Display display;
    public ChapterLoader sectionLoader = null;
    public SearchTask searchTask = null;
    private VerseRenderer renderer;
    private ScrollBar scrollBar = null;
    private PlaybackControl song;

    public int loadedSection = 1;
    /**
     * Translation display, in the option order of showTranslationSettings: 0 both languages, 1
     * English only, 2 Arabic only.
     */
    public int mode = 0;
    /**
     * readChapter reads at most this many bytes of a resource into a buffer of this size.
     */
    public int bufferSize = 8192;
    public boolean dirty = false;
    public boolean loaded = false;
    public boolean useReverse = false;

    public int screenWidth;
    public int screenHeight;
    public Font font;
    public Font labelFont;
    public Font titleFont;
    public Font subtitleFont;
    public Font hintFont;
    public Font messageFont;
    public int titleHeight;
    public int subtitleHeight;
    public int hintHeight;
    public int lineHeight;
    public int labelWidth;
    public int textX;
    public int leftPad;
    public int rightPad;
    public int bottomPad = 2;
    public int contentTop;
    public int scrollbarWidth;
    private int zoom = 0;

    /**
     * Index layout set in start(): each row is the small font's height plus 2, rows begin below
     * the title bar, and indexRows counts the whole rows that fit.
     */
    int rowHeight;
    int indexTop;
    int indexRows;

    public Image cursorImage;
    public Image titleImage;
    public Image speakerOnIcon;
    public Image speakerOffIcon;
    private Image glyphStrip;
    public Image[] charImages = new Image[96];
    public int[] keyboardChars = {39, 40, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 56,
        57, 58, 59, 61, 62, 63, 65, 67, 68, 69, 70, 77, 33, 34, 35, 37, 36, 38, -1, -2, 76, 41, 60};
    public byte[] glyphBuffer = new byte[300];

    public String emptyMessage = Strings.aboutText;
    /**
     * -1 means no verse is highlighted; showResult sets it to a verse entry.
     */
    public int highlightedVerse = -1;
    public char[] lineCache = null;
    public int cursorLine = 1;
    /**
     * Set when the zoom or the translation mode changes, so that the open name is laid out again
     * at the new size or in the new mode.
     */
    public boolean reloadPending = false;
    /**
     * showResult sets this together with pendingPage, so the page of the found verse can be shown
     * after the background layout.
     */
    public boolean pageJumpPending = false;
    public int pendingPage = 1;
    public boolean listShown = true;
    public boolean textShown = false;
    public boolean speakerOn = false;
    public int volume = 8;

    public byte[] searchText = null;
    public byte[] searchGlyphs = null;
    public int textLength = 0;
    /**
     * -1 searches every name; otherwise this holds the number of the one name to search.
     */
    public int searchScope = -1;
    /**
     * 0 for English and 1 for Arabic, in the order of the options form.
     */
    public int searchSource = 0;
    /**
     * 0 any word, 1 all words, 2 exact phrase, in the order of the options form.
     */
    public int searchRule = 0;
    /**
     * A search stops at this many results; the options form accepts 1 to 250.
     */
    public int searchLimit = 50;
    public boolean searchAll = true;
    public boolean searchOpen = false;

    /**
     * commandAction tells the dialogs apart by the Form that sent the command, so OK and Go to are
     * handled the same way.
     */
    private final Command okCommand = new Command(Strings.okLabel, Command.OK, 1);
    private final Command gotoCommand = new Command(Strings.gotoLabel, Command.OK, 1);
    private final Command cancelCommand = new Command(Strings.cancelLabel, Command.CANCEL, 2);
    private final Command formBackCommand = new Command(Strings.backLabel, Command.BACK, 2);
    private Form jumpForm = null;
    private Form translationForm = null;
    private Form searchOptionsForm = null;
    private Form searchForm = null;
    private Form songForm = null;

    public GameEngine(Display display, AllahsNames commands) {
        this.display = display;
        this.commands = commands;
    }

    /**
     * Runs again after a pause; only the first run builds the screen.
     */
    public void start() throws IOException {
        // scrollBar is assigned near the start of a first run, so a non-null value means start has
        // already run.
        if (scrollBar != null) {
            repaint();
            return;
        }
        screenWidth = getWidth();
        screenHeight = getHeight();
        scrollBar = new ScrollBar(screenWidth, screenHeight);
        scrollbarWidth = scrollBar.getBarWidth();
        renderer = new VerseRenderer(this);
        song = new AudioPlayer("/song.mid", PlaybackControl.FORMAT_MIDI);

        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        subtitleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        hintFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
        messageFont = font;
        titleHeight = titleFont.getHeight();
        subtitleHeight = subtitleFont.getHeight();
        hintHeight = hintFont.getHeight();
        // For example, with title, subtitle and hint heights of 15, 12 and 12, this gives 26 + 15
        // + 1 + 12 + 1 + 12 + 3 = 70.
        contentTop = 26 + titleHeight + 1 + subtitleHeight + 1 + hintHeight + 3;
        rowHeight = font.getHeight() + 2;
        indexTop = rowHeight + 2;
        // For example, a 320-pixel screen and a 14-pixel font give rowHeight 16, indexTop 18 and
        // indexRows (320 - 18) / 16 = 18.
        indexRows = (screenHeight - indexTop) / rowHeight;

        cursorImage = Image.createImage(Strings.selectorImagePath);
        titleImage = Image.createImage(Strings.titleImagePath);
        speakerOnIcon = Image.createImage("/images/speaker_on.png");
        speakerOffIcon = Image.createImage("/images/speaker_off.png");
        glyphStrip = Image.createImage("/images/glyphs.png");
        // Slot 0 is left null. Slot i is the strip cell at x = i * GLYPH_WIDTH.
        for (int i = 1; i < 96; i++) {
            charImages[i] = Image.createImage(glyphStrip, i * GLYPH_WIDTH, 0, GLYPH_WIDTH,
                    glyphStrip.getHeight(), Sprite.TRANS_NONE);
        }

        // A name's text may run over several files: /bin/n.bin, then /bin/n-1.bin and so on.
        for (int n = 1; n <= 99; n++) {
            // count starts at 1 for /bin/n.bin itself and stops at the first missing numbered
            // file. For example, if /bin/5-1.bin and /bin/5-2.bin exist, sectionCounts[4] becomes
            // 3.
            int count = 1;
            while (getClass().getResourceAsStream("/bin/" + n + "-" + count + ".bin") != null) {
                count++;
            }
            sectionCounts[n - 1] = count;
        }

        byte[] names = new byte[bufferSize];
        int length = readChapter(names, getClass().getResourceAsStream("/bin/names.bin"));
        // Carries the lam-alef state from one shapeChar call to the next, so the alef after a lam
        // is dropped.
        boolean[] ligature = new boolean[1];
        // Each line feed ends one name's line. Bytes after the last line feed and any lines past
        // the 99th are never shaped.
        for (int i = 0, start = 0, n = 0; i < length && n < 99; i++) {
            if (names[i] == '\n') {
                // The raw line length is an upper bound, because shapeChar gives at most one glyph
                // per byte and 0 for the bytes it drops.
                byte[] glyphs = new byte[i - start];
                int count = 0;
                for (int j = start; j < i; j++) {
                    // Passing i - 1 as last keeps the joining tests from looking across the line
                    // feed into the next name.
                    int glyph = shapeChar(j, names, ligature, i - 1);
                    if (glyph != 0) {
                        glyphs[count++] = (byte) glyph;
                    }
                }
                // Trims the array to the glyphs actually produced.
                titleGlyphs[n] = new byte[count];
                System.arraycopy(glyphs, 0, titleGlyphs[n], 0, count);
                titleGlyphCounts[n++] = count;
                start = i + 1;
            }
        }

        Command[] menu = {commands.saveBookmarkCmd, commands.indexCmd, commands.showDetailsCmd,
            commands.playSongCmd, commands.songSettingsCmd, commands.gotoBookmarkCmd,
            commands.searchCmd, commands.showLastResultsCmd, commands.searchOptionsCmd,
            commands.gotoStartCmd, commands.gotoEndCmd, commands.jumpToNameCmd, commands.zoomInCmd,
            commands.zoomOutCmd, commands.helpCmd, commands.translationSettingsCmd,
            commands.aboutCmd};
        for (int i = 0; i < menu.length; i++) {
            addCommand(menu[i]);
        }

        // Stored values replace the field defaults. The zoom must be read before setMetrics uses
        // it.
        mode = readSetting("mode", mode);
        zoom = readSetting("zoom", zoom);
        searchSource = readSetting("searchSource", searchSource);
        searchRule = readSetting("searchRule", searchRule);
        searchLimit = readSetting("searchLimit", searchLimit);
        volume = readSetting("volume", volume);
        // labelFont is set last: paint waits for it
        setMetrics();
        showIndex();
    }

    /**
     * findRecord's result holds the saved value as a string at slot 1; a key that was never saved
     * keeps the default. A stored value that isn't a number makes parseInt throw out of start.
     */
    private static int readSetting(String key, int value) {
        Object[] record = RecordStorage.findRecord(key);
        return record == null ? value : Integer.parseInt((String) record[1]);
    }

    /**
     * Writes every setting each time, as decimal strings that readSetting parses back.
     */
    private void saveSettings() {
        RecordStorage.saveValue("mode", "" + mode);
        RecordStorage.saveValue("zoom", "" + zoom);
        RecordStorage.saveValue("searchSource", "" + searchSource);
        RecordStorage.saveValue("searchRule", "" + searchRule);
        RecordStorage.saveValue("searchLimit", "" + searchLimit);
        RecordStorage.saveValue("volume", "" + volume);
    }

    /**
     * Everything that follows the verse font: character widths, line height, label width and
     * where the verse text starts.
     */
    private void setMetrics() {
        // Zoom levels 0, 1 and 2 pick the small, medium and large font.
        labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, ZOOM_SIZES[zoom]);
        for (int c = 0; c < 256; c++) {
            // Widths are kept only for chars 0..255, the byte range of the text.
            charWidths[c] = labelFont.charWidth((char) c);
        }
        lineHeight = labelFont.getHeight();
        // Leaves room for a verse label with three digits on each side; the verse text starts 4
        // pixels after it.
        labelWidth = labelFont.stringWidth("[000:000]");
        textX = labelWidth + 4;
        leftPad = textX;
        rightPad = scrollbarWidth + 3;
    }

    /**
     * Reads the whole stream into the buffer and returns the number of bytes read.
     */
    public int readChapter(byte[] buffer, InputStream in) throws IOException {
        int count = 0;
        int read;
        // read returns -1 at the end of the stream, so the loop ends there or when the buffer is
        // full. With a full buffer, the rest of the stream is left unread.
        while (count < buffer.length && (read = in.read(buffer, count, buffer.length - count)) > 0) {
            count += read;
        }
        return count;
    }

    protected void paint(Graphics g) {
        // AllahsNames shows this screen before start() has built it.
        if (labelFont == null) {
            return;
        }
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (listShown || finished) {
            drawIndex(g);
            // The index page count is the ceiling of 99 / indexRows. For example, 18 rows give (99
            // + 17) / 18 = 6 pages.
            scrollBar.setPageCount((99 + indexRows - 1) / indexRows);
            scrollBar.setPage(indexPage());
        } else if (chapterReady) {
            // a name being laid out in the background is not drawn until it is ready
            renderer.drawScreen(g);
            scrollBar.setPageCount(pageCount);
            scrollBar.setPage(currentPage);
        }
        scrollBar.paintBar(g);
    }

    private void drawIndex(Graphics g) {
        g.setColor(12829635);
        // Fills the title bar above the rows.
        g.fillRect(0, 0, screenWidth, indexTop - 2);
        g.setFont(font);
        g.setColor(0);
        g.drawString(Strings.appTitle, 2, 1, Graphics.TOP | Graphics.LEFT);
        // The page that holds selected decides which rows are drawn, so the cursor row is on
        // screen whenever a name is selected.
        int first = (indexPage() - 1) * indexRows;
        for (int i = first; i < first + indexRows && i < 99; i++) {
            int y = indexTop + (i - first) * rowHeight;
            if (i + 1 == selected) {
                // Centres the cursor in its row. Here - binds tighter than >>, so the spare height
                // rowHeight minus the image height is halved.
                g.drawImage(cursorImage, 0, y + (rowHeight - cursorImage.getHeight() >> 1),
                        Graphics.TOP | Graphics.LEFT);
            }
            g.drawString((i + 1) + ". " + chapterNames[i], 6, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private int indexPage() {
        // A selection below 1 counts as name 1, giving page 1. For example, with 18 rows, name 19
        // is on page (19 - 1) / 18 + 1 = 2.
        return (selected < 1 ? 0 : selected - 1) / indexRows + 1;
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // In the index, UP and DOWN move the selection within 1..99 and FIRE opens the name. When
        // reading, UP and DOWN turn the page.
        if (listShown || finished) {
            if (action == UP && selected > 1) {
                selected--;
            } else if (action == DOWN && selected < 99) {
                // The max lifts a negative selection straight to 1. For example, -1 becomes 1
                // rather than 0.
                selected = Math.max(selected + 1, 1);
            } else if (action == FIRE) {
                showDetails();
            }
        } else if (action == UP) {
            goToPage(currentPage - 1);
        } else if (action == DOWN) {
            goToPage(currentPage + 1);
        }
        repaint();
    }

    protected void pointerPressed(int x, int y) {
        boolean index = listShown || finished;
        // A tap in the scroll bar picks a page. In the index it selects that page's first name:
        // page 3 with 18 rows gives name 37.
        if (scrollBar.isBeyondStart(x, y)) {
            int page = scrollBar.pageForPosition(y);
            if (index) {
                selected = (page - 1) * indexRows + 1;
            } else {
                goToPage(page);
            }
        } else if (index && y >= indexTop) {
            // Finds the row under the pointer. For example, on page 2 with 18 rows and rowHeight
            // 16, y = indexTop + 40 gives 18 + 2 + 1 = 21.
            int n = (indexPage() - 1) * indexRows + (y - indexTop) / rowHeight + 1;
            // Empty rows past name 99 on the last page are ignored.
            if (n <= 99) {
                selected = n;
            }
        }
        repaint();
    }

    /**
     * Returns the glyph for text[i], shaped by whether the letters around it within 0..last join
     * it. A lam before an alef becomes one lam-alef glyph and sets ligature[0], and that alef then
     * gives 0, as do line feeds, other ASCII and vowel marks.
     */
    public int shapeChar(int i, byte[] text, boolean[] ligature, int last) {
        int b = text[i] & 0xff;
        if (b == ' ') {
            return SPACE_GLYPH;
        }
        // Line feeds, other ASCII and vowel marks (0xF0 and up) give no glyph.
        if (b < 0xA1 || b >= 0xF0) {
            return 0;
        }
        if (ligature[0] && ALEFS.indexOf((char) b) >= 0) {
            ligature[0] = false;
            return 0;
        }
        int type = joining(b);
        if (type == 0) {
            // Non-joining bytes, including 0xA1..0xC0, use their isolated glyph b - 160. For
            // example, 0xC1 gives 33.
            return b - 160;
        }
        // A letter is joined from before only when the letter before it joins on both sides (class
        // 2); a class-1 letter does not reach forward.
        boolean joinsBefore = joining(neighbour(text, i, -1, last)) == 2;
        int next = neighbour(text, i, 1, last);
        // For the lam byte 0xE1 followed by alef 0xC7 (position 3), when the letter before joins:
        // 231 + 3 * 2 + 1 = 238.
        if (b == 0xE1 && ALEFS.indexOf((char) next) >= 0) {
            ligature[0] = true;
            return LAM_ALEF + ALEFS.indexOf((char) next) * 2 + (joinsBefore ? 1 : 0);
        }
        // Form 1 is final (joined only before), 2 is initial (joins only the next letter) and 3 is
        // medial. For example, 0xC8 between two class-2 letters gives 96 + 3 * 7 + 3 - 1 = 119.
        int form = (joinsBefore ? 1 : 0) + (type == 2 && joining(next) > 0 ? 2 : 0);
        return form == 0 ? b - 160 : FORMS + 3 * (b - 0xC1) + form - 1;
    }

    private static int joining(int b) {
        // Bytes outside 0xC1..0xED, including the 0 from neighbour at a line edge, count as
        // non-joining.
        return (b >= 0xC1 && b <= 0xED) ? JOINING.charAt(b - 0xC1) - '0' : 0;
    }

    /**
     * The nearest byte before (step -1) or after (step 1) i within 0..last that is not a vowel
     * mark, or 0 when there is none.
     */
    private static int neighbour(byte[] text, int i, int step, int last) {
        for (i += step; i >= 0 && i <= last; i += step) {
            // Only vowel marks are skipped. A space or any other byte is returned, and its joining
            // class then decides.
            if ((text[i] & 0xff) < 0xF0) {
                return text[i] & 0xff;
            }
        }
        return 0;
    }

    /**
     * Draws glyphs 0..last from right to left, the first ending at rightX, and returns the left
     * edge of the last one.
     */
    public int drawGlyphs(Graphics g, byte[] glyphs, int last, int y, boolean clear, int rightX) {
        // For example, three glyphs (last 2) ending at rightX 100 give leftX 76; glyph 0 is drawn
        // at 92 and glyph 2 at 76.
        int leftX = rightX - GLYPH_WIDTH * (last + 1);
        if (clear) {
            g.setColor(0xffffff);
            g.fillRect(leftX, y, rightX - leftX, glyphStrip.getHeight());
        }
        for (int i = 0; i <= last; i++) {
            int glyph = glyphs[i] & 0xff;
            // Space glyphs draw nothing and leave the background, which is white only when clear
            // is set.
            if (glyph != SPACE_GLYPH) {
                g.drawRegion(glyphStrip, glyph * GLYPH_WIDTH, 0, GLYPH_WIDTH, glyphStrip.getHeight(),
                        Sprite.TRANS_NONE, rightX - GLYPH_WIDTH * (i + 1), y, Graphics.TOP | Graphics.LEFT);
            }
        }
        return leftX;
    }

    /**
     * Shows an alert over the current screen and returns to that screen.
     */
    public void showAlert(String message, String title, int type) {
        // Type 1 shows an error alert; any other type shows an info alert.
        Alert alert = new Alert(title, message, null, type == 1 ? AlertType.ERROR : AlertType.INFO);
        display.setCurrent(alert, display.getCurrent());
    }

    /**
     * Lays out currentChapter on the calling thread, from page 1.
     */
    public void loadChapter() {
        // Calls run() directly, so the tables are filled when this returns; showResult relies on
        // that to find the page of a verse.
        currentPage = 1;
        sectionLoader = new ChapterLoader(this, display, screenWidth, screenHeight, 1);
        sectionLoader.run();
    }

    /**
     * Lays out currentChapter in the background behind the loader's progress screen, which hands
     * this screen back when it is done or cancelled. The loader changes this screen's commands
     * from its thread, so it starts only once the display has handled the screen changes queued
     * before it, such as this screen shown by a layout just before (BookmarkCanvas, showResult).
     */
    public void reloadText() {
        currentPage = 1;
        // Makes paint skip the name until the new layout is ready, instead of drawing a
        // half-filled table.
        chapterReady = false;
        final ChapterLoader loader = new ChapterLoader(this, display, screenWidth, screenHeight, 1);
        sectionLoader = loader;
        display.setCurrent(loader);
        display.callSerially(new Runnable() {
            public void run() {
                new Thread(loader).start();
            }
        });
    }

    /**
     * Opens name n (1 to 99); any other number is ignored.
     */
    public void openName(int n) {
        if (n < 1 || n > 99) {
            return;
        }
        currentChapter = n;
        selected = n;
        // Clearing listShown and finished switches paint and the key handlers to the reading view.
        listShown = false;
        finished = false;
        highlightedVerse = -1;
        reloadText();
    }

    /**
     * Opens name n at the page that holds its verse entry, with that verse highlighted.
     */
    public void showResult(int n, int entry) {
        currentChapter = n;
        // Lays the name out first on this thread, only to read its page and verse tables.
        loadChapter();
        int page = pageCount;
        while (page > 1 && pageStarts[page] > verseStarts[entry]) {
            page--;
        }
        addCommand(commands.backCmd);
        // openName lays the name out again in the background from page 1, so the found page has to
        // be applied later through pageJumpPending.
        openName(n);
        // after openName: a paint of the first layout could use the jump up before reloadText
        pendingPage = page;
        pageJumpPending = true;
        // Set after openName because openName clears it to -1.
        highlightedVerse = entry;
    }

    public void goToPage(int page) {
        // For example, page 0 becomes 1 and pageCount + 1 becomes pageCount.
        currentPage = Math.max(1, Math.min(page, pageCount));
        repaint();
    }

    public void showIndex() {
        listShown = true;
        // The next and previous commands are removed while the index is shown.
        removeCommand(commands.nextCmd);
        removeCommand(commands.prevCmd);
        display.setCurrent(this);
        repaint();
    }

    public void showDetails() {
        if (selected < 1) {
            showAlert(Strings.selectNameFirst, Strings.appTitle, 1);
        } else {
            openName(selected);
        }
    }

    public void gotoStart() {
        goToPage(1);
    }

    public void gotoEnd() {
        goToPage(pageCount);
    }

    public void jumpToName() {
        jumpForm = dialog(Strings.jumpToChapterTitle, gotoCommand);
        // commandAction reads this field as item 0 of jumpForm.
        jumpForm.append(new TextField(Strings.enterChapterPrompt, "", 3, TextField.NUMERIC));
    }

    public void saveBookmark() {
        display.setCurrent(new BookmarkCanvas(this, 2));
    }

    public void gotoBookmark() {
        display.setCurrent(new BookmarkCanvas(this, 1));
    }

    public void showAbout() {
        display.setCurrent(new AboutCanvas(this));
    }

    public void showHelp() {
        Form help = new Form(Strings.helpTitle);
        help.append(Strings.aboutText);
        help.addCommand(formBackCommand);
        help.setCommandListener(this);
        display.setCurrent(help);
    }

    public void zoomIn() {
        zoom(zoom + 1);
    }

    public void zoomOut() {
        zoom(zoom - 1);
    }

    private void zoom(int level) {
        // Out-of-range levels are ignored, so zooming in at the large size does nothing.
        if (level < 0 || level >= ZOOM_SIZES.length) {
            return;
        }
        zoom = level;
        setMetrics();
        saveSettings();
        // setMetrics has already changed the widths and line height, so the open name must be laid
        // out again.
        reloadPending = true;
        repaint();
    }

    public void showTranslationSettings() {
        translationForm = dialog(Strings.translationSettingsTitle, okCommand);
        ChoiceGroup options = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE, new String[] {
            Strings.bothLanguagesOption, Strings.englishOnlyOption, Strings.arabicOnlyOption}, null);
        // mode is used as the option index here, so it must be 0..2.
        options.setSelectedIndex(mode, true);
        translationForm.append(options);
    }

    public void showSearchOptions() {
        searchOptionsForm = dialog(Strings.searchOptionsTitle, okCommand);
        ChoiceGroup language = new ChoiceGroup(Strings.searchLanguageLabel, ChoiceGroup.EXCLUSIVE,
                new String[] {Strings.englishLabel, Strings.arabicLabel}, null);
        language.setSelectedIndex(searchSource, true);
        ChoiceGroup rule = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE, new String[] {
            Strings.anyWordOption, Strings.allWordsOption, Strings.exactPhraseOption}, null);
        rule.setSelectedIndex(searchRule, true);
        // commandAction reads these items by position: 0 is the language, 1 the rule and 2 the
        // limit field.
        searchOptionsForm.append(language);
        searchOptionsForm.append(rule);
        searchOptionsForm.append(new TextField(Strings.searchLimitLabel, "" + searchLimit, 3,
                TextField.NUMERIC));
    }

    /**
     * Arabic is typed on the SearchCanvas keyboard; English in a text field.
     */
    public void search(boolean all) {
        searchAll = all;
        if (searchSource == 1) {
            display.setCurrent(new SearchCanvas(this));
        } else {
            searchForm = dialog(Strings.findInNamesLabel, okCommand);
            searchForm.append(new TextField(Strings.searchStringLabel, "", 30, TextField.ANY));
        }
    }

    /**
     * Shows the last search's results again.
     */
    public void goBack() {
        // Until searchTask holds a search, there are no results to show again.
        if (searchTask == null) {
            showAlert("No search results yet", Strings.findInNamesLabel, 2);
        } else {
            display.setCurrent(searchTask);
        }
    }

    public void playSong() {
        // Applies the saved volume before playing.
        song.setVolume(volume);
        song.play();
        speakerOn = true;
        // Swaps the commands so the menu offers only the opposite action.
        removeCommand(commands.playSongCmd);
        addCommand(commands.stopSongCmd);
        repaint();
    }

    public void stopSong() {
        song.stop();
        speakerOn = false;
        removeCommand(commands.stopSongCmd);
        addCommand(commands.playSongCmd);
        repaint();
    }

    public void showSongSettings() {
        songForm = dialog(commands.songSettingsCmd.getLabel(), okCommand);
        // An interactive gauge from 0 to 10 that starts at the saved volume.
        songForm.append(new Gauge("Volume", true, 10, volume));
    }

    /**
     * Makes a Form with the given command and Cancel, listened to here, and shows it.
     */
    private Form dialog(String title, Command command) {
        Form form = new Form(title);
        form.addCommand(command);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        // The form is shown before the caller appends its items.
        display.setCurrent(form);
        return form;
    }

    public void commandAction(Command c, Displayable d) {
        // Cancel and Back from any form return here without reading the form's fields.
        if (c == cancelCommand || c == formBackCommand) {
            display.setCurrent(this);
        } else if (d == jumpForm) {
            try {
                // An empty or non-numeric entry throws and shows the invalid-number alert, which
                // then returns to the form.
                int n = Integer.parseInt(((TextField) jumpForm.get(0)).getString());
                if (n < 1 || n > 99) {
                    showAlert(Strings.nameNotFound, Strings.jumpToChapterTitle, 1);
                } else {
                    openName(n);
                }
            } catch (NumberFormatException e) {
                showAlert(Strings.invalidNumber, Strings.jumpToChapterTitle, 1);
            }
        } else if (d == translationForm) {
            mode = ((ChoiceGroup) translationForm.get(0)).getSelectedIndex();
            saveSettings();
            // The mode is saved, and the open name is laid out again in the chosen languages.
            reloadPending = true;
            display.setCurrent(this);
        } else if (d == searchOptionsForm) {
            // limit stays 0 when the text doesn't parse, so an empty field also gets the range
            // alert while the form stays open.
            int limit = 0;
            try {
                limit = Integer.parseInt(((TextField) searchOptionsForm.get(2)).getString());
            } catch (NumberFormatException e) {
            }
            if (limit < 1 || limit > 250) {
                showAlert(Strings.searchLimitRange, Strings.invalidLimit, 1);
                return;
            }
            searchLimit = limit;
            searchSource = ((ChoiceGroup) searchOptionsForm.get(0)).getSelectedIndex();
            searchRule = ((ChoiceGroup) searchOptionsForm.get(1)).getSelectedIndex();
            saveSettings();
            display.setCurrent(this);
        } else if (d == searchForm) {
            String text = ((TextField) searchForm.get(0)).getString();
            // Entries shorter than 3 chars are refused and the form stays open.
            if (text.length() < 3) {
                showAlert(Strings.searchTooShort, Strings.invalidSearch, 1);
                return;
            }
            // getBytes uses the platform's default encoding, and SearchTask compares the result
            // byte for byte.
            searchText = text.getBytes();
            textLength = searchText.length;
            // searchAll true gives -1, which searches every name; otherwise only the open name is
            // searched.
            searchScope = searchAll ? -1 : currentChapter;
            searchTask = new SearchTask(this, searchText, searchScope, searchSource, true);
            // The progress canvas is made current before the thread starts, so run's check for the
            // current screen can find it.
            display.setCurrent(searchTask);
            new Thread(searchTask).start();
        } else if (d == songForm) {
            // The new volume applies right away and is saved.
            volume = ((Gauge) songForm.get(0)).getValue();
            song.setVolume(volume);
            saveSettings();
            display.setCurrent(this);
        }
    }
}
