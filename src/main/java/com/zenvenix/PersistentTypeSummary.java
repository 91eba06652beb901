package com.zenvenix;

/**
 * A summary of persistent classes and included library summaries.
 * 
 */
public class PersistentTypeSummary
{
    /**
     * The persistent types.
     */

    private String[] classes;

    /**
     * The library summaries.
     */

    private String[] summaries;

    //
    // Constructors
    //
    
    /**
     * Constructs a PersistentTypeSummary.
	 * @param cs the persistent classes.
	 * @param ss the library summaries.
     */
    public PersistentTypeSummary(String[] cs, String[] ss)
    {
        // The arrays are stored without copying, and the getters return the same arrays. Changes
        // made by the caller are visible through this summary.
        classes = cs;
        summaries = ss;
    }

    //
    // Instance Methods
    //
    
    /**
     * The library summaries.
     */

    public String[] getIncludedLibrarySummaries()
    {
        // This may be null if null was passed to the constructor.
        return summaries;
    }

    /**
     * The persistent types.
     */

    public String[] getPersistentClasses()
    {
        return classes;
    }
}
