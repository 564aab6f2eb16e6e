/*
 * Draws one page of the reader's current chapter: a speaker icon, centred title glyphs, the
 * chapter name, the title and a hint line, then the page's entries as shaped glyph lines or plain
 * text lines. Verse references are drawn beside them, along with alternating or highlighted
 * background bands. The entries come from static GameEngine tables: pageStarts bounds the page,
 * entryPacked gives each entry's byte range in chapterBytes, and entryTypes picks how it is drawn.
 * drawScreen first does deferred work that other code requests by setting flags, such as a chapter
 * reload or the page jump that gotoSlot queues.
 */
package app.reader;

import app.names.GameEngine;
import app.names.TextLayout;

import javax.microedition.lcdui.Graphics;

public class VerseRenderer {
    private GameEngine reader;

    public VerseRenderer(GameEngine engine) {
        reader = engine;
    }

    public final void drawScreen(Graphics g) {
        try {
            int currentY = reader.contentTop;
            try {
                // With no chapter text loaded, the view resets to chapter 1 and asks for another
                // paint; this paint draws nothing further.
                if (GameEngine.chapterBytes == null) {
                    GameEngine.overlayShown = false;
                    GameEngine.readingView = false;
                    GameEngine.chapterReset = true;
                    GameEngine.currentChapter = 1;
                    reader.loadChapter();
                    reader.repaint();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (reader.reloadPending) {
                reader.reloadPending = false;
                reader.loadChapter();
                GameEngine.lastChapter = GameEngine.currentChapter;
                reader.cursorLine = 1;
            }
            // The jump runs here, after any reload above, so goToPage works on the text that is
            // now loaded.
            if (reader.pageJumpPending) {
                reader.goToPage(reader.pendingPage);
                reader.pageJumpPending = false;
            }
            if (reader.speakerOn) {
                g.drawImage(reader.speakerOnIcon, 1, 2, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(reader.speakerOffIcon, 1, 2, Graphics.TOP | Graphics.LEFT);
            }
            // Computes where the title glyph run ends so that a run of 8-pixel glyphs is centred
            // left of the scrollbar, e.g. width 176, scrollbar 6, 10 glyphs: 170 - ((170 - 80) >>
            // 1) = 125.
            int endX = reader.screenWidth - reader.scrollbarWidth - (reader.screenWidth - reader.scrollbarWidth - 8 * reader.titleGlyphCounts[GameEngine.currentChapter - 1] >> 1);
            reader.drawGlyphs(g, GameEngine.titleGlyphs[GameEngine.currentChapter - 1], GameEngine.titleGlyphs[GameEngine.currentChapter - 1].length - 1, 6, true, endX);
            g.setColor(1718152);
            g.setFont(reader.titleFont);
            g.drawString("[" + GameEngine.currentChapter + "] " + reader.chapterNames[GameEngine.currentChapter - 1],
                    2, 27, Graphics.TOP | Graphics.LEFT);
            g.setColor(39168);
            g.setFont(reader.subtitleFont);
            g.drawString(GameEngine.title, 2, 26 + reader.titleHeight + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(11184810);
            g.setFont(reader.hintFont);
            // With no verses, the hint says so and the empty message is wrapped into the content
            // area.
            if (GameEngine.verseTotal == 0) {
                g.drawString("No relevant verse found", 2, 26 + reader.titleHeight + 1 + reader.subtitleHeight + 1, Graphics.TOP | Graphics.LEFT);
                g.setFont(reader.messageFont);
                TextLayout.drawWrappedText(g, reader.emptyMessage, 0, currentY, reader.screenWidth, 5, 5, 5, 5, 0, 9883498, 1);
            } else {
                g.drawString("Relevant verses in the Quran:", 2, 26 + reader.titleHeight + 1 + reader.subtitleHeight + 1, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(6710886);
            // The separator line sits hintHeight below the hint's top, under the header block.
            int lastLineY = 26 + reader.titleHeight + 1 + reader.subtitleHeight + 1;
            g.drawLine(0, lastLineY + reader.hintHeight, reader.screenWidth, lastLineY + reader.hintHeight);
            boolean glyphLine = false;
            reader.lineCache = null;
            boolean[] ligature = new boolean[1];
            ligature[0] = false;
            // Page 1 always starts at entry 0, and a start at or past entryCount leaves the page
            // blank.
            int i = GameEngine.pageStarts[GameEngine.currentPage];
            if (GameEngine.currentPage == 1)
                i = 0;
            if (i >= GameEngine.entryCount) {
                return;
            }
            // The next page's start is the exclusive end of this page.
            int end = GameEngine.pageStarts[GameEngine.currentPage + 1];
            char[] line = new char[300];
            boolean textEnded = false;
            g.setColor(0);
            for (int entryIdx = i; entryIdx < end; entryIdx++) {
                try {
                    ligature[0] = false;
                    // upper bits hold the start offset, the lower 10 bits the length
                    long packed = GameEngine.entryPacked[entryIdx + 1];
                    int start = (int) (packed >> 10) - 1;
                    int endAnchor = (int) (packed & 0x3FF) + start + 1;
                    // The entry's section is loaded first whenever it differs from the one in
                    // memory.
                    if (GameEngine.entrySections[entryIdx + 1] != reader.loadedSection) {
                        reader.sectionLoader.loadSection(GameEngine.entrySections[entryIdx + 1]);
                    }
                    // Entries with a negative start are skipped, except for the two specific
                    // values tested here.
                    if (start < 0 && start != -190 && endAnchor != -188) {
                        continue;
                    }
                    int verse = GameEngine.entryVerses[entryIdx + 1];
                    // verseRefs packs the surah in the upper bits and the ayah (verse) in the low
                    // 10 bits, shown as [surah:ayah].
                    int surah = GameEngine.verseRefs[verse] >> 10;
                    int ayah = GameEngine.verseRefs[verse] & 0x3FF;
                    // Even-numbered verses get a background band unless they are highlighted;
                    // glyph lines use a 26-pixel band and text lines one lineHeight.
                    if (verse % 2 == 0 && reader.highlightedVerse != verse) {
                        g.setColor(14548957);
                        int inset = reader.mode == 2 ? 2 : 1;
                        glyphLine = GameEngine.entryTypes[entryIdx + 1] == 1;
                        if (glyphLine) {
                            g.fillRect(1, currentY, reader.labelWidth + 2, 26);
                            g.fillRect(reader.textX - inset, currentY, reader.screenWidth - reader.labelWidth - 2 - reader.scrollbarWidth, 26);
                        } else {
                            g.fillRect(1, currentY, reader.labelWidth + 2, reader.lineHeight);
                            g.fillRect(reader.textX - inset, currentY, reader.screenWidth - reader.labelWidth - 2 - reader.scrollbarWidth, reader.lineHeight);
                        }
                        g.setColor(0);
                    }
                    // The highlighted verse gets its own colour in a band shifted up one pixel.
                    if (reader.highlightedVerse != -1 && reader.highlightedVerse == verse) {
                        g.setColor(16764057);
                        glyphLine = GameEngine.entryTypes[entryIdx + 1] == 1;
                        if (glyphLine) {
                            g.fillRect(1, currentY - 1, reader.labelWidth + 2, 26);
                            g.fillRect(reader.textX - 1, currentY - 1, reader.screenWidth - reader.labelWidth - 4 - reader.scrollbarWidth, 26);
                        } else {
                            g.fillRect(1, currentY - 1, reader.labelWidth + 2, reader.lineHeight);
                            g.fillRect(reader.textX - 1, currentY - 1, reader.screenWidth - reader.labelWidth - 4 - reader.scrollbarWidth, reader.lineHeight);
                        }
                        g.setColor(0);
                    }
                    int count = endAnchor - start;
                    int glyphCount = 0;
                    int in = 0;
                    int pos = start;
                    while (pos++ < endAnchor) {
                        // Reaching the last read byte cuts the entry short and marks the text
                        // ended, so this entry is the last one drawn.
                        if (pos > GameEngine.bytesRead - 1) {
                            count = pos - start;
                            textEnded = true;
                            break;
                        }
                        if (GameEngine.entryTypes[entryIdx + 1] == 1) {
                            // Glyph entries are shaped byte by byte; ligature was reset for this
                            // entry and carries joining state between calls.
                            byte glyph = (byte) reader.shapeChar(pos, GameEngine.chapterBytes, ligature, GameEngine.bytesRead - 1);
                            // Glyph lines skip zero glyphs and the bytes 0 and 35, so glyphCount can
                            // be smaller than the character count.
                            if (glyph != 0 && (GameEngine.chapterBytes[pos] & 0xFF) != 0 && (GameEngine.chapterBytes[pos] & 0xFF) != 35) {
                                reader.glyphBuffer[glyphCount++] = glyph;
                            }
                        } else if (GameEngine.chapterBytes[pos] != 10 && GameEngine.chapterBytes[pos] != 0) {
                            line[in] = (char) GameEngine.chapterBytes[pos];
                        }
                        in++;
                    }

                    // The [surah:ayah] label is drawn only on the verse's first entry.
                    if (GameEngine.verseStarts[verse] == entryIdx) {
                        g.setFont(reader.labelFont);
                        g.drawString("[" + surah + ":" + ayah + "]", 1, currentY, 0);
                    }
                    g.setFont(reader.labelFont);
                    if (glyphCount != 0 && GameEngine.entryTypes[entryIdx + 1] == 1) {
                        reader.drawGlyphs(g, reader.glyphBuffer, glyphCount - 1, currentY + 4, false, reader.screenWidth - reader.scrollbarWidth - 3);
                        currentY += 26;
                    }
                    // A text line advances by lineHeight, plus 4 pixels when the next entry is a
                    // glyph line.
                    if (GameEngine.entryTypes[entryIdx + 1] == 2) {
                        g.drawChars(line, 0, count - 1,
                                reader.textX, currentY, 0);
                        currentY += reader.lineHeight;
                        if (GameEngine.entryTypes.length > entryIdx + 2 && GameEngine.entryTypes[entryIdx + 2] == 1) {
                            currentY += 4;
                        }
                    }
                    // Drawing stops after the last entry or once the text has ended.
                    if (entryIdx >= GameEngine.entryCount - 1 || textEnded) {
                        return;
                    }
                } catch (Exception e) {
                    // A failure in one entry is printed, and drawing goes on with the next entry.
                    e.printStackTrace();
                }
            }

            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
