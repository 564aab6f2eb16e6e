/*
 * Lays out a string on a Graphics, wrapping at spaces to fit between x and x2, and returns the
 * height used. drawWrappedText draws and measures in one pass; measureTextHeight runs it on an
 * off-screen image so callers can size an area before painting. Padding adds to the returned
 * height, and a backgroundColor below 0 leaves the area unfilled.
 */
package app.names;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextLayout {
    
    public static int measureTextHeight(Canvas owner, Font font, String text, int x, int x2, int leftPadding, int rightPadding, int topPadding, int bottomPadding) {
        
        // The image exists only as a drawing target; with y 0 passed in, the result depends on
        // font, width and padding, not on where the text will later appear.
        Image img = Image.createImage(owner.getWidth(), owner.getHeight());
        Graphics g = img.getGraphics();
        g.setFont(font);
        
        int backgroundColor = 0xffffff;
        int textColor = 0x000000;
        int textLayout = 0;
        
        // Colours and alignment do not change the height; they are fixed here only because
        // drawWrappedText requires them.
        int yHeight = drawWrappedText(g, text, x, 0, x2, leftPadding, rightPadding, topPadding, bottomPadding, textColor, backgroundColor, textLayout);
        
        img = null;
        g = null;
        
        return yHeight;
    }
    
    //Wraps only at spaces, never inside a word
    public static int drawWrappedText(Graphics g, String text, int x, int y, int x2, int leftPadding, int rightPadding, int topPadding, int bottomPadding, int textColor, int backgroundColor, int textLayout) {
        Font font = g.getFont();
        
        int yHeight = 0;
        
        yHeight += topPadding;
        
        // Room for text: x 0, x2 176 and paddings 4 and 6 leave 166.
        int maxWidth = x2 - x - (leftPadding + rightPadding);
        int height = font.getHeight();
        
        if (backgroundColor > -1) {
            g.setColor(backgroundColor);
            
            g.fillRect(x, y, maxWidth + (leftPadding + rightPadding), topPadding);
        }
        
        // A string that fits, or that has no space to break at, is drawn on a single line even
        // when it is wider than maxWidth.
        if (font.stringWidth(text) > maxWidth && text.indexOf(" ") >= 0) {
            //Fit as much on the screen as possible, then continue on the next one
            String currentText = "";
            
            int startText = 0;
            int nextSpace = 0;
            
            String word = "";
            
            int wLen = 0;
            
            while(true) {                
                // After the last word, startText becomes length + 1, so no more words are read and
                // the loop only commits the line it holds.
                if (startText <= text.length()) {
                    nextSpace = text.indexOf(" ", startText);
                    
                    if (nextSpace < 0) {
                        nextSpace = text.length();
                    }
                    
                    word = text.substring(startText, nextSpace);
                    // The measured width includes the joining space even when currentText is
                    // empty, so the first word of a line must fit along with one extra space.
                    wLen = font.stringWidth(currentText + " " + word);
                    
                    if (wLen <= maxWidth) {
                        if (currentText.length() > 0) {
                            currentText += " ";
                        }
                        
                        currentText += word;
                        startText = nextSpace + 1;
                        continue;
                    }
                    
                    //A word wider than a whole line gets a line of its own
                    if (currentText == "") {
                        currentText += word;
                        startText = nextSpace + 1;
                    }                    
                }

                //Commit the current line to the screen and start the next one
                if (backgroundColor > -1) {
                    g.setColor(backgroundColor);
                    
                    g.fillRect(x, y + yHeight, maxWidth + (leftPadding + rightPadding), height);
                }
                
                g.setColor(textColor);
                
                if (textLayout == 0) {
                    g.drawString(currentText, x + leftPadding, y + yHeight, Graphics.LEFT | Graphics.TOP); //Left aligned
                } else if (textLayout == 1) {
                	// Centre of the padded area: x 0, x2 100 and paddings 4 and 6 give 4 + 90 / 2
                	// = 49.
                	g.drawString(currentText, x + leftPadding + ((x2 - (x + leftPadding + rightPadding)) / 2), y + yHeight, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.drawString(currentText, x2 - rightPadding, y + yHeight, Graphics.RIGHT | Graphics.TOP); //Right aligned
                }
                
                currentText = "";
                
                // Stops once the start is past the last character.
                if (startText >= text.length()) {
                    break;
                }
                
                // yHeight advances only between lines, so after n lines it holds topPadding plus n
                // - 1 line heights; the last line's height is added on return.
                yHeight += height;
            }
            
        } else {
            if (backgroundColor > -1) {
                g.setColor(backgroundColor);
                
                g.fillRect(x, y + yHeight, maxWidth + (leftPadding + rightPadding), height);
            }
            
            g.setColor(textColor);
            
            if (textLayout == 0) {
                g.drawString(text, x + leftPadding, y + yHeight, Graphics.LEFT | Graphics.TOP); //Left aligned
            } else if (textLayout == 1) {
            	g.drawString(text, x + leftPadding + ((x2 - (x + leftPadding + rightPadding)) / 2), y + yHeight, Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawString(text, x2 - rightPadding, y + yHeight, Graphics.RIGHT | Graphics.TOP); //Right aligned
            }
        }
        
        if (backgroundColor > -1) {
            g.setColor(backgroundColor);
            
            // Fills the bottom padding below the last line, which starts one line height under y +
            // yHeight.
            g.fillRect(x, y + yHeight + height, maxWidth + (leftPadding + rightPadding), bottomPadding);
        }
        
        // Example: font height 12, topPadding 2, bottomPadding 3 and three lines give yHeight 2 +
        // 24 = 26 and a result of 26 + 3 + 12 = 41.
        return (yHeight + bottomPadding) + height;
    }            
}
