package app.reader;

import app.names.GameEngine;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ChapterLoader extends Canvas implements Runnable, CommandListener {
	public boolean cancelled = false;

	private int currentSection = 1;
	String message = null;
	int total = 286;
	int repaintEvery = total / 2;
	int progress = 1;
    private GameEngine reader;
    public Display display;
	int width = 0;
	int height = 0;

	int marginX;
	int midY;
	int barWidth;
	int barHeight;

	InputStream stream = null;
	boolean failed = false;
	Class ownerClass = null;
	private final Command cancelCommand = new Command("Cancel",
			       Command.BACK, 1);

	public ChapterLoader(GameEngine reader, Display display, int width, int height, int section) {
		this.reader = reader;
		this.currentSection = section;
		ownerClass = this.getClass();
		this.display = display;
		this.height = height;
		this.width = width;

		marginX = width >> 3;
		midY = height >> 1;
		barWidth = width - (marginX << 1);
		barHeight = 10;

		message = "Loading " + GameEngine.chapterNames[GameEngine.currentChapter - 1];

		addCommand(cancelCommand);
		setCommandListener(this);
	}

	protected void paint(Graphics g) {
		try {
			g.setColor(0xffffff);
			
			g.fillRect(0, 0, width, height);
			g.setColor(0x000000);

			g.setClip(marginX - 2, midY - reader.lineHeight - 2, barWidth + 4, barHeight
					+ reader.lineHeight + 4);
			g.setFont(reader.font);
			g.drawString(message, marginX, midY - reader.lineHeight, 0);

			g.setColor(0x000000);
			g.drawRect(marginX, midY, barWidth, barHeight);

			g.setColor(0x0000cc);
			int p = (progress * (width - (marginX << 1) - 3)) / total;
			g.fillRect(marginX + 2, midY + 2, p, 7);

			if (cancelled || GameEngine.chapterReady) {
				reader.repaint();
				display.setCurrent(reader);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void restart() {
		GameEngine.chapterBytes = null;
		reader.loadedSection = 1;
		loadSection(currentSection);
	}

	public void loadSection(int section) {
		stream = null;
		
		GameEngine.bytesRead = 0;
		reader.loadedSection = section;
		if (section == 1) {
			stream = ownerClass.getResourceAsStream("/bin/" + GameEngine.currentChapter + ".bin");
		} else {
			stream = ownerClass.getResourceAsStream("/bin/" + GameEngine.currentChapter + "-"
					+ (section - 1) + ".bin");
		}
		
		try {

			GameEngine.chapterBytes = new byte[reader.bufferSize];
			GameEngine.bytesRead = reader.readChapter(GameEngine.chapterBytes, stream);
		} catch (Exception e) {
			failed = true;
			e.printStackTrace();
		}// ends try/catch
	}// ends loadSection
	
	public void run() {
		if (failed) {
			reader.showAlert("Could not load chapter! Not enough memory",
					"Could not load chapter", 1);

			reader.display.setCurrent(reader);
			return;
		}// ends if failed
		restart();
		// try/catch for making the chapter
		try {
			// number of entries in the entry buffer
			GameEngine.entryCount = 0;

			// the total number of pages for the chapter that we are loading
			GameEngine.pageCount = 1;

			// where the title starts in the chapter header
			GameEngine.titleStart = 0;

			// index of the quote that ends the title in the chapter header
			GameEngine.titleEnd = 0;

			// the entry total read from the chapter header
			GameEngine.verseTotal = 0;

			// our vertical position on the page
			int textY = reader.contentTop;

			// index in the byte buffer of the last place we may break the line
			int lineEnd = 0;

			// 1 while we are in normal text
			int inText = 0;

			// index in the byte buffer where the current line starts
			int lineStart = 0;

			// the page count, used to assign indexes correctly
			int pageIndex = 1;

			// the maximum width of text that we can fit on one line
			int textLimit = (width - reader.leftPad - reader.rightPad);

			textLimit -= GameEngine.charWidths[65];
			
			// text buffer
			char[] textBuffer;
			
            // entity buffer
			short[] entityBuffer;

			// number of characters held in the current buffer
			int entrySize;

			// number of buffered characters at the last break position
			int breakSize;
			try{
			// constructs our text buffer from the text limit
			textBuffer = new char[textLimit + 1];
			// allocates space for the entity buffer
			entityBuffer = new short[150];
			entrySize = 0;
			breakSize = 0;
			}catch(Exception e){
				e.printStackTrace();
				reader.showAlert("Could not load chapter! Not enough memory.", "Out of memory", 1);
		        reader.repaint();
		        display.setCurrent(reader);
				return;
			}//alerts user of out of memory

			// fills our verse buffers with 0's
			for (int i = 0; i < 300; i++) {
				GameEngine.verseStarts[i] = 0; 
				GameEngine.verseRefs[i] = 0; 
			}// ends for loop zero fill verse buffers

			// set once the chapter header has been looked for
			int headerChecked = 0;

			// counts the entries (links and quotes) found so far
			int entryNumber = 0;

			// the height of the current line
			int lineHeight = reader.lineHeight;

			// our section counter
			int section = 1;

			while (section <= GameEngine.sectionCounts[GameEngine.currentChapter - 1]) {// while not at the last section
				try {
					if (stream == null || failed) {
						// erases any previously loaded chapter
						GameEngine.entryCount = 0;

						// ensures we display the selection screen again
						GameEngine.finished = true;

						// we have not finished parsing our current chapter
						GameEngine.chapterReady = false;

						// says we are not busy any more
						GameEngine.busy = false;

						// tells the canvas that something bad has happened
						reader
								.showAlert(
										"Could not load chapter! Installation seems to be corrupt",
										"Could not load chapter", 1);
						cancelled = true;
						// calls paint again to paint the message and return to the selection screen
						reader.repaint();
						display.setCurrent(reader);
						return;
					}// ends if stream corrupted
				}// ends try
				catch (Exception e) {
					e.printStackTrace();
					return;
				}
				finally {
					// closes the io stream
					if (stream != null) {
						try {
							stream.close();
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
					}
				}// ends finally

				int textWidth = GameEngine.charWidths[32];

				// 1 while we are in a quote
				int inQuote = 0;

				// loops through the byte buffer until the end of the section
				scan: for (int line = 0; line < GameEngine.bytesRead; line++) {
					// tells us if the user canceled loading so we can
					// stop and be in a select book screen again
					if (cancelled) {
						GameEngine.finished = true;
						GameEngine.chapterReady = false;
						GameEngine.entryCount = 0;
						GameEngine.busy = false;
						GameEngine.chapterBytes = null;
						return;
					}// ends if cancel

					if (GameEngine.chapterBytes == null)
						break;

					// catches the title of the chapter being
					// loaded and sets the progress bar total
					if ((currentSection == 1) && (headerChecked == 0)) {
						headerChecked = 1;
						if ((line == 0) && (GameEngine.chapterBytes[line] == '<')
								&& (GameEngine.chapterBytes[line + 1] == 's')) {
							if (GameEngine.titleStart == 0) {
								GameEngine.titleStart = 5;
								for (int pos = 5;; pos++) {
									if (GameEngine.chapterBytes[pos + 1] == '\"') {
										GameEngine.titleEnd = pos + 1;
										int digitPos = pos + 6;
										GameEngine.verseTotal = 0;

										// reads the entry total digit by digit
										for (;; digitPos++) {
											GameEngine.verseTotal += GameEngine.chapterBytes[digitPos] - '0';
											if (GameEngine.chapterBytes[digitPos + 1] == '\"') {
												line = digitPos + 2;
												total = GameEngine.verseTotal;
												repaintEvery = total >> 1;
												if (repaintEvery <= 0)
													repaintEvery = 1;
												progress = 1;
												continue scan;
											}// ends if last digit
											GameEngine.verseTotal *= 10;
										}// ends counting digits
									}// ends if found the quote
								}// ends finding the quote
							}// ends if doing the first scan
						}// ends if it is a start tag
					}// ends if scanning the header

					// start of a quote
					if ((inQuote == 0) && (GameEngine.chapterBytes[line] == '<')
							&& (GameEngine.chapterBytes[line + 1] == 'r')
							&& ((reader.mode == 0) || (reader.mode == 2))) {
						inQuote = 1;
						inText = 0;
						textWidth = GameEngine.charWidths[32];
						entryNumber++;
						line += 3;
						line++;
						lineStart = line;
						progress = entryNumber;

						if (progress % repaintEvery == 0) {
							repaint();
						}// ends redraw bar if time

						// remembers the first line of this verse
						if (GameEngine.verseStarts[entryNumber] == 0)
							GameEngine.verseStarts[entryNumber] = (short) GameEngine.entryCount;
					}// ends if start of a quote

					// a link tag holding a reference in the form <a ...first-second>
					if (inText == 0 && ((GameEngine.chapterBytes[line] == '<')
							&& (GameEngine.chapterBytes[line + 1] == 'a'))) {
						if (reader.mode == 2) {
							int num = 0;
							int index = 0;
							for (int i = line + 5; i < (line + 10); i++) {
								char c = (char) GameEngine.chapterBytes[i];
								index = (index * 10)
										+ (Integer.parseInt(String.valueOf(c)));
								if (GameEngine.chapterBytes[i + 1] == '-') {
									for (int j = i + 2; j < (i + 2 + 4); j++) {
										char c1 = (char) GameEngine.chapterBytes[j];
										num = (num * 10) + (Integer.parseInt(String.valueOf(c1)));
										if (GameEngine.chapterBytes[j + 1] == '>') {
											line = j + 1;
											break;
										}// ends if ">"
									}// ends look for the num

									break;
								}// ends if "-"
							}// ends look for first num
							GameEngine.verseRefs[entryNumber] = (num << 10) | index;
						}// ends if table of contents
						else {
							inText = 1;
							inQuote = 0;
							textWidth = GameEngine.charWidths[32];
							int temp = 0;
							int index = 0;
							if (reader.mode == 1) {
								entryNumber++;
							}

							for (int i = line + 5; i < (line + 10); i++) {
								char c = (char) GameEngine.chapterBytes[i];
								temp = (temp * 10) + (Integer.parseInt(String.valueOf(c)));
								if (GameEngine.chapterBytes[i + 1] == '-') {
									for (int j = i + 2; j < (i + 2 + 4); j++) {
										char c1 = (char) GameEngine.chapterBytes[j];
										index = (index * 10) + (Integer.parseInt(String.valueOf(c1)));
										if (GameEngine.chapterBytes[j + 1] == '>') {
											line = j + 1;
											break;
										}// ends if ">"
									}// ends look for the num
									break;
								}// ends if "-"
							}// ends look for first num

							GameEngine.verseRefs[entryNumber] = (index << 10) | temp;

							// the text starts after the ">"
							lineStart = line + 1;
							line++;

							if (reader.mode == 1) {
								if (GameEngine.verseStarts[entryNumber] == 0) {
									GameEngine.verseStarts[entryNumber] = (short) GameEngine.entryCount;
								}// ends if this index has not been marked
								progress = entryNumber;
							}// ends if studying a book
						}// ends if normal text link
					}// ends if link tag

					short current = (short) (GameEngine.chapterBytes[line] & 0xff);

					// remembers the last place where the line may be broken
					if (inQuote != 0) {
						if ((current == 32) && (textWidth <= textLimit)) {
							lineEnd = line;
							breakSize = entrySize;
						}
					}// ends if quote
					else if (inText != 0) {
						if (((current == 32) || (current == 10)
								|| (current == 40) || (current == 41)
								|| (current == 45) || (current == 44)
								|| (current == 33) || (current == 59)
								|| (current == 34)
								|| (current == 58) || (current == 46))) {
							if (inText != 0) {
								if (textWidth <= textLimit) {
									lineEnd = line;
									breakSize = entrySize;
								}// ends if room
							}
						}// ends if a break character
					}// ends if normal text

					// the line is full, so it is cut at the last break position
					if (((inText != 0) || (inQuote != 0)) && (textWidth >= textLimit) && (breakSize != 0)) {
						if (GameEngine.chapterBytes[lineStart] != '\n') {
							if (GameEngine.chapterBytes[lineStart] == ' ') {
							    // so there is no space at begining of line
								lineStart++;
							}// ends if first char is a space
						}
						else {
							lineStart++;
						}// ends if first char is return
						if (lineEnd < lineStart)
							lineStart = lineEnd;
						// item == (start, size)
						GameEngine.entryPacked[++GameEngine.entryCount] = (lineStart << 10)
								| (lineEnd - lineStart);
						GameEngine.entryVerses[GameEngine.entryCount] = (short) entryNumber;
						GameEngine.entrySections[GameEngine.entryCount] = (short) currentSection;

						if (inQuote != 0)
							GameEngine.entryTypes[GameEngine.entryCount] = '\u0001';
						else
							GameEngine.entryTypes[GameEngine.entryCount] = '\u0002';

						// go to the start of the next line
						if (reader.mode == 2) {
							textY += 26;
							lineHeight = 26;
						}// ends if table of contents
						else if (reader.mode == 0) {
							if (inText != 0) {
								lineHeight = reader.lineHeight;
								textY += reader.lineHeight;
							} else if (inQuote != 0) {
								lineHeight = 26;
								textY += 26;
							}
						}
						else if (reader.mode == 1) {
							lineHeight = reader.lineHeight;
							textY += reader.lineHeight;
						}

						// we are past the last line
						if ((textY + lineHeight) >= (height - reader.bottomPad)) {
							// go onto the next page
							pageIndex++;
							GameEngine.pageStarts[pageIndex] = (short) (GameEngine.entryCount);
							textY = reader.contentTop;
						}// ends if past end of the page

						int carried = 0;
						int carriedWidth = 0;
						textWidth = GameEngine.charWidths[32];
						int newPos = 0;

						// moves the characters after the break to the front of the buffer
						for (int spacePos = breakSize; spacePos < entrySize; spacePos++) {
							if (inText != 0) {
								char c1 = textBuffer[spacePos];
								textBuffer[newPos] = textBuffer[spacePos];
								if ((c1 >= 0) && c1 <= 126) {
									textWidth += GameEngine.charWidths[c1];
								}// ends if sane char for the font
							}
							else if (inQuote != 0) {
								if (entityBuffer[spacePos] != '#')
									entityBuffer[newPos] = entityBuffer[spacePos];
								if ((entityBuffer[spacePos] < 240)
										&& (entityBuffer[spacePos] != '#')) {
									if (entityBuffer[spacePos] == '&')
										textWidth += 6;
									else
										textWidth += 8;
								}
							}
							newPos++;
						}

						entrySize = newPos;

						if (lineEnd < lineStart)
							lineEnd = lineStart;

						if (entrySize == 0) {
							lineStart = lineEnd;
							textWidth = GameEngine.charWidths[32];
						} else if (entrySize == 1 && textBuffer[0] == '\n' && inText != 0) {
							entrySize = 0;
							lineStart = lineEnd + 1;
							textWidth = GameEngine.charWidths[32];
						} else if (entrySize == 1 && textBuffer[0] == '\u0001' && inQuote != 0) {
							entrySize = 0;
							lineStart = lineEnd + 1;
						} else {
							lineStart = lineEnd;
						}

						if (inQuote != 0) {
							if (current == 32)
								lineEnd = line;
						} else if (inText != 0 && ((current == 32) || (current == 10)
								|| (current == 40) || (current == 41)
								|| (current == 45) || (current == 44)
								|| (current == 33) || (current == 59)
								|| (current == 34)
								|| (current == 58) || (current == 46))) {
							lineEnd = line;
						}
					}// ends if the line is full

					// a line feed ends the current entry
					if (((inText != 0) || (inQuote != 0))
							&& (GameEngine.chapterBytes[line] == '\n')) {
						if (GameEngine.chapterBytes[lineStart] != '\n') {
							if (GameEngine.chapterBytes[lineStart] == ' ') {
								lineStart++;
							}// ends if space
						}
						else {
							lineStart++;
						}// ends if line feed

						int splitEntry = 0;
						if (entrySize > 1) {
							if (line < lineStart)
								lineStart = line;
							GameEngine.entryPacked[++GameEngine.entryCount] = (lineStart << 10)
									| (line - lineStart);
							GameEngine.entryVerses[GameEngine.entryCount] = (short) entryNumber;
							GameEngine.entrySections[GameEngine.entryCount] = (short) currentSection;
							if (inQuote != 0)
								GameEngine.entryTypes[GameEngine.entryCount] = '\u0001';
							else
								GameEngine.entryTypes[GameEngine.entryCount] = '\u0002';
						}
						entrySize = 0;
						textWidth = GameEngine.charWidths[32];
						if (reader.mode == 2) {
							if (progress != total) {
								textY += 26;
								lineHeight = 26;
							}
						}// ends if table of contents
						else if (reader.mode == 0) {
							if (inText != 0) {
								if (progress != total) { // normal paragraph
									lineHeight = 26;
									textY += reader.lineHeight;
									lineHeight += 4;
									textY += 4;
								}// ends if not last line
							}
							else if (inQuote != 0) {
								lineHeight = reader.lineHeight;
								textY += 26;
								if (splitEntry == 0) {
									lineHeight += 2;
									textY += 2;
								}
							}
						}
						else if (reader.mode == 1) {
							if (progress != total) {
								lineHeight = reader.lineHeight;
								textY += reader.lineHeight;
							}// ends if not last one in list
						}

						// we are past the last line
						if ((textY + lineHeight) >= (height - reader.bottomPad)) {
							// go onto the next page
							pageIndex++;
							if (splitEntry != 0)
								GameEngine.pageStarts[pageIndex] = (short) (GameEngine.entryCount - 1);
							else
								GameEngine.pageStarts[pageIndex] = (short) (GameEngine.entryCount);
							textY = reader.contentTop;
						}// ends if past end of the page
						inText = 0;
						inQuote = 0;
					}// ends if line feed ends an entry
					else if (GameEngine.chapterBytes[line] == '\n') {
						entrySize = 0;
						textWidth = GameEngine.charWidths[32];
						inText = 0;
						inQuote = 0;
					}// ends if line feed outside an entry

					// buffers the character and adds its width
					if ((current >= 0) && (current <= 126) && (inText != 0)) {
						textBuffer[entrySize++] = (char) current;
						textWidth += GameEngine.charWidths[current];
					}// ends if normal text
					else if (inQuote != 0) {
						if (current != '#') {
							entityBuffer[entrySize++] = current;
						}
						if ((current < 240) && (current != '#')) {
							if (current == '&')
								textWidth += 6;
							else
								textWidth += 8;
						}
					}// ends if quote
				}// ends going through each byte of the section

				// the first entry after the last page
				GameEngine.pageStarts[pageIndex + 1] = (short) (GameEngine.entryCount + 1);
				GameEngine.entrySections[GameEngine.entryCount] = (short) currentSection;

				if (++currentSection <= GameEngine.sectionCounts[GameEngine.currentChapter - 1]) {
					GameEngine.entryCount++;
					GameEngine.entrySections[GameEngine.entryCount] = (short) currentSection;
					inText = 0;
					loadSection(currentSection);
					section++;
				}// ends if more sections
				else {
					break;
				}
			}// ends while there are more sections to load

			// the first section holds the chapter header again
			if (GameEngine.sectionCounts[GameEngine.currentChapter - 1] != 1) {
				loadSection(1);
			}// ends if we have to get our section back or not

			// get the title for this chapter
            char[] title = new char[textLimit - GameEngine.charWidths[65]];
			int spot = 0;

			for (int pos = GameEngine.titleStart + 1; pos <= GameEngine.titleEnd - 1; pos++) {
				int b = GameEngine.chapterBytes[pos] & 0xff;

				if (b == '\"')
					break;

				title[spot] = (char) b;

				if (spot + 2 > textLimit - GameEngine.charWidths[65] || b == '\"')
					break;

				spot++;
			}

			GameEngine.title = new String(title, 0, spot);
			GameEngine.pageCount = pageIndex;
			GameEngine.chapterReady = true;
			reader.dirty = false;

			if (cancelled) {
				GameEngine.finished = true;
				GameEngine.chapterReady = false;
				GameEngine.entryCount = 0;
				GameEngine.busy = false;
				GameEngine.chapterBytes = null;
			}// ends if cancelled

			if ((cancelled) || (GameEngine.chapterReady)) {

				if (GameEngine.chapterReady) {
					reader.addCommand(reader.commands.nextCmd);
					if (reader.useReverse) {
		    				reader.removeCommand(reader.commands.prevCmd);
		    				reader.addCommand(reader.commands.firstCmd);
						reader.addCommand(reader.commands.lastCmd);
					} else {
						reader.removeCommand(reader.commands.lastCmd);
						reader.removeCommand(reader.commands.firstCmd);
						reader.addCommand(reader.commands.prevCmd);
                                                 
					}
				}

				reader.repaint();
				display.setCurrent(reader);
			}// ends if loaded or cancelled
		}// ends try for loading a chapter
		catch (OutOfMemoryError memory) {
			reader.showAlert("Could not load chapter! Out of memory?", "Could not load chapter", 1);

			GameEngine.chapterBytes = null;
			GameEngine.title = null;
			GameEngine.finished = true;
			reader.loaded = false;

			GameEngine.chapterReady = false;
			GameEngine.entryCount = 0;
			GameEngine.busy = false;
			reader.repaint();
			display.setCurrent(reader);

		}// ends if out of memory error

		catch (Exception ex) {
			ex.printStackTrace();

			GameEngine.chapterBytes = null;
			GameEngine.title = null;
			GameEngine.finished = true;
			reader.loaded = false;

			GameEngine.chapterReady = false;
			GameEngine.entryCount = 0;
			GameEngine.busy = false;
			reader.repaint();
			display.setCurrent(reader);

		} // ends if catching all exceptions

	}// ends run

	public void cancel() {
		cancelled = true;
	}// ends cancel

	public void commandAction(Command c, Displayable d) {
		if (c == cancelCommand) {
			cancel();
			GameEngine.chapterBytes = null;
			GameEngine.selected = -1;
			GameEngine.busy = false;
			GameEngine.chapterReady = false;
			GameEngine.entryCount = 0;
			GameEngine.title = null;
			GameEngine.finished = true;
			reader.repaint();
			display.setCurrent(reader);
		}// ends if cancel
	}// ends command action
}// ends chapter loader
