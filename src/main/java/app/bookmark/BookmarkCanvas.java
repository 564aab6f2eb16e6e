/*
 * Lists five bookmark slots kept as records in a record store and lets the user move a cursor over
 * them. In mode 1 it jumps the reader to the saved chapter and page, and in mode 2 it saves the
 * current chapter and page into the chosen slot. The constructor starts a thread whose run() maps
 * slots to record ids through loadSlots and then sets loaded, so paint draws nothing before that.
 * Keys and the Select command lead to gotoSlot or saveSlot. Saving over a filled slot first shows
 * a Yes/No form, and Yes calls saveSlot(true).
 */
package app.bookmark;

import app.names.GameEngine;
import app.names.Strings;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

public class BookmarkCanvas extends Canvas implements Runnable, CommandListener {
    private GameEngine reader;
    private final int slotCount = 5;
    /**
     * Record id for each slot, indexed by slot number minus one; -1 marks a slot with no known
     * record.
     */
    private short[] recordIds = new short[slotCount];
    /**
     * One-based slot under the cursor; keyPressed keeps it between 1 and slotCount.
     */
    private int selected = 1;
    private int cursorY = 0;
    private int listTop = 0;
    int chapter = 0;
    int page = 1;
    boolean loaded = false;
    boolean returning = false;
    int listBottom = 0;

    /**
     * 1 is goto and 2 is save; any other value draws no title and makes selecting do nothing.
     */
    int mode = 0;

    int height = 0;
    int width = 0;
    int gotoLabelWidth = 0;
    int saveLabelWidth = 0;

    private final Command selectCommand;
    private final Command yesCommand;
    private final Command noCommand;
    private final Command cancelCommand;
    private final StringItem overwriteText;
    /**
     * Built only in mode 2, because only saving can ask to overwrite.
     */
    private Form overwriteForm = null;

    public BookmarkCanvas(GameEngine reader, int mode) {
        selectCommand = new Command("Select", Command.SCREEN, 1);
        yesCommand = new Command("Yes", Command.OK, 1);
        noCommand = new Command("No", Command.CANCEL, 1);
        cancelCommand = new Command("Cancel", Command.BACK, 2);
        overwriteText = new StringItem("", "Overwrite existing bookmark?");

        this.reader = reader;
        this.mode = mode;

        height = reader.screenHeight;
        width = reader.screenWidth;

        chapter = GameEngine.currentChapter;
        page = GameEngine.currentPage;
        // With lineHeight 20, listTop is 21, cursorY is 21 + 10 - 6 = 25 (level with the first
        // row), and listBottom is 25 + 80 = 105, the cursor position at the fifth slot.
        listTop = reader.lineHeight + 1;
        cursorY = listTop + (reader.lineHeight >> 1) - 6;
        listBottom = listTop + (reader.lineHeight >> 1) - 6 + reader.lineHeight * 4;

        addCommand(selectCommand);
        addCommand(cancelCommand);
        setCommandListener(this);

        // Title widths are measured once so paint can centre them: x = (width - labelWidth) >> 1,
        // since subtraction binds tighter than the shift.
        gotoLabelWidth = reader.labelFont.stringWidth("Goto Bookmark");
        saveLabelWidth = reader.labelFont.stringWidth("Save Bookmark");
        if (mode == 2) {
            overwriteForm = new Form("Overwrite Bookmark");
            overwriteForm.append(overwriteText);
            overwriteForm.addCommand(yesCommand);
            overwriteForm.addCommand(noCommand);
            overwriteForm.setCommandListener(this);
        }

        // Every slot starts empty until the thread's loadSlots fills in the ids.
        for (int i = 0; i < slotCount; i++)
            recordIds[i] = -1;
        (new Thread(this)).start();
    }

    protected void paint(Graphics g) {
        // saveSlot sets returning, so the next paint hands the display back to the reader instead
        // of drawing the list.
        if (returning) {
            reader.repaint();
            reader.display.setCurrent(reader);
            return;
        }

        if (!loaded)
            return;

        g.setColor(16777215);
        g.fillRect(0, 0, width, height);
        g.setColor(0);
        // The slots are drawn first, then the title in its own colour, and the cursor image last
        // so it sits over the rows.
        if (loaded)
            drawSlots(g);
        g.setColor(39184);

        if (mode == 1) {
            g.setFont(reader.labelFont);
            g.drawString("Goto Bookmark", width - gotoLabelWidth >> 1, 0, 0);
        } else if (mode == 2) {
            g.setFont(reader.labelFont);
            g.drawString("Save Bookmark", width - saveLabelWidth >> 1, 0, 0);
        }

        g.drawImage(reader.cursorImage, 0, cursorY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * loaded is set only after loadSlots returns, so drawSlots never runs with ids that have not
     * been read yet.
     */
    public void run() {
        loadSlots();
        loaded = true;
        repaint();
    }

    /**
     * Cancel returns to the reader without saving, and No goes back from the overwrite form to
     * this list with the slot unchanged.
     */
    public void commandAction(Command cmd, Displayable display) {
        if (cmd == cancelCommand)
            reader.display.setCurrent(reader);
        else if (cmd == selectCommand) {
            if (mode == 1)
                gotoSlot();
            else if (mode == 2)
                saveSlot(false);
        } else if (cmd == yesCommand)
            saveSlot(true);
        else if (cmd == noCommand)
            reader.display.setCurrent(this);

    }

    /**
     * Draws one row per slot, lineHeight apart starting at listTop, reading each filled slot's
     * record to show its chapter and page.
     */
    private void drawSlots(Graphics g) {
        RecordStore rs = null;
        int curY = listTop;
        byte slotChapter = 0;
        byte[] record = null;
        int slotPage = 1;
        for (int i = 0; i < slotCount; i++) {
            if (recordIds[i] != -1) {
                slotChapter = 0;
                slotPage = 1;
                try {
                    // The store is opened for every filled slot on each repaint and closed again
                    // below.
                    rs = RecordStore.openRecordStore(Strings.recordStoreName, true);
                    if (rs.getNumRecords() != 0) {
                        try {
                            record = rs.getRecord(recordIds[i]);
                            // Byte 2 holds the chapter; a zero here, or an unreadable record,
                            // makes this slot show as empty below.
                            slotChapter = record[2];
                            int pageHi = record[3];
                            int pageMid = record[4];
                            int pageLow = record[5];
                            int pageLast = record[6];
                            // The four page bytes overlap in bits and are ORed back: page 300 is
                            // stored as 0, 1, 18, 12, and 0<<12 | 1<<8 | 18<<4 | 12 gives 256 |
                            // 288 | 12 = 300.
                            slotPage = (pageHi << 12 | (pageMid << 8 | (pageLow << 4 | pageLast)));
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        if (rs != null)
                            rs.closeRecordStore();
                    } catch (Exception e) {
                    }
                }
                // Clearing the id here makes gotoSlot show "not found" and saveSlot add a new
                // record for this slot.
                if (slotChapter == 0) {
                    recordIds[i] = -1;
                    g.drawString((i + 1) + ". <empty>", 5, curY, 0);
                } else {
                    // Screens wider than 170 pixels also show the chapter name, and narrower ones
                    // only the number and page.
                    if (reader.screenWidth > 170) {
                        g.drawString((i + 1) + ". " + reader.chapterNames[slotChapter - 1]
                                + " [" + slotChapter
                                + ", pg: " + slotPage + "]",
                                5, curY, 0);
                    } else {
                        g.drawString((i + 1) + ". "
                                + " [" + slotChapter
                                + ", pg: " + slotPage + "]",
                                5, curY, 0);
                    }
                }
            } else
                g.drawString((i + 1) + ". <empty>", 5, curY, 0);
            curY += reader.lineHeight;
        }
    }

    public final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        boolean changed = false;
        // These two key codes select at once, without game-action mapping.
        if (keyCode != 10 && keyCode != 13) {
            switch (action) {
                case UP:
                    // UP stops at the first row by both cursor position and slot number, while
                    // DOWN checks only the slot number against slotCount.
                    if (cursorY - reader.lineHeight >= listTop + (reader.lineHeight >> 1) - 6 && selected - 1 >= 1) {
                        cursorY -= reader.lineHeight;
                        selected--;
                        changed = true;
                    }
                    break;

                case DOWN:
                    if (selected + 1 <= slotCount) {
                        cursorY += reader.lineHeight;
                        selected++;
                        changed = true;
                    }
                    break;

                case FIRE:
                case KEY_POUND:
                case KEY_STAR:
                    if (mode == 1)
                        gotoSlot();
                    else if (mode == 2)
                        saveSlot(false);
                    break;
            }
        } else if (mode == 1)
            gotoSlot();
        else if (mode == 2)
            saveSlot(false);
        // The list is repainted only when the cursor actually moved.
        if (changed)
            repaint();
    }

    /**
     * Only UP and DOWN repeat, so holding a key scrolls the list without triggering goto or save
     * again.
     */
    public final void keyRepeated(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == UP || action == DOWN)
            keyPressed(keyCode);
    }

    private int slotY(int idx) {
        return listTop + (reader.lineHeight >> 1) - 6 + reader.lineHeight * (idx - 1);
    }

    private int slotAt(int x, int y) {
        int tempY = 0;
        int slot;
        for (slot = 1; tempY <= listBottom; slot++) {
            if (y >= tempY && y <= tempY + reader.lineHeight) {
                break;
            }
            tempY += reader.lineHeight;
        }

        return slot - 1;
    }

    /**
     * Rebuilds recordIds by scanning record ids 1 to getNumRecords; a record whose first byte is 1
     * assigns its id to the slot in byte 1, and a later record for the same slot replaces an
     * earlier one. Records that fail to read are skipped, and if the store cannot open, every slot
     * stays -1.
     */
    private final void loadSlots() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(Strings.recordStoreName, true);
            for (short i = 0; i < slotCount; i++)
                recordIds[i] = -1;
            // records flagged with 1 are bookmarks; byte 1 holds the slot number
            for (short i = 1; i <= rs.getNumRecords(); i++) {
                try {
                    byte[] record = rs.getRecord(i);
                    if (record[0] == 1)
                        recordIds[record[1] - 1] = i;
                } catch (Exception e) {
                }
            }

        } catch (Exception e) {
        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    private final void gotoSlot() {
        RecordStore rs = null;
        // Starts as seven zero bytes, which stay in place if the slot's record cannot be read.
        byte[] record = new byte[7];
        try {
            rs = RecordStore.openRecordStore(Strings.recordStoreName, true);
            try {
                record = rs.getRecord(recordIds[selected - 1]);
            } catch (Exception e) {
            }
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        // An empty slot leaves record all zeros: chapter 0 takes the not-found path below.
        chapter = record[2];
        int pageHi = record[3];
        int pageMid = record[4];
        int pageLow = record[5];
        int pageLast = record[6];
        page = pageHi << 12 | (pageMid << 8 | (pageLow << 4 | pageLast));

        // Chapters outside 1..99 or a page below 1 count as no bookmark.
        if (chapter < 1 || chapter > 99 || page < 1)
            reader.showAlert("No bookmark found!", "Bookmark not found", 1);
        else {
            // Switches the reader into reading view for the bookmarked chapter, clearing
            // chapterBytes and title before reloadText rebuilds them.
            GameEngine.currentChapter = chapter;
            reader.loadChapter();
            GameEngine.overlayShown = false;
            GameEngine.readingView = true;
            GameEngine.chapterReset = false;
            reader.listShown = false;
            reader.textShown = true;
            GameEngine.chapterBytes = null;
            GameEngine.title = null;
            reader.reloadText();
            // Set only now: a paint of the first layout could use the jump up before reloadText,
            // which starts again at page 1.
            reader.pendingPage = page;
            reader.pageJumpPending = true;
            GameEngine.lastChapter = GameEngine.currentChapter;
            reader.repaint();
        }
    }

    /**
     * With doSave false, a filled slot shows the overwrite form instead of being written, and Yes
     * on that form calls again with true.
     */
    private final void saveSlot(boolean doSave) {
        RecordStore rs = null;
        try {
            // record: flag, slot, chapter, then the page spread over four shifted bytes
            byte[] record = {1, (byte) selected,
                (byte) chapter, (byte) (page >> 12), (byte) (page >> 8),
                (byte) (page >> 4), (byte) (page & 0xf)};

            rs = RecordStore.openRecordStore(Strings.recordStoreName, true);
            // An empty store or slot takes the record directly, without asking to overwrite.
            if (rs.getNumRecords() == 0 || recordIds[selected - 1] == -1) {
                rs.addRecord(record, 0, record.length);
            } else {
                try {
                    if (doSave)
                        rs.setRecord(recordIds[selected - 1], record, 0, record.length);
                    else {
                        // The return still runs the finally block, so the store is closed, but
                        // loadSlots is skipped and the form stays shown.
                        reader.display.setCurrent(overwriteForm);
                        return;
                    }
                } catch (Exception e) {
                    // setRecord fails when the slot's record is gone, so a new record is added
                    // instead.
                    rs.addRecord(record, 0, record.length);
                }
            }
        } catch (Exception e) {
            // Reached when the store cannot be opened or a write fails, after which the list is
            // still reloaded and the reader shown.
            reader.showAlert("Could not save bookmark! Make sure there's enough space.",
                    "Bookmark not set", 1);
        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        // Reloading picks up the id of a newly added record, so the slot shows as filled next
        // time.
        loadSlots();
        returning = true;
        reader.display.setCurrent(reader);
    }
}
