package com.zenvenix.imp;

/**
 * Holds a database Id together with its open mode.
 */
public class DatabaseIdAndMode {
    /**
     * Both fields stay -1 until set is called.
     */
    private int databaseId = -1;
    private int openMode =  -1;
    DatabaseIdAndMode() {}
    public int getDatabaseId() {return databaseId;}
    public int getOpenMode() {return openMode;}
    public void set(int databaseId, int openMode) {
        this.databaseId = databaseId;
        this.openMode = openMode;
    }
}
