package com.zenvenix.imp.pro;

import com.zenvenix.DatabaseNeedsRecoveryException;

import java.io.File;
import java.io.IOException;

public class ObjectTableWithRecovery extends ObjectTable {
    protected ObjectTableWithRecovery() {
        imAPro = true;
    }

    /**
     * Recovery runs only for an update open; anything else throws. The undo and the allocation
     * rebuild are forced to disk, when useFsync is on, before the OT and free-map headers
     * recording commitState 1 are written.
     */
    public void recoverDatabase(boolean forUpdate, boolean updateOTFile,
                                boolean updateFreeMap, File handled1,
                                File handled2, File dbFile) throws IOException {
        String message = "\nThis database requires recovery.  It can be recovered only if it is open for update outside a transaction or if it is open within a transaction, it should be open for update and the transaction should be an update transaction.  Please open the database as required.";
        if (forUpdate != true) {
            throw new DatabaseNeedsRecoveryException(dataFilePathname,
                    message);
        }
        if (updateOTFile) {
            writeDataFileHeader(false);
        }
        undoOTChanges(false);
        rebuildAllocationTable();
        nModifiedSectors = 0;
        if (useFsync) {
            OTFile.forceOutput();
        }
        commitState = 1;
        proOrPSE = 2;
        writeOTFileHeader(false);
        freemap.writeHeader(false);
    }

}
