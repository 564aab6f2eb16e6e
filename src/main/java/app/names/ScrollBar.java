/*
 * Draws a vertical page-position bar at the right edge of a canvas and maps taps on it back to
 * page numbers. The constructor fixes the geometry from the canvas size, and setPageCount must run
 * before drawing or hit-testing so pageCount is at least 1 for the divisions. The page-moving
 * methods change currentPage, and drawBar recomputes thumbY and thumbHeight from it, which
 * contains and pageForPosition then read.
 */
package app.names;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar {
    private int x;
    private int y;
    private int barWidth;

    private int trackHeight;    

    private int thumbY;
    private int thumbHeight;

    private int trackLength;
    private int pageCount;
    private int currentPage;
    
    private int canvasHeight;
    private int canvasWidth;
            
    public ScrollBar(int aCanvasWidth, int aCanvasHeight) {
    	canvasWidth = aCanvasWidth;
    	canvasHeight = aCanvasHeight;
    	
    	// Width grows with the screen: 6 pixels up to 128 wide, 15 from 350, and 9 in between.
    	if (canvasWidth <= 128) {
    		barWidth = 6;
    	} else if (canvasWidth >= 350) {
    		barWidth = 15;
    	} else {
    		barWidth = 9;
    	}
    	
        trackHeight = canvasHeight - 1;
        
        x = (canvasWidth - barWidth);
        y = 0;
        
        // 8 pixels are held back because each thumb is 8 pixels taller than its share of the
        // track; a height of 200 gives a track of 192.
        trackLength = (canvasHeight - 8);
    }
    
    public void setPageCount(int aPageCount) {
    	setPageCountInternal(aPageCount);
    }
    
    private void setPageCountInternal(int aPageCount) {
        try
        {
            pageCount = aPageCount;
            
            // Zero or negative counts become 1, so later divisions by pageCount cannot fail.
            if (pageCount <= 0)
                pageCount = 1;
            
            currentPage = 1;  
            thumbY = 0;
            
            // Example: height 200 and 4 pages give 192 / 4 + 8 = 56.
            thumbHeight = (((canvasHeight - 8) / pageCount) + 8);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public int getBarWidth() {
        return barWidth;
    }
    
    public final void paintBar(Graphics g) {
        drawBar(g);
    }   
    
    public final void nextPage() {
        if ((currentPage + 1) > pageCount)
            return;
        
        currentPage++;
    }
    
    public final void setPage(int aPage) {
        // Accepts 0 through pageCount and ignores anything else; drawBar places page 0 at the top,
        // the same as page 1.
        if ((aPage + 1) > (pageCount + 1) || aPage < 0)
            return;
        
        currentPage = aPage;
    }
    
    public final void previousPage() {
        if ((currentPage - 1) <= 0)
            return;
        
        currentPage--;
    }
    
    public boolean contains(int px, int py) {
        if ((px >= x) && (py >= thumbY) && (py <= (thumbY + thumbHeight))) {
            return true;
        } else {
            return false;
        }
    }      
    
    /**
     * Only px is tested: any point from the bar's left edge rightwards counts, whatever py is.
     */
    public boolean isBeyondStart(int px, int py) {
        if (px >= x) {
            return true;
        } else {
            return false;
        }
    }    
    
    public int pageForPosition(int position) {    	
    	if (pageCount == 1) return 1;
    	    	
    	if (position >= canvasHeight) {
    		return pageCount;
    	} else if (position <= 0) {
    		return 1;
    	}
    	
    	// A tap on the thumb keeps the current page, and a tap elsewhere jumps in proportion:
    	// height 200, 4 pages and position 100 give 400 / 192 + 1 = 3, capped at pageCount.
    	if ((position < thumbY || position > (thumbY + thumbHeight)) && position < canvasHeight) {    	
	    	int returnPage = (((position * pageCount) / trackLength) + 1);
	    	
	    	if (returnPage > pageCount) {
	    		returnPage = pageCount;
	    	}
	    	
	    	return returnPage;
    	} else {    	
    		return currentPage;
    	}
    }
    
    private void drawBar(Graphics g) {
        try
        {
            g.setColor(0xffffff);
            g.fillRect(x, y, (barWidth - 1), trackHeight);
            
            g.setColor(0x000000);
            g.drawRect(x, y, (barWidth - 1), trackHeight);
            
            thumbHeight = ((trackLength / pageCount) + 8);
            
            if ((currentPage - 1) <= 0) {
                thumbY = 0;
            } else {
                // Page 4 of 4 on a 192 track starts at 144; 144 + 56 passes trackHeight 199, so
                // the height is cut to 55.
                thumbY = (((currentPage - 1) * trackLength) / pageCount);
            }
            
            if ((thumbY + thumbHeight) > trackHeight)
            {
                thumbHeight = (trackHeight - thumbY);
            }
            
            g.drawRect(x, thumbY, barWidth, thumbHeight);
            
            g.setColor(0xcccccc);
            g.fillRect(x + 1, thumbY + 1, barWidth - 2, thumbHeight - 1);
            
            g.setColor(0x000000);
            
            //Draw the center lines
            int midY = thumbY + (thumbHeight >> 1);
            
            g.drawLine(x + 2, midY, x + barWidth - 3, midY);
            
            // The two extra grip lines are drawn only when the thumb is tall enough that they stay
            // inside it.
            if ((midY - 2) > (thumbY + 1)) {
                g.drawLine(x + 2, midY - 2, x + barWidth - 3, midY - 2);
                g.drawLine(x + 2, midY + 2, x + barWidth - 3, midY + 2);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
        
}
