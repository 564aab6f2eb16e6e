/*
 * Shows a numbered seven-entry About menu on a full-screen canvas and opens a read-only Form for
 * the chosen entry. The owning GameEngine supplies screen size, line height, font, the cursor
 * image and the Display, and gets control back when Back is chosen. selectedIndex (1-based) and
 * cursorY move together: key and pointer handlers change both and repaint, and paint draws the
 * cursor image at cursorY beside the list. showSelectedPage builds a fresh Form for selectedIndex,
 * and that Form's own Back command returns here through commandAction.
 */
package app.names;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

public class AboutCanvas extends Canvas implements CommandListener {

    private GameEngine owner = null;
    private Form form = null;
    
    /**
     * Must match the length of menuItems, because drawMenuItems indexes the array up to this count
     * and DOWN stops at it.
     */
    private final int itemCount = 7;
    
    private String[] menuItems = {"About Us", "Legal Rights", "Earn $$", "Other Softwares", "Promotion", "Support", "Suggestion/bug"};
    
    /**
     * 1-based index of the highlighted entry; showSelectedPage switches on it, and the key
     * handlers keep it between 1 and itemCount.
     */
    private int selectedIndex = 1;
    /**
     * Top of the cursor image; every handler keeps it equal to itemY(selectedIndex), moving it in
     * lineHeight steps.
     */
    private int cursorY = 0;
    /**
     * Top of the first menu row; the row above it, from y 0, holds the title.
     */
    private int firstItemY = 0;
	/**
	 * Cursor position of the seventh entry, six rows below the first; pointerPressed uses it to
	 * bound the tappable area.
	 */
	int contentHeight = 0;        

    
    int canvasHeight = 0;
    int canvasWidth = 0;
    
    String titleText = "About Section";
    int titleWidth = 0;
    
    private final Command viewCommand = new Command("View", Command.SCREEN, 1);
    private final Command backCommand = new Command("Back", Command.BACK, 2);
    /**
     * Both back commands read Back, but this one is attached to each page Form, and commandAction
     * tells them apart by identity: this one returns to the menu, the other leaves the About
     * section.
     */
    private final Command formBackCommand = new Command("Back", Command.BACK, 1);
    
    public AboutCanvas(GameEngine owner) {
        this.owner = owner;
        
        canvasHeight = owner.screenHeight;
        canvasWidth = owner.screenWidth;    	        	        
        
        // Example with lineHeight 20: firstItemY is 21, cursorY is 21 + 10 - 4 = 27, and
        // contentHeight is 27 + 120 = 147; half a line minus 4 pixels offsets the cursor image
        // into the text row.
        firstItemY = owner.lineHeight + 1;
        cursorY = firstItemY + (owner.lineHeight >> 1) - 4;
        contentHeight = firstItemY + (owner.lineHeight >> 1) - 4 + (owner.lineHeight * 6);
        
        titleWidth = owner.font.stringWidth(titleText);
        
        addCommand(viewCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }
    
    protected void paint(Graphics g) {
        // Fill with background color
        g.setColor(0xffffff);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
                        
        g.setColor(0x000000); 

        // Items are drawn before the title's colour and font are set, so those settings apply only
        // to the title and cursor image, and the image is drawn last, on top.
        drawMenuItems(g);
        
        g.setColor(0x009910);
        g.setFont(owner.font);
        
        // Centres the title: width 176 and titleWidth 100 give x 76, so the text starts at 38.
        int x = canvasWidth - titleWidth;
        g.drawString(titleText, x >> 1, 0, Graphics.TOP | Graphics.LEFT);                
        
        // The cursor image is placed at x 0, in the 5-pixel margin left of the item text.
        g.drawImage(owner.titleImage, 0, cursorY, Graphics.LEFT | Graphics.TOP);
    }
    
	/**
	 * Receives commands from this canvas and from every Form built by showSelectedPage, since each
	 * Form registers this object as its listener.
	 */
	public void commandAction(Command command, Displayable displayable) {		
		if (command == backCommand) {
			// owner is itself a Displayable, so making it current leaves the About section.
			owner.display.setCurrent(owner);
		} 
		else if (command == viewCommand) {
	        showSelectedPage();
		} else if (command == formBackCommand) {
			owner.display.setCurrent(this);
		}		
	}    
    
    private void drawMenuItems(Graphics g) {
    	int startY = firstItemY;
    	
    	for (int i = 0; i < itemCount; i++) {
    		// Labels count from 1, so index 2 prints "3. Earn $$".
    		g.drawString((((i + 1) + ". ") + menuItems[i]), 5, startY, Graphics.TOP | Graphics.LEFT);
    		
    		startY += owner.lineHeight;
    	}        
    }    
    
    public final void keyPressed(int keyCode) {              
        // Raw key codes are tested before the game action, so 5, Enter and return open the page
        // whatever game action the device maps them to.
        int action = getGameAction(keyCode);
        
        // Enter, return and 5 open the selected page
        if ((keyCode == 10) 
        	|| (keyCode == 13 || keyCode == Canvas.KEY_NUM5)) { 
        	showSelectedPage();        	
        } else {       
	        switch(action) {
	        case UP: 
	            // The first test keeps the cursor from rising above the first entry's position and
	            // the second keeps selectedIndex at 1 or more; they move in step, so both hold
	            // together.
	            if (cursorY - owner.lineHeight >= (firstItemY + (owner.lineHeight >> 1) - 4)) {
		            if (selectedIndex - 1 >= 1) {
		                cursorY -= owner.lineHeight;
		                selectedIndex--;
		                repaint();	                
		            } 
	        	}
	            break;        
	            
	        case DOWN:              
	            // Stops at itemCount: from entry 7, DOWN does nothing, with no wrap to the top.
	            if (selectedIndex + 1 <= itemCount) {
	                cursorY += owner.lineHeight;
	                selectedIndex++;
	                repaint();
	        	}
	            break;

	        case FIRE:
	        case Canvas.KEY_POUND:
	        case Canvas.KEY_STAR:
	            showSelectedPage();
	            break;
	        }
        }
    }            
    
    public final void keyRepeated(int keyCode) {
        int action = getGameAction(keyCode);
        
        // Only UP and DOWN repeat, so holding a key scrolls the list but holding FIRE does not
        // reopen the page again and again.
        if ((action == UP) || (action == DOWN)) {
        	keyPressed(keyCode);
        }    
    }
    
	/**
	 * Gives the cursor position for an entry: item 3 with lineHeight 20 gives 21 + 10 - 4 + 40 =
	 * 67, the same value reached by pressing DOWN twice from 27.
	 */
	private int itemY(int itemIndex) {
		return firstItemY + (owner.lineHeight >> 1) - 4 + ((itemIndex - 1) * owner.lineHeight);
	}

    /**
     * Splits the canvas into lineHeight bands from y 0 and returns the band number, with the title
     * band as 0: with lineHeight 20, y 25 falls in band 20..40 and gives 1. Bands share their
     * edges, so y 20 matches the earlier band and gives 0; x is not used.
     */
    private int itemIndexAt(int x, int y) {
    	int checkY = 0;
    	int itemIndex = 1;
    	
    	while (checkY <= contentHeight) {
    		if (y >= checkY && y <= (checkY + owner.lineHeight)) {
    			break;
    		} else {
    			checkY += owner.lineHeight;
    			itemIndex++;
    		}
    	}
    	
    	return (itemIndex - 1);
    }
        
    public void pointerPressed(int x, int y) {
    	// Taps at y 0 or above, or below the last band, are ignored; a tap on the title row yields
    	// index 0, which matches no case in showSelectedPage.
    	if ((y > 0) && y < (contentHeight + owner.lineHeight)) {
	    	selectedIndex = itemIndexAt(x, y);
	    	// Snaps cursorY to the chosen row so later UP and DOWN presses stay aligned with
	    	// selectedIndex.
	    	cursorY = itemY(selectedIndex);
	    
	        repaint();
    	}
    }         
    
    /**
     * Each call builds a new Form and replaces the field, so nothing from an earlier visit is
     * kept; an index outside 1 to 7 does nothing.
     */
    private final void showSelectedPage() {
    	switch (selectedIndex) {
    	case 1:
    		//About the application
    		Image image = null;
    		// If the icon cannot be loaded, the exception is swallowed, image stays null and the
    		// Form is still shown.
    		try {
    			image = Image.createImage("/images/fileicon.png");
    		} catch (IOException e) {
    		}
            form = new Form("About Allah's 99 Names");
            
            ImageItem im = new ImageItem("© www.Nova.example", image, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, "");
            // s, tf and tf2 are declared in this case but stay in scope for the later cases of the
            // same switch block, which only assign them; s2 works the same way from case 3 on.
            String s = "Allah's 99 Names v1.00\n with relevant Quranic verses \nin both Arabic & English (Translation by M.Mohsin Khan\nAll rights reserved. Property of www.Nova.example";
            // The maximum size given to a TextField must be at least the length of its initial
            // text, or the constructor throws IllegalArgumentException; UNEDITABLE shows the value
            // without letting the user change it.
            TextField tf = new TextField("Email:", "support@nova.example", 22, TextField.EMAILADDR | TextField.UNEDITABLE);
            TextField tf2 = new TextField("URL:", "www.Nova.example", 27, TextField.URL | TextField.UNEDITABLE);
                      
            form.append(im);
            form.append(s);
            form.append(tf);
            form.append(tf2);
            
            // Every page gets formBackCommand with this object as listener; without both, the Form
            // would have no way back to the menu.
            form.addCommand(formBackCommand);
            form.setCommandListener(this);
            
            owner.display.setCurrent(form);
    		break;

    	case 2:
    		//Legal rights
            form = new Form("Legal Rights");
            
            s = "Nova.example reserves ALL rights to this software.\n\nBy using this software you agree to abide by the End User Lisense Agreement (EULA).\n\nYou may not distribute this software to anyone without the permission and prior approval from www.Nova.example.\n\nFor more information please write to: support@nova.example";
            
            form.append(s);
            
            form.addCommand(formBackCommand);
            form.setCommandListener(this);
            
            owner.display.setCurrent(form);
    		break;

    	case 3:
    		//Reseller and affiliate information
            form = new Form("Earn $$");
            
            s = "Become a Retailer!\n\nIf you are interested in becoming a Nova.example reseller in your country, write to us at support@nova.example with details about your company or website, the products you're interested in, the country & cities you'll wish to sell our products in, and your sales forecast for each product. We will go through the request and get back to you shortly.\n\n\n";
            String s2 = "Become an Affiliate!\n\nIf you are interested in earning some quick $$ and wouldn't mind promoting our products on your website, write to us at support@nova.example with details about your website/company and the average volume of visitors you receive per week and we'll provide you with more details. Your request will be considered and you'll receive a response shortly thereafter.\n";	            	                        
            
            form.append(s);
            form.append(s2);
            
            form.addCommand(formBackCommand);
            form.setCommandListener(this);
            
            owner.display.setCurrent(form);
    		break;
    		
    	case 4:
    		//Other software
            form = new Form("Buy Quran Reader Pro");
            
            s = "Why don't you give our other softwares a try? Such as the professional Quran Reader Pro version available for mobile phones. Download from:";
            // Same size rule as above: 30 must cover the initial text.
            tf = new TextField("URL:", "www.Nova.example/buy", 30, TextField.URL | TextField.UNEDITABLE);            
            s2 = "You can now read and search through the Quran in many languages straight from your mobile phone!";
            
            form.append(s);
            form.append(tf);
            form.append(s2);
            
            form.addCommand(formBackCommand);
            form.setCommandListener(this);
            
            owner.display.setCurrent(form);
    		break;
    		
    	case 5:
    		
    		//Promotion
            form = new Form("Promote Nova.example");
            
            s = "Promote Allah's 99 Names and other great products available at www.Nova.example by telling your friends and family about them.";
            
            form.append(s);
            
            form.addCommand(formBackCommand);
            form.setCommandListener(this);
            
            owner.display.setCurrent(form);
    		break;
    		
    	case 6:
    		//Please support us!
            form = new Form("Support Nova.example");
            
            s = "Please make sincere dua for the Nova.example team and remember us in your prayers.";
            
            form.append(s);
            
            form.addCommand(formBackCommand);
            form.setCommandListener(this);
            
            owner.display.setCurrent(form);
    		break;
    		
    	case 7:
    		//Provide suggestions/report bug
            form = new Form("Suggestions");
            
            s = "If you have any suggestions or would like to report a bug, please send an email to support@nova.example";
            
            form.append(s);
            
            form.addCommand(formBackCommand);
            form.setCommandListener(this);
            
            owner.display.setCurrent(form);
    		break;    		    		    		
    	}    	
    }
}
