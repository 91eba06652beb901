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
     * recording commitState CS_QUIESCENT are written.
     */
    public void recoverDatabase(boolean isWriteOpen, boolean dataHeaderRead,
                                boolean freemapHeaderRead, File OTFileObj,
                                File dataFileObj, File freemapFileObj) throws IOException {
        String message = "\nThis database requires recovery.  It can be recovered only if it is open for update outside a transaction or if it is open within a transaction, it should be open for update and the transaction should be an update transaction.  Please open the database as required.";
        if (isWriteOpen != true) {
            throw new DatabaseNeedsRecoveryException(dataFilePathname,
                    message);
        }
        if (dataHeaderRead) {
            writeDataFileHeader(false);
        }
        undoOTChanges(false);
        rebuildAllocationTable();
        nModifiedSectors = 0;
        if (useFsync) {
            OTFile.forceOutput();
        }
        commitState = CS_QUIESCENT;
        proOrPSE = PP_PRO;
        writeOTFileHeader(false);
        freemap.writeHeader(false);
    }

}
