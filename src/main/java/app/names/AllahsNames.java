/*
 * MIDlet entry point that builds the main GameEngine screen, shows and starts it, and turns menu
 * commands into calls on it. The constructor stores the running instance in a static field and
 * creates the Display and GameEngine; startApp then makes that screen current and calls start.
 * commandAction compares each command by identity against the public Command fields and sends it
 * to one GameEngine method. Exit goes through the static exitApp, which depends on instance being
 * set.
 */
package app.names;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class AllahsNames extends MIDlet implements CommandListener {
    
    /**
     * Set in the constructor and cleared by exitApp, which reaches the MIDlet only through it.
     */
    static AllahsNames instance;
    
    public GameEngine mainScreen;
    public Display display;
    
    /**
     * Lower priority numbers come first when the device orders commands in a menu; the four
     * navigation commands share priority 3.
     */
    public final Command saveBookmarkCmd = new Command("Save Bookmark", Command.SCREEN, 2);
    public final Command backCmd = new Command("Back", Command.BACK, 4);
    public final Command indexCmd = new Command("Index", Command.SCREEN, 5);
    public final Command listCmd = new Command("List", Command.BACK, 5);
    public final Command showDetailsCmd = new Command("Show Details", Command.SCREEN, 6);
    public final Command stopSongCmd = new Command("Stop Song", Command.SCREEN, 7);
    public final Command playSongCmd = new Command("Play Song", Command.SCREEN, 7);
    public final Command songSettingsCmd = new Command("Song Settings", Command.SCREEN, 8);
    public final Command gotoBookmarkCmd = new Command("Goto Bookmark", Command.SCREEN, 9);
    public final Command searchCmd = new Command("Search...", Command.SCREEN, 10);                    
    public final Command showLastResultsCmd = new Command("Show Last Results", Command.SCREEN, 11);
    public final Command searchOptionsCmd = new Command("Search Options..", Command.SCREEN, 12);    
    public final Command gotoStartCmd = new Command("Goto Start", Command.SCREEN, 13);                
    public final Command gotoEndCmd = new Command("Goto End", Command.SCREEN, 14);                
    public final Command jumpToNameCmd = new Command("Jump to Name", Command.SCREEN, 15);    
    public final Command zoomInCmd = new Command("Zoom In", Command.SCREEN, 16);
    public final Command zoomOutCmd = new Command("Zoom Out", Command.SCREEN, 17);
    public final Command helpCmd = new Command("Help", Command.HELP, 18);
    public final Command translationSettingsCmd = new Command("Translation Settings", Command.SCREEN, 22);    
    public final Command aboutCmd = new Command("About", Command.HELP, 30);
    public final Command exitCmd = new Command("Exit", Command.SCREEN, 99);            
    public final Command nextCmd = new Command("Next", Command.SCREEN, 3);
    public final Command prevCmd = new Command("Previous", Command.SCREEN, 3);
    public final Command firstCmd = new Command("First", Command.SCREEN, 3);
    public final Command lastCmd = new Command("Last", Command.SCREEN, 3);
    
    public AllahsNames() {

        // If building the GameEngine throws, the error is printed and mainScreen stays null;
        // commandAction skips dispatch in that case, and startApp's own catch prints the failure
        // from calling start.
        try {
        	instance = this;
			
        	mainScreen = null;
        	
			initDisplay();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    private final void initDisplay() {
    	display = Display.getDisplay(this);
        mainScreen = new GameEngine(display, this);
        // Only List and Exit are added here; commandAction also handles the other public Command
        // fields, but this class does not add them to any screen.
        mainScreen.addCommand(listCmd);
        
                
        mainScreen.addCommand(exitCmd);
        mainScreen.setCommandListener(this);
    }
    
    /**
     * The platform calls startApp at first launch and again after each resume from pause, so start
     * can run more than once.
     */
    public final void startApp() {
    	try {
    	display.setCurrent(mainScreen);
    	mainScreen.start();
    	} catch (Exception e) {
    		e.printStackTrace();
		}
    }
    
    public final void pauseApp() {
    }
   
    public final void destroyApp(boolean unconditional) {
    }
    
    public final void commandAction(Command menuCommand, Displayable screen) {
    	// Exit is tested before the null check so the app can quit even when mainScreen was never
    	// built; a MIDletStateChangeException just abandons the exit.
    	if (menuCommand == exitCmd) {
    		try {
				exitApp();
			} catch (MIDletStateChangeException e) {
				return;
			}
			return;
    	} 
      
	    if (mainScreen != null) { 
	        if (menuCommand == listCmd) {
	          // listCmd and indexCmd both open the index, just as showLastResultsCmd and backCmd
	          // both call goBack.
	          mainScreen.showIndex();
	        } else if (menuCommand == indexCmd) {
	          mainScreen.showIndex();
	        } else if (menuCommand == gotoStartCmd) {
	          mainScreen.gotoStart();
	        } else if (menuCommand == gotoEndCmd) {
	          mainScreen.gotoEnd();
	        } else if (menuCommand == gotoBookmarkCmd) {
	          mainScreen.gotoBookmark();
	        } else if (menuCommand == saveBookmarkCmd) {
	          mainScreen.saveBookmark();
	        } else if (menuCommand == aboutCmd) {
	          mainScreen.showAbout();
	        } else if (menuCommand == searchCmd) {
	          mainScreen.search(true);
	        } else if (menuCommand == showLastResultsCmd) {
	          mainScreen.goBack();                    
	        } else if (menuCommand == backCmd) {
	          mainScreen.goBack();
	        } else if (menuCommand == jumpToNameCmd) {
	          mainScreen.jumpToName();
	        } else if (menuCommand == zoomInCmd) {
	          mainScreen.zoomIn();
	        } else if (menuCommand == zoomOutCmd) {
	          mainScreen.zoomOut();
	        } else if (menuCommand == translationSettingsCmd) {
	          mainScreen.showTranslationSettings();
	        } else if (menuCommand == searchOptionsCmd) {
	          mainScreen.showSearchOptions();
	        } else if (menuCommand == helpCmd) {
	          mainScreen.showHelp();   
	        } else if (menuCommand == showDetailsCmd) {
	          mainScreen.showDetails();           
	        } else if (menuCommand == stopSongCmd) {
	          mainScreen.stopSong();           
	        } else if (menuCommand == playSongCmd) {
	          mainScreen.playSong();           
	        } else if (menuCommand == songSettingsCmd) {
	          mainScreen.showSongSettings();           	                      
	        } else if (menuCommand == nextCmd) {
	          // Next and Previous step from the static GameEngine.currentChapter; this method
	          // passes the neighbouring number on without checking its range.
	          mainScreen.openName(GameEngine.currentChapter + 1);
	        } else if (menuCommand == prevCmd) {
	          mainScreen.openName(GameEngine.currentChapter - 1);
	        }           
	    }
    }
    
    /**
     * Order matters: destroyApp runs first, then notifyDestroyed tells the platform the MIDlet has
     * ended, and only then is the static reference cleared.
     */
    public static void exitApp() throws MIDletStateChangeException {
           instance.destroyApp(true);
           instance.notifyDestroyed();
           instance = null;
     }

}
