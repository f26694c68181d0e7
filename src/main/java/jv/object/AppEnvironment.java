/*
 * Holds process-wide static state: the applet and frames, the detected operating system, the file
 * separator, the code base and the message bundles for the chosen language. init must run first.
 * It sets standalone mode before calling detectPlatform, because detectPlatform reads the file
 * separator only in standalone mode. It then resolves the code base and ends by calling
 * setLanguage. translate searches the bundles loaded by setLanguage and falls back to
 * StringTable.lookup. getFont builds fonts lazily from the row of the font tables chosen by
 * osIndex, and the memory helpers repeat garbage collection until used memory stops falling.
 */
import java.applet.Applet;
import java.awt.Font;
import java.awt.Frame;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** 
 * Provides general information about the program and the platform where it is executed:
 * applet or application mode, code base, language bundles, fonts and memory helpers.
 */
public final class AppEnvironment {

	/**
	 * The applet passed to init; reset clears it together with both frames.
	 */
	public static Applet  applet 			= null;
	public static Frame   frame 			= null;
	/**
	 * Created on first call of getMainFrame and then reused until reset.
	 */
	public static Frame   mainFrame 		= null;

	/**
	 * Row selector for the font tables, set by detectPlatform; an unrecognized os name leaves the
	 * previous value, initially 0.
	 */
	public static int			osIndex  	= 0;
	public static String  		osName  	= null;
	/**
	 * Appended to the code base by setCodeBase and used by init to find the jar in the class path;
	 * it is replaced from the system property only in standalone mode.
	 */
	public static char    		fileSeparator = '/';
	/**
	 * Once set through setCodeBase with a non-null value, it always ends with fileSeparator.
	 */
	public static String		codeBase 	= null;

	/**
	 * Holds one Font per style index 0 to 4, filled by getFont, so its length must match the
	 * column count of the font tables.
	 */
	public static Font	fontCache[]  		= new Font[ 5];
	
	/**
	 * Null means the built-in English strings. Otherwise there are three slots aligned with the
	 * first three bundleNames, and slot 0 is always non-null because setLanguage drops the whole
	 * array when it is missing.
	 */
	public static ResourceBundle[] bundles = null;
	/**
	 * Joined with commas by getAuthors.
	 */
	public static final String[] AUTHORS 	= {
		"Alex Sample", "Chris Example", "Dana Placeholder", "Robin Tester"
	};

    /**
     * Returned by getDtdVersion for type 11 as the array itself, so a caller writing into it
     * changes what later callers see.
     */
    public static final int jvxDtdVersion[] = { 
		1,          10, 0
	};
    /**
     * Returned by getDtdVersion for type 12.
     */
    public static final int displayDtdVersion[] = { 
		1,  1, 3
	};
    
    /**
     * Returned by getDtdVersion for type 13.
     */
    public static final int extraSizes[] = { 
		0,
		99,
		7
	};

	// Rows are indexed by the os index, columns by the font index.
	public static String[][] fontFamilies = {
        { "SansSerif",
		  "Monospaced", 
		  "SansSerif", 
		  "SansSerif", 
		  "SansSerif"
		},
        
         { "SansSerif",
 		  "Monospaced", 
 		  "SansSerif", 
 		  "SansSerif", 
 		  "SansSerif"
 		},
         
        { "SansSerif",
		  "Monospaced", 
		  "SansSerif", 
		  "SansSerif", 
		  "SansSerif"
		},

        { "SansSerif",
		  "Monospaced", 
		  "SansSerif", 
		  "SansSerif", 
		  "SansSerif"
		},

        { "SansSerif",
		  "Monospaced", 
		  "SansSerif", 
		  "SansSerif", 
		  "SansSerif"
		},
        
	};
	/**
	 * Passed as the Font style argument, where 0 is Font.PLAIN and 1 is Font.BOLD.
	 */
	public static int[][] fontStyles = {    
        { 0, 0, 1, 1, 1
        },

		{ 0, 0, 1, 1, 1
        },

        { 0, 0, 1, 1, 1
		},

        { 0, 0, 1, 1, 1
		},

        { 0, 0, 1, 1, 1
		}
        
	};
	/**
	 * Point sizes; for example getFont(3) with osIndex 3 yields SansSerif, bold, size 12.
	 */
	public static int[][] fontSizes  = {    
        // Windows defaults
        { 
			12,  12,  12,  14,  12
		},

        { 
			8,   8,   10,  10,  8
		},

		{ 
			12,  12,  14,  14,  12
        },

        { 
			10,  10,  12,  12,  10
        },

        { 
			8,   8,   10,  10,  8
		},
	};
  
	// Flag for offline application.
	public static boolean standalone 	= true;
	
	// Package names of the optional resource packages.
	public static final String[] packageNames = { "jv", "jvx", "vgp", "dev"};
	/**
	 * Records per package whether hasResource already probed it. The last entry starts true, so
	 * that package is answered from availableFlags, which only detectPlatform sets.
	 */
	public static boolean[] loadedFlags = new boolean[4];
	static { loadedFlags[3] = true; }
	public static boolean[] availableFlags = new boolean[4];
	
	/**
	 * The same array as packageNames; setLanguage reads only the first three names.
	 */
	public static final String[] bundleNames = packageNames;
	
	public static void init( Applet applet, Frame frame) {
		AppEnvironment.applet = applet;
		AppEnvironment.frame = frame;
		// A given frame forces standalone mode even when an applet is also passed.
		AppEnvironment.setStandalone( (AppEnvironment.frame != null) || (applet == null) ); 
	
		// Detect platform and os.
		detectPlatform();

		String tmpStr = null;
		if( !isStandalone()) {
			//Applet specific initializations
			// Put tabs and line breaks into about text.
			tmpStr = AppEnvironment.applet.getAppletInfo();
			if( tmpStr != null) {
				tmpStr = tmpStr.replace( '\n', '\t');
				tmpStr = tmpStr.replace( '\r', '\n');
			}

			// Find code base
			setCodeBase( AppEnvironment.applet.getCodeBase().toString());
            // The applet's language parameter becomes the value handed to setLanguage below.
            tmpStr = applet.getParameter("language");
		}
		else {
			//Application specific initializations
			String userDir=null;
			// A SecurityException leaves userDir null, which removes it from the code base
			// fallbacks.
			try {
				userDir = System.getProperty( "user.dir");
				if( userDir != null) {
					userDir = ConfigUtils.normalizePath(userDir, true);
					setUserDir( userDir);
				}
			} catch (SecurityException se) {}

			String installDir = null;
			try {
				String pathSeparator = System.getProperty( "path.separator");// ; for windows and : for unix.
				String cls = System.getProperty( "java.class.path");
				if (pathSeparator != null && cls != null) {
					String[] strs = StringUtils.split(cls, pathSeparator.charAt(0)); 
					for (int i = 0; i < strs.length; i++) {
						// The first class path entry containing the jar path wins, and the install
						// directory is everything before it; for example /opt/v/jars/javaview.jar
						// gives /opt/v/.
						int index = strs[i].indexOf("jars" + fileSeparator + "javaview.jar");
						if (index > -1) {
							installDir = strs[i].substring(0, index);
							break;
						}
						index = strs[i].indexOf("javaview.exe");
						if (index > -1) {
							installDir = strs[i].substring(0, index);
							break;
						}
					}
					if (installDir != null) installDir = ConfigUtils.normalizePath(installDir, true);
				}
			} catch (SecurityException se) {}
			// The fallback order is an already set code base, then the codebase property, then the
			// install directory, then the user directory.
			String codeBase = AppEnvironment.getCodeBase();
			// check if codeBase already set
			if (StringUtils.isNullOrEmpty(codeBase)) { 
				try {
					codeBase = System.getProperty( "codebase");
				} catch (SecurityException se) {}
				if (StringUtils.isNullOrEmpty(codeBase)&&installDir!=null) {
					codeBase = installDir;
				}
				if (StringUtils.isNullOrEmpty(codeBase)&&userDir!=null) {
					codeBase = userDir;
				}
				if (!StringUtils.isNullOrEmpty(codeBase)) {
					setCodeBase( codeBase);
				}
			}

			try {
				tmpStr = System.getProperty( "language");
			} catch (SecurityException se) {}
		}
		// Defaulting to "en" makes setLanguage clear the bundles, so the built-in strings are
		// used.
		if( tmpStr == null) 
			tmpStr = "en";
		setLanguage( tmpStr);
	}
	
	public static char getFileSeparator() {
		return fileSeparator;
	}
	
	public static String getCopyright() {
		return "\u00A9 1999-2004";
	}
	
	public static void setStandalone( boolean standalone) {
		AppEnvironment.standalone = standalone;
	}

	public static boolean isStandalone() {
		return standalone;
	}
	
	public static int getOsIndex() {
		return osIndex;
	}

	public static Applet getApplet() {
		return applet;
	}

	/**
	 * Any style outside 0 to 4 falls back to 0. The cache is keyed only by style, so changing
	 * osIndex after a font was built does not rebuild it.
	 */
	public static Font getFont( int style) {
		if( style<0 || style >= 5) 
			style = 0;
		if( fontCache == null) 
			fontCache = new Font[ 5];
		if( fontCache[ style] == null) {
			fontCache[ style] 
				= new Font( 
					fontFamilies[ osIndex][ style],
					fontStyles[ osIndex][ style],
					fontSizes[  osIndex][ style]);
		}
		return fontCache[ style];
	}

	public static String getWebsite() {
		return "www.viewer.example";
	}

	/**
	 * A trailing ".000" part is removed; for example "3.60.000" would return "3.60", while other
	 * versions are returned unchanged.
	 */
	public static String getVersion() {
		String version = "3.60.001";
		int pos = version.lastIndexOf(".000");
		if (pos == -1) {
			return version;
		}
		return version.substring(0, pos);
	}

	public static String getAppName() {
		return "JavaView";
	}

	public static String getAuthors() {
		String res = AUTHORS[0];		
		for( int i=1; i<AUTHORS.length; i++)
			res += ", "+AUTHORS[i];
		return res;
	}
	
    /**
     * Clears only the window references; the code base, language and platform settings stay as
     * they are.
     */
    public static void reset() {
    	applet = null;
    	frame = null;
    	mainFrame = null;
    }
    
	public static Frame getMainFrame()  {
		if( mainFrame == null )
			mainFrame = new Frame( AppEnvironment.getAppName() + " v" + AppEnvironment.getVersion());
		return mainFrame;
	}


    /**
     * Probes the class <package>.rsrc.PsResource once per id and caches the answer. Any exception
     * counts as unavailable, and because the id is already marked as loaded, the probe is not
     * retried.
     */
    public static boolean hasResource(int id) {
    	// An index outside the package names is never available.
    	if((id<0)||(id>=packageNames.length)) return false;
    	if( loadedFlags[id]) 
    		return availableFlags[id];
 
    	loadedFlags[id] = true;
    	String pack = packageNames[id]+".rsrc.PsResource";
    	Class resource = null;
    	try {
	       	// If not possible to load class for alternate resource return with false
    		resource = Class.forName(pack);
    	}
    	catch (ClassNotFoundException e) { return false; }
    	catch (SecurityException e) { return false; }
    	catch (Exception e) { return false; }
		availableFlags[id] = (resource != null);
		return availableFlags[id];
    }

	/** 
	 *  Sets the user directory; has no effect.
	 *  @param dirPath the user directory
	 */
	public static void setUserDir( String dirPath) {
	}


	public static long usedMemory( Runtime rt){
		return rt.totalMemory() - rt.freeMemory();
	}
	
	/**
	 * Runs finalization and gc while used memory keeps dropping, up to 500 rounds. nLast starts at
	 * Long.MAX_VALUE, so at least one round runs. For example, readings 100, 80, 80 stop the loop
	 * after two rounds.
	 */
	public static void collectGarbageUntilStable( Runtime rt) 
						throws Exception {
		final int MAX_ITERATIONS = 500;
		long nLast = Long.MAX_VALUE;
		int iterations = 0;
		long nUsed = usedMemory(rt);
		while( nUsed<nLast && iterations<MAX_ITERATIONS){
			rt.runFinalization();
			rt.gc();
			Thread.currentThread().yield();
			nLast = nUsed;
			nUsed = usedMemory(rt);
			iterations++;
		}
    }
	
	/**
	 * Makes four passes; an exception ends the remaining passes without notice.
	 */
	public static void collectGarbageRepeatedly( Runtime rt) {
        try {
        	int ite = 0;
        	do {
        		collectGarbageUntilStable( rt);
        	} while( ++ite<4);
        } catch (Exception e) {
        	// ignored
        }
    }

	public static void collectGarbage() {
		Runtime rt = Runtime.getRuntime();
		collectGarbageRepeatedly( rt);
	}

	/**
	 * In file: URLs each "%20" becomes a blank. Tracing "file:/a%20b/c": the first match at 7
	 * gives "file:/a " and start 10, the tail "b/c" is appended, and the separator gives "file:/a
	 * b/c/". Without any "%20" the string is left unchanged.
	 */
	public static void setCodeBase( String codeBase) {
		int start, next = 0;
		AppEnvironment.codeBase = codeBase;
		if (AppEnvironment.codeBase == null) {
			return;
		}
		// Replace encoded blanks in file URLs.
		if (AppEnvironment.codeBase.startsWith("file:")) {
			String file = "";
			start = 0;
			while ((next = AppEnvironment.codeBase.indexOf("%20", start)) >= start) {
				file += AppEnvironment.codeBase.substring(start, next) + " ";
				start = next + 3;
			}
			if (start > 0 && start < AppEnvironment.codeBase.length()) {
				file += AppEnvironment.codeBase.substring(start, AppEnvironment.codeBase.length());
			}
			if (! "".equals(file)) {
				AppEnvironment.codeBase = file;
			}
		}
		if( ! AppEnvironment.codeBase.endsWith( String.valueOf( fileSeparator)))
			AppEnvironment.codeBase += fileSeparator;
	}
	
	public static String getCodeBase()  {
		return codeBase;
	}


	/** Loads the message bundles for the given language.
	 *  English or null uses the built-in strings. Bundles whose language entry
	 *  does not match the locale are dropped.
	 */
	public static void setLanguage( String lStr) {
		// The code "jp" maps to Locale.JAPANESE, and unlisted codes build a Locale directly from
		// the given string.
		if (lStr == null || lStr.equalsIgnoreCase( "en")) {
			// default language is set to english
			bundles = null;
		} else {
			Locale locale = Locale.ENGLISH;
			if( lStr.equalsIgnoreCase( "de")) locale = Locale.GERMAN;
			else if( lStr.equalsIgnoreCase( "fr")) locale = Locale.FRENCH;
			else if( lStr.equalsIgnoreCase( "zh")) locale = Locale.CHINESE;  
			else if( lStr.equalsIgnoreCase( "it")) locale = Locale.ITALIAN;
			else if( lStr.equalsIgnoreCase( "jp")) locale = Locale.JAPANESE;  
			else locale = new Locale( lStr, "");
			bundles = new ResourceBundle[ 3];
			for( int i=0; i<3; i++) {
				String name = "rsrc/Messages_"+bundleNames[i];
				String propName = name+"_"+lStr+".properties";
				try {
					bundles[i] = ResourceBundle.getBundle(name, locale);
					if (bundles[i]!=null){
						// ResourceBundle.getBundle may fall back to another locale's or the base
						// bundle, so a bundle is kept only if its "_language" entry matches. A
						// bundle without that entry throws MissingResourceException and is
						// dropped.
						if( !locale.getLanguage().equals(
												bundles[i].getString(
												"_language"))) {
							bundles[i] = null;
						}
					}
				} 
				catch (MissingResourceException mre) {
					bundles[i] = null;
				}
			}
			// Without the first bundle, all translations are dropped and English is used.
			if( bundles[0]==null) bundles = null;
		}
	}	

	/**
	 * Bundles are searched in order and the first hit wins. Lookup errors are ignored, and a key
	 * found nowhere goes to StringTable.lookup.
	 */
	public static String translate( String text) {
		String name = null;
		if (bundles != null) {
			for( int i=0; i<3; i++) {
				try {
					if (bundles[i] != null) {
						name = bundles[i].getString( text);
					}
				} catch (Exception mre) {
					// ignored
				}
				if( name != null)
					break;
			}
		}
		// late loading for string keys
		if( name == null) 
			name = StringTable.lookup( text);
		return name;
	}
	
	public static String translate( boolean keepText, int id, String text) {
		if( !keepText) return translate( text);
		else return text;
	}	

	/**
	 * The numeric key is looked up as its decimal string, for example 24137 as "24137".
	 */
	public static String translate( int id) {
		return translate( Integer.toString(id));
	}	

	/**
	 * Any type other than 11, 12 or 13 returns null.
	 */
	public static int[] getDtdVersion( int type) {
		switch( type) {
			case 11 : return jvxDtdVersion;
			case 12 : return displayDtdVersion;
			case 13 : return extraSizes;
		}
		return null;
	}

	/** Detects the operating system to select the fonts, and in application
	 *  mode the file separator.
	 *  os index can be:
	 *  <list>
	 * 	   <item>0: Windows
	 *     <item>1: Irix
	 *     <item>2: Sun
	 *     <item>3: Linux
	 *  </list>
     */
	public static void detectPlatform() {
		try {
			osName = System.getProperty( "os.name");
			if (osName!=null) {
				osName = osName.toLowerCase();
				// The "sun" prefix also covers names such as "sunos".
				if( osName.startsWith( "win"))
					osIndex = 0;
				else if( osName.startsWith( "irix"))
					osIndex = 1;
				else if( osName.startsWith( "sun"))
					osIndex = 2;
				else if( osName.startsWith( "linux"))
					osIndex = 3;
			}
			// In applet mode the file separator and the optional package flag are left at their
			// defaults.
			if( !isStandalone()) return;
			String str = System.getProperty( "file.separator");
			if( str!=null && str.length()!=0)
				fileSeparator = str.charAt( 0);
			// The archive.dev property marks the last resource package as available, which
			// hasResource then reports.
			if( System.getProperty( "archive.dev")!=null) {
				availableFlags[3] = true;
			}
		} catch( SecurityException e) {
			// A SecurityException skips the remaining steps, so the separator keeps its default.
			System.out.println( "... not succeeded to access OS.NAME !!!\nException = "+e.toString());
		}
	
	}
}
