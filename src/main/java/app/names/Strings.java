/*
 * Holds the text constants used across the application: a version, a store name, screen titles,
 * labels, option names, prompts, messages and image resource paths. All are public static final
 * String compile-time constants, so Java copies each value into every class that uses it; after
 * changing one, those classes must be rebuilt too.
 */
package app.names;

public class Strings {

	public final static String version = "1.00";
	public final static String recordStoreName = "ALLAH_record";
	
	public final static String helpTitle = "Help";
	/**
	 * \n gives the line breaks and \" places quotation marks inside the text.
	 */
	public final static String aboutText = "\"Allah! there is no god but He! To Him belong the Most Beautiful Names. (Quran 20:8)\"\n\nThe 99 Names of Allah come from both the Quran and Sunnah. Prophet Muhammad (peace be upon him) said: 'To God belongs 99 names, 100 minus 1, anyone who memorizes them will enter Paradise; He (God) is odd (odd number, he is the Only One), and He loves odd numbers (such as 99)'";

	public static final String tellFriendTitle = "Tell a Friend about Quran Reader";
		
	public static final String findInNamesLabel = "Find in Names/Verses...";
	/**
	 * Holds the same text as findInNamesLabel, just as appTitleAlt matches appTitle.
	 */
	public static final String findInNamesLabelAlt = "Find in Names/Verses...";
	public static final String searchStringLabel = "Search String:";
	
	public static final String jumpToChapterTitle = "Jump to chapter";
	public static final String enterChapterPrompt = "Enter chapter number:";
	
	public static final String appTitle = "Allah's 99 Names";  
	public static final String appTitleAlt = "Allah's 99 Names";  
	    
	public final static String selectNameFirst = "Please select a Names first";
	public final static String verseNotFound = "Verse number not found";
	public final static String invalidVerse ="Invalid verse";
	public final static String nameNotFound = "Name not found";
	public final static String invalidNumber = "Invalid Number";
	/**
	 * These messages state their limits, 3 characters and 1 to 250, in the text itself; nothing in
	 * this class enforces them, so a change in a limit means editing the message by hand.
	 */
	public static final String searchTooShort = "A search word cannot contain less than 3 characters";
	public static final String invalidSearch = "Invalid search";
	public static final String searchLimitRange = "Search limit can only be between 1 and 250";
	public static final String invalidLimit ="Invalid limit";

    public static final String emptyText = "";
	public static final String emptyTextAlt = "";
    public static final String emptyTextB = "";

	public static final String overwriteBookmarkQuestion = "Overwrite existing bookmark?";
    public static final String selectLabel = "Select";
    public static final String overwriteBookmarkTitle = "Overwrite Bookmark";
    
    public static final String translationSettingsTitle = "Translation Settings";
    public static final String bothLanguagesOption = "English & Arabic";
    public static final String englishOnlyOption = "English Only";
    public static final String arabicOnlyOption = "Arabic Only";
    public static final String englishLabel = "English";
    public static final String arabicLabel = "Arabic";    

    public static final String searchLanguageLabel = "Search Language";
    
    public static final String searchOptionsTitle = "Search Options";
    public static final String anyWordOption = "Any word";
    public static final String allWordsOption = "All words";
    public static final String exactPhraseOption = "Exact word/phrase";
    public static final String searchLimitLabel = "Search limit:";             
    
    public static final String okLabel = "Ok";
    public static final String yesLabel = "Yes";
    public static final String noLabel = "No";

    public static final String gotoLabel = "Goto";
    public static final String backLabel = "Back";
    public static final String cancelLabel = "Cancel";
    
    /**
     * Paths start with / so they are looked up from the root of the application's resources, the
     * form Image.createImage takes.
     */
    public static final String selectorImagePath = "/images/selector.png";
    public static final String titleImagePath = "/images/title.png";   

    public static final String gotoBookmarkLabel = "Goto Bookmark";
    public static final String saveBookmarkLabel = "Save Bookmark";            
}
