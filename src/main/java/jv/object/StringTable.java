/*
 * Maps string keys to display text. lookup builds a shared table from the key/value pairs of
 * defaultStrings on its first call and returns the stored value, or the entry under "???" for
 * unknown keys. loadResource merges the pairs supplied by a package's resource class into the same
 * table, so it needs the table that lookup creates. Resource classes are cast to StringTable and
 * supply their pairs through getResourceData.
 */
import java.util.Hashtable;

/**
 * Lookup of user interface strings by key, with built-in English defaults.
 */
public class StringTable {
	
    public static boolean[] loadedFlags;
    public static boolean[] availableFlags;

    /**
     * Shared by all lookups; entries added by loadResource replace defaults that have the same
     * key.
     */
    public static Hashtable resourceTable = null;
    public static boolean missingWarned = false;

    /**
     * A flat array of key, value pairs, with keys at even and values at odd indexes, so its length
     * must stay even. The last pair is the entry for missing strings.
     */
    public static final String[] defaultStrings = {
        "12001", "Parametrized Surfaces (initial version)",
        "12002", "Coordinate Axes", 
        "12003", "Ruler (initial version)",
        "12004", "Rivara Refinement (initial version)",
        "12005", "VRML Filter (initial version)",
        "12006", "PSGr PostScript Graphics (initial version)",
        "12007", "Formula Parsing",
        "12008", "Image Export",
        "12009", "Message Boxes",
        "12017", "Authors",
        "12018", "Contributors",
        "21103", "Close",
        "21153", "Exit",
        "21167", "Console",
        "21183", "About",
        "21184", "Major Modes",
        "21185", "Rotate, Orbit",
        "21186", "Scale",
        "21187", "Translate",
        "21188", "Pick Vertex",
        "21189", "New Display",
        "21190", "Save EPS ...",
        "21191", "Control Panel",
        "21192", "Help",
        "21226", "Rotate, XY-Plane",
        "24133", "Notify",
        "24134", "Warning",
        "24135", "Error",
        "24136", "Clear",
        "24137", "OK",
        "24138", "Cancel",
        "24139", "Hide",
        "24140", "Close",
        "24162", "Perspective",
        "24163", "X-Y",
        "24164", "X-Z",
        "24165", "Y-Z",
        "24166", "X-Y Projection",
        "24167", "X-Z Projection",
        "24168", "Y-Z Projection",
        "24317", "About Applet",
        "24318", "About",
        "28006", "Missing applet info",
        "28009", "Initializing ...",
        // default for missing strings
        "???", ""
    };


	/**
	 * Handles each id at most once: it marks the id as loaded before checking availability, so an
	 * unavailable package is not retried.
	 */
	public static void loadResource( int id ) {
    	if( loadedFlags[id]) return;
    	loadedFlags[id] = true;
    	if( !AppEnvironment.hasResource( id)) return;
    	
    	StringTable resource 
    		= (StringTable)ConfigUtils.createInstance(
    				AppEnvironment.packageNames[id]+".rsrc.PsResource");
    	// if not available
    	if( resource == null) return;

        if(resource!=null ) {
        	String[] array = resource.getResourceData();
			for( int i=0; i<array.length; i+=2)
				resourceTable.put( array[i], array[i+1]);
        }
	}

	public static void initFlags() {
		loadedFlags 		= new boolean[0];
		availableFlags 		= new boolean[0];
    	for( int i=0; i<0; i++) {
    		loadedFlags[i] 		= false;
    		availableFlags[i] 	= false;
    	}
	}
		
    /**
     * Resource classes loaded by loadResource return their key/value pairs here; the base class
     * returns null.
     */
    public String[] getResourceData() {
    	return null;
    }

    public static String lookup( String key ) {
    	// Initialize flags lazily.
    	if( loadedFlags==null)
    		initFlags();
    	String value = null;
    	if( resourceTable == null ) {
    		// The capacity is 0.6 times the array length; the 90 entries give 54 slots for 45
    		// pairs.
    		resourceTable = new Hashtable((int)(defaultStrings.length*0.6));
    		for( int i=0; i<defaultStrings.length; i+=2)
        		resourceTable.put( defaultStrings[i], defaultStrings[i+1]);
    	}
    	
    	// Try first to get key from resource table. 
   		value = (String)StringTable.resourceTable.get( key);
    	
    	// If not found, load the resource packages not yet loaded.
    	for( int i=0; i<0; i++) {
    		// Each package is tried at most once, and the key is looked up again only if its
    		// resource class exists.
    		if( value == null && !loadedFlags[i]) {
            	loadResource( i);
            	if( AppEnvironment.hasResource( i))
            		value = (String)StringTable.resourceTable.get( key);
            }
    	}

    	// Not found: return the entry for missing strings.
        if( value == null) {
            if(missingWarned){ 
                return "???";
            }
            missingWarned = true;
            missingWarned = false;
            // Returns the value stored under "???", which a loaded resource may have replaced.
            return ((String)StringTable.resourceTable.get("???"));
        }
        return value;
    }

}
