package com.belrilor.mdp.art;

/**
 * Object for parsing a version string and compare versions against
 * each other.
 */
public final class Version {
    private int major = 0;
    private int minor = 0;
    private int patch = 0;

    /**
     * A null or malformed string leaves the parts parsed so far, with the rest at 0. For example,
     * "2.x" gives 2.0.0.
     */
    public Version(String v) {
	if (v != null) {
	    try {
		parse(v);
	    }
	    catch (Exception ex) {
		// Ignore any parse error
	    }
	}
    }

    private void parse(String v) {
	// Parse version
	int parsePos = 0;
        
	// Initialize major part
	int pos = v.indexOf('.');
	
        // A leading dot (pos 0) falls to the whole-string parse, which throws, so the version
        // stays 0.0.0.
        if (pos > 0) {
            major = Integer.parseInt(v.substring(parsePos, pos));
	    
	    // Initialize minor part
	    parsePos = pos + 1;
	    pos = v.indexOf('.', parsePos);
	    if (pos > 0) {
		minor = Integer.parseInt(v.substring(parsePos, pos));
	    
		// Initialize patch version
		parsePos = pos + 1;
		pos = v.indexOf('.', parsePos);
		if (pos > 0) {
		    patch = Integer.parseInt(v.substring(parsePos, pos));
		}
		else {
		    patch = Integer.parseInt(v.substring(parsePos));
		}
	    }
	    else {
		minor = Integer.parseInt(v.substring(parsePos));
	    }
	}
	else {
	    major = Integer.parseInt(v);
	}
    }

    /**
     * 0.0.0 is treated as invalid, which is also the result of a failed parse.
     */
    public boolean isValid() {
	return (major > 0 || minor > 0 || patch > 0);
    }
    
    public int getMajorPart() {
	return major;
    }
    
    public int getMinorPart() {
	return minor;
    }
    
    public int getPatchPart() {
	return patch;
    }
    
    /**
     * Objects other than Version are compared by parsing their toString, so "1.2" equals 1.2.0; a
     * null o throws.
     */
    public boolean equals(Object o) {
	Version v = null;

	if (o instanceof Version) {
	    v = (Version)o;
	}
	else {
	    v = new Version(o.toString());
	}
	
	// Compare version
	return v.major == major && v.minor == minor && v.patch == patch;
    }
    
    public String toString() {
	// Return version string
	return major + "." + minor + "." + patch;
    }

    // Compares the specified version and returns true if the current version is greater than the version
    public boolean greaterThan(Version v) {
        // Any version counts as greater than null.
        return (v == null || major > v.major || (major == v.major && minor > v.minor) || 
                (major == v.major && minor == v.minor && patch > v.patch)) ? true : false;
    }
    
}
