/*
 * Makes the shared schema logic run against a native server by sending each server hook on to the
 * Server held in sv. The casts in each hook rely on the constructor having stored a dbms Server.
 */
package com.zenvenix.imp.dbms;

/**
 * The schema manager of a native server's client. The server keeps the class registry and
 * computes the field and reference maps, so every server call is forwarded to it.
 */
public class SchemaManager extends com.zenvenix.imp.SchemaManager {

    public SchemaManager(Server server) {
        // sv is inherited; every hook below casts it back to this package's Server.
        sv = server;
    }

    /**
     * Nothing to do: the server registers each class as it is added.
     */
    protected void commitTransaction() {
    }

    protected int serverAddClass(String classEncoding) {
        return ((Server) sv).serverAddClass(classEncoding);
    }

    protected int serverGetAVTypeCode(int aft) {
        return ((Server) sv).serverGetAVTypeCode(aft);
    }

    protected int[] serverGetMappingTable(int aft) {
        return ((Server) sv).serverGetMappingTable(aft);
    }

    protected String serverGetGTSClassName(int aft) {
        return ((Server) sv).serverGetGTSClassName(aft);
    }

    /**
     * Reference maps come from the server's reference mapping table, not from the field mapping
     * table.
     */
    protected int[] getReferenceMap(int aft) {
        return ((Server) sv).serverGetRefMappingTable(aft);
    }
}
