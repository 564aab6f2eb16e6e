/*
 * Draws an on-screen keyboard grid and a text box, lets the user build a search word of up to 16
 * bytes by moving a cursor over the grid with keys or taps, and starts a search from the OK
 * command. Every key entry goes through currentChar, which turns the cursor's cell into a keyboard
 * code, and the result is written straight into the shared game.searchText buffer, with length
 * tracking how much of it is used. paint sets up the layout lazily on its first call, so the
 * cursor position and the buffers only exist once the canvas has been painted. On OK, a SearchTask
 * is built over that buffer and run on its own thread.
 */
package app.search;

import app.names.GameEngine;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SearchCanvas
extends Canvas
implements CommandListener {
    private GameEngine game;
    private boolean initialized = false;
    /**
     * Top-left of the key grid; cell positions and the cursor are all offsets from it, in 12-pixel
     * columns and 18-pixel rows.
     */
    private int originX = 0;
    private int originY = 0;
    /**
     * Top-left of the highlighted cell; x moves in steps of 12 and y in steps of 18, and on the
     * bottom row (originY + 54) x can only be at offsets 48, 60 and 72.
     */
    private int cursorX = 0;
    private int cursorY = 0;
    /**
     * Number of bytes used in game.searchText, kept between 0 and 16, so the last byte of the
     * 17-byte buffer is never written and stays zero.
     */
    private int length = 0;
    /**
     * One-element array so the flag can be handed by reference to shapeChar while painting; each
     * key entry clears it first.
     */
    boolean[] ligature = new boolean[1];
    private final Command okCommand = new Command("Ok", Command.OK, 1);
    private final Command cancelCommand = new Command("Cancel", Command.BACK, 1);
    private Image deleteIcon = null;
    private Image spaceIcon = null;

    public SearchCanvas(GameEngine game) {
        this.game = game;
        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
        // Marks the search screen as open on the shared game object as soon as the canvas is
        // built.
        game.searchOpen = true;
    }

    /**
     * Runs from the first paint because it depends on game.screenWidth; it centres the grid, puts
     * the cursor on the first cell, resets the length and replaces both shared 17-byte buffers. If
     * an icon fails to load, its field stays null.
     */
    private void initialize() {
        // The shift applies to the difference: with a 240-pixel screen, (240 - 144) >> 1 = 48,
        // minus 2 gives an originX of 46.
        this.originX = (this.game.screenWidth - 144 >> 1) - 2;
        this.cursorX = this.originX;
        this.originY = 68;
        this.cursorY = 68;
        this.length = 0;
        this.game.searchText = new byte[17];
        this.game.searchGlyphs = new byte[17];
        try {
            this.deleteIcon = Image.createImage("/images/del.png");
            this.spaceIcon = Image.createImage("/images/space.png");
        }
        catch (IOException img) {
            // empty catch block
        }
    }

    protected void paint(Graphics g) {
        if (!this.initialized) {
            this.initialize();
            this.initialized = true;
        }
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
        // Grid lines: an outer 144-by-56 box, row separators 18 pixels apart, 12 column lines, and
        // a 36-pixel strip under the middle for the three extra keys.
        int xpos = this.originX + 2;
        int x = xpos;
        int y = this.originY + 2;
        g.setColor(0);
        g.drawRect(xpos - 2, this.originY, 144, 56);
        g.drawRect(x - 2 + 48, y + 54, 36, 18);
        g.drawLine(xpos - 2, y + 18, xpos - 2 + 144, y + 18);
        g.drawLine(xpos - 2, y + 36, xpos - 2 + 144, y + 36);
        g.drawLine(xpos + -2 + 60, y + 54, xpos + -2 + 60, y + 54 + 18);
        g.drawLine(xpos + -2 + 72, y + 54, xpos + -2 + 72, y + 54 + 18);
        for (int i = 0; i < 12; ++i) {
            g.drawLine(xpos - 2 + i * 12, this.originY, xpos - 2 + i * 12, y + 54);
        }
        // Draws the first 36 keyboard codes as three rows of twelve: a positive code indexes
        // charImages, -1 draws the delete icon, -2 draws the space icon, and any other value
        // leaves the cell empty.
        for (int i2 = 1; i2 <= 36; ++i2) {
            if (this.game.keyboardChars[i2 - 1] > 0) {
                g.drawImage(this.game.charImages[this.game.keyboardChars[i2 - 1]], x, y, Graphics.TOP | Graphics.LEFT);
            } else if (this.game.keyboardChars[i2 - 1] == -1) {
                g.drawImage(this.deleteIcon, x - 1, y + 2, Graphics.TOP | Graphics.LEFT);
            } else if (this.game.keyboardChars[i2 - 1] == -2) {
                g.drawImage(this.spaceIcon, x - 1, y + 2, Graphics.TOP | Graphics.LEFT);
            }
            x += 12;
            if (i2 % 12 != 0) continue;
            y += 18;
            x = xpos;
        }
        // Array slots 36 to 38 fill the bottom strip at offsets 48, 60 and 72 and are always drawn
        // from charImages.
        x = xpos + 48;
        int i = 37;
        while (i <= 39) {
            g.drawImage(this.game.charImages[this.game.keyboardChars[i - 1]], x, y + 2, Graphics.TOP | Graphics.LEFT);
            x += 12;
            ++i;
        }
        // Text box above the grid; the caret defaults to one 8-pixel character width inside the
        // box's right edge, which is where it stays while the buffer is empty.
        g.drawRect(this.originX, this.originY - 30, 144, 20);
        int characterWidth = 8;
        int xval = this.originX + 142 - characterWidth;
        if (this.length > 0) {
            // Each byte is reshaped using its position and the last index before drawing;
            // drawGlyphs is given the box's right edge, its return value places the caret, and
            // textLength is set to the current length.
            for (int i3 = 0; i3 < this.length; ++i3) {
                this.game.searchGlyphs[i3] = (byte)this.game.shapeChar(i3, this.game.searchText, this.ligature, this.length - 1);
            }
            xval = this.game.drawGlyphs(g, this.game.searchGlyphs, this.length - 1, 40, true, this.originX + 142);
            this.game.textLength = this.length;
        }
        g.setColor(3355443);
        g.fillRect(xval, this.originY - 15, characterWidth, 2);
        g.setColor(12829635);
        g.fillRect(0, 0, this.game.screenWidth, this.game.font.getHeight() + 4);
        g.setFont(this.game.font);
        g.setColor(0);
        g.drawString("Search For:", this.originX, 2, 0);
        g.setColor(6710886);
        // Underline just below the cursor cell's 18-pixel row.
        g.fillRect(this.cursorX, this.cursorY + 18, 12, 2);
    }

    /**
     * Cancel returns to the game screen without clearing the buffer. OK needs at least three
     * bytes, searches only the current chapter unless searchAll is set (scope -1), then shows the
     * SearchTask and runs it on a new thread.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == this.cancelCommand) {
            this.game.display.setCurrent(this.game);
        } else if (c == this.okCommand) {
            this.game.searchScope = -1;
            if (this.length < 3) {
                this.game.showAlert("A search word cannot contain less than 3 characters", "Invalid search", 1);
                return;
            }
            if (!this.game.searchAll) {
                this.game.searchScope = GameEngine.currentChapter;
            } else {
                this.game.searchScope = -1;
            }
            this.game.searchTask = new SearchTask(this.game, this.game.searchText, this.game.searchScope, this.game.searchSource, false);
            this.game.display.setCurrent(this.game.searchTask);
            new Thread(this.game.searchTask).start();
        }
    }

    /**
     * Enter (10 or 13) types the cell under the cursor, 8 deletes the last byte and 32 adds a
     * space; all other keys are handled as game actions. The codes -97 and -98 from currentChar
     * mean delete and space.
     */
    public final void keyPressed(int key) {
        int gameAction = this.getGameAction(key);
        if (key == 10 || key == 13) {
            this.ligature[0] = false;
            byte ch = this.currentChar();
            // A normal code is added only while there is room. Delete on an empty buffer returns
            // without repainting, and a space is refused as the first byte or when the buffer is
            // full.
            if (this.length < 16 && ch != -97 && ch != -98) {
                this.game.searchText[this.length++] = ch;
            } else if (ch == -97) {
                if (this.length == 0) {
                    return;
                }
                this.game.searchText[--this.length] = 0;
            } else if (ch == -98 && this.length > 0 && this.length < 16) {
                this.game.searchText[this.length++] = 32;
            }
            this.repaint();
            return;
        }
        if (key == 8) {
            if (this.length == 0) {
                return;
            }
            this.game.searchText[--this.length] = 0;
            this.repaint();
            return;
        }
        // A space is added only after at least one byte and while below the 16-byte limit.
        if (key == 32) {
            if (this.length > 0 && this.length < 16) {
                this.game.searchText[this.length++] = 32;
            }
            this.repaint();
            return;
        }
        switch (gameAction) {
            case UP: {
                // Up from the top row wraps to the bottom strip, clamping columns left of 48 to 48
                // and right of 72 to 72 because that row has only three keys; e.g. a column offset
                // of 120 lands on 72.
                if (this.cursorY == this.originY) {
                    if (this.cursorX <= this.originX + 36) {
                        this.cursorX = this.originX + 48;
                        this.cursorY += 54;
                        break;
                    }
                    if (this.cursorX >= this.originX + 84) {
                        this.cursorX = this.originX + 72;
                        this.cursorY += 54;
                        break;
                    }
                    this.cursorY += 54;
                    break;
                }
                this.cursorY -= 18;
                break;
            }
            case DOWN: {
                // Down from the third row clamps into the bottom strip in the same way, and down
                // from the strip wraps to the top row, keeping its x.
                if (this.cursorY == this.originY + 36) {
                    if (this.cursorX <= this.originX + 36) {
                        this.cursorX = this.originX + 48;
                        this.cursorY += 18;
                        break;
                    }
                    if (this.cursorX >= this.originX + 84) {
                        this.cursorX = this.originX + 72;
                        this.cursorY += 18;
                        break;
                    }
                    this.cursorY += 18;
                    break;
                }
                if (this.cursorY == this.originY + 54) {
                    this.cursorY = this.originY;
                    break;
                }
                this.cursorY += 18;
                break;
            }
            case LEFT: {
                // In the bottom strip, left stops at offset 48 and right stops at 72; on the main
                // rows both wrap between offsets 0 and 132.
                if (this.cursorY == this.originY + 54 && this.cursorX == this.originX + 48) {
                    this.repaint();
                    return;
                }
                if (this.cursorX == this.originX) {
                    this.cursorX = this.originX + 132;
                    break;
                }
                this.cursorX -= 12;
                break;
            }
            case RIGHT: {
                if (this.cursorY == this.originY + 54 && this.cursorX == this.originX + 72) {
                    this.repaint();
                    return;
                }
                if (this.cursorX >= this.originX + 132) {
                    this.cursorX = this.originX;
                    break;
                }
                this.cursorX += 12;
                break;
            }
            // Uses the same entry logic as the Enter branch, then falls through to the return
            // below, so only the repaint inside this case runs and the final repaint is skipped.
            case KEY_POUND:
            case FIRE:
            case KEY_STAR: {
                this.ligature[0] = false;
                byte ch = this.currentChar();
                if (this.length < 16 && ch != -97 && ch != -98) {
                    this.game.searchText[this.length++] = ch;
                } else if (ch == -97) {
                    if (this.length == 0) {
                        return;
                    }
                    this.game.searchText[--this.length] = 0;
                } else if (ch == -98 && this.length > 0 && this.length < 16) {
                    this.game.searchText[this.length++] = 32;
                }
                this.repaint();
            }
            // Any other game action leaves the screen unchanged and is not repainted.
            case 10: {
                return;
            }
            default: {
                return;
            }
        }
        this.repaint();
    }

    /**
     * Only up and down repeat while held; repeated left, right or fire are ignored.
     */
    public final void keyRepeated(int key) {
        int gameAction = this.getGameAction(key);
        if (gameAction == UP || gameAction == DOWN) {
            this.keyPressed(key);
        }
    }

    /**
     * Places the cursor on a cell index (0 to 35 row by row, 36 to 39 the bottom strip), then
     * types that cell exactly like a fire press, so a tap both selects and enters a key.
     */
    private void moveCursorTo(int index) {
        this.cursorX = this.originX + index % 12 * 12;
        this.cursorY = this.originY + index / 12 * 18;
        // Index 38 and above map to offset 72, 37 to 60 and 36 to 48, which also absorbs index 39
        // from a tap on the strip's right edge.
        if (index >= 38) {
            this.cursorY = this.originY + 54;
            this.cursorX = this.originX + 72;
        } else if (index >= 37) {
            this.cursorY = this.originY + 54;
            this.cursorX = this.originX + 60;
        } else if (index >= 36) {
            this.cursorY = this.originY + 54;
            this.cursorX = this.originX + 48;
        }
        this.ligature[0] = false;
        byte ch = this.currentChar();
        if (this.length < 16 && ch != -97 && ch != -98) {
            this.game.searchText[this.length++] = ch;
        } else if (ch == -97) {
            if (this.length == 0) {
                return;
            }
            this.game.searchText[--this.length] = 0;
        } else if (ch == -98 && this.length > 0 && this.length < 16) {
            this.game.searchText[this.length++] = 32;
        }
    }

    /**
     * Accepts taps inside the key grid or the bottom strip, converts the tap to a cell index and
     * moves the cursor there, which also enters that key.
     */
    public void pointerPressed(int x, int y) {
        if (x > this.originX && x < this.originX + 144 && y > this.originY && y < this.originY + 54 || y >= this.originY + 54 && y <= this.originY + 72 && x >= this.originX + 48 && x <= this.originX + 84) {
            int characterIndex = 0;
            int row = 0;
            int xpos = x - this.originX;
            // Rows are measured from originY + 2, so the first two pixels below originY still give
            // row 0, because integer division truncates toward zero; the index is column + row *
            // 12.
            int ypos = y - ((this.originY + -2) + 4);
            try {
                characterIndex = xpos / 12;
            }
            catch (Exception e) {
                // empty catch block
            }
            try {
                row = ypos / 18;
                characterIndex += row * 11 + row;
            }
            catch (Exception e) {
                // empty catch block
            }
            // Bottom-strip hits come out as 40 to 43 (row 3, columns 4 to 7) and are shifted down
            // to 36 to 39; e.g. an x offset of 65 gives 5 + 36 = 41, then 37, the middle key at
            // offset 60.
            if (characterIndex >= 40) {
                characterIndex -= 4;
            }
            this.moveCursorTo(characterIndex);
            this.repaint();
        }
    }

    /**
     * Maps the cursor position back to an array slot with the same formula as a tap, so the strip
     * cells at offsets 48, 60 and 72 give 40, 41 and 42, and then slots 36, 37 and 38.
     */
    private byte currentChar() {
        int characterIndex = 0;
        int row = 0;
        int xpos = this.cursorX + 2 - (this.originX + 2);
        int ypos = this.cursorY + 2 - ((this.originY + -2) + 4);
        try {
            characterIndex = xpos / 12;
        }
        catch (Exception e) {
            // empty catch block
        }
        try {
            row = ypos / 18;
            characterIndex += row * 11 + row;
        }
        catch (Exception e) {
            // empty catch block
        }
        if (characterIndex >= 40) {
            characterIndex -= 4;
        }
        // The code is offset by 160 and cast to a byte, so the delete code -1 becomes 159, stored
        // as -97, and the space code -2 becomes 158, stored as -98; these are the values the key
        // handlers test.
        return (byte)(this.game.keyboardChars[characterIndex] + 160);
    }
}
