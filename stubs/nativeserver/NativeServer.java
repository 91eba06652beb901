/*
 * Imitates, entirely in this JVM's memory, the native database server that the client library
 * calls. All state is static and shared by every session, and every public entry point is
 * synchronized on the class. A client first calls initializeInternal to get a session, then
 * joinInternal on each thread, so that the methods without a Server argument can find that
 * session. Many of those methods also need a transaction from beginInternal. Changes to objects,
 * roots, segments, clusters and exports push undo steps, which abortInternal replays and
 * commitInternal discards. No lock is ever held, so other sessions see a transaction's changes
 * before it commits.
 */
package nativeserver;

import com.zenvenix.ClusterNotFoundException;
import com.zenvenix.DatabaseAlreadyExistsException;
import com.zenvenix.DatabaseNotFoundException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.DatabaseRootAlreadyExistsException;
import com.zenvenix.DatabaseRootNotFoundException;
import com.zenvenix.IncompatibleClassException;
import com.zenvenix.IncompatibleOpenModeException;
import com.zenvenix.LockTimeoutException;
import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.ObjectAlreadyExportedException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.TransactionInProgressException;
import com.zenvenix.UpdateReadOnlyException;
import com.zenvenix.imp.DatabaseIdAndMode;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.Utilities;
import com.zenvenix.imp.dbms.CountersReturnValue;
import com.zenvenix.imp.dbms.sp.Server;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stands in for the native database server that the ObjectStore back end
 * (com.zenvenix.imp.dbms) reaches through JNI. The JNI library that Trampoline writes hands each
 * native method on to the static method here with the same name; an instance native passes its
 * receiver first. Everything is kept in this JVM's memory: databases by path with their
 * segments, clusters, roots, exported objects and object bytes, the class registry, and the
 * sessions with their transactions. Nothing reaches a disk, and every lock is granted.
 *
 * References in object bytes and in the buffers handed back are six big-endian ints: database,
 * segment, cluster, location, type code, array element count (ObjectAccess24ByteObjRefFormat).
 * Cluster -4 in a request means the exported form: the location is then an export id.
 */
public final class NativeServer {

    private static final int REF_SIZE = 24;
    private static final int EXPORTED = -4;
    /**
     * Reported as the cache size, 8 << 20 = 8388608 bytes, to setStorageSystemInfo and by
     * getCacheSizeInternal for every session. No cache of that size exists: fetchInternal copies
     * straight from the object's stored bytes.
     */
    private static final int CACHE_SIZE = 8 << 20;
    private static final String NAME = "the in-memory server stand-in";

    private static final Map<String, Db> databasesByPath = new HashMap<>();
    private static final Map<Integer, Db> databases = new HashMap<>();
    private static int nextDatabaseId = 1;

    /** Class encodings by type code less 200, and the codes by class name. */
    private static final List<String> encodings = new ArrayList<>();
    private static final Map<String, Integer> classCodes = new HashMap<>();

    private static final Map<Server, Session> sessions = new IdentityHashMap<>();
    private static final ThreadLocal<Session> joined = new ThreadLocal<>();
    private static long nextSessionId = 1;
    private static long nextTransactionId = 1;

    private NativeServer() {
    }

    private static final class Db {
        final int id;
        final String path;
        final TreeMap<Integer, Seg> segments = new TreeMap<>();
        final TreeMap<String, byte[]> roots = new TreeMap<>();
        final Map<Session, Integer> openModes = new HashMap<>();
        final TreeSet<Integer> affiliates = new TreeSet<>();
        final TreeSet<Integer> classes = new TreeSet<>();
        int defaultSegment;

        Db(int id, String path) {
            this.id = id;
            this.path = path;
            segments.put(0, new Seg(0));
        }
    }

    private static final class Seg {
        final int id;
        final TreeMap<Integer, Clu> clusters = new TreeMap<>();
        /** Export id to {cluster, location}. */
        final TreeMap<Integer, int[]> exports = new TreeMap<>();
        int defaultCluster;

        Seg(int id) {
            this.id = id;
            clusters.put(0, new Clu(0));
        }
    }

    private static final class Clu {
        final int id;
        final TreeMap<Integer, Obj> objects = new TreeMap<>();
        int nextLocation = 16;

        Clu(int id) {
            this.id = id;
        }
    }

    private static final class Obj {
        final int gts, count;
        byte[] bytes = new byte[0];
        /** Id of the transaction that last stored the object. */
        long stamp;
        /** Full lazy references by frame (their byte offset in the object), six ints each. */
        TreeMap<Integer, int[]> fullLazy = new TreeMap<>();

        Obj(int gts, int count, long stamp) {
            this.gts = gts;
            this.count = count;
            this.stamp = stamp;
        }
    }

    private static final class Session {
        final long id;
        Transaction tx;
        int autoOpenMode = 7, priority;
        final CountersReturnValue counters = new CountersReturnValue();

        Session(long id) {
            this.id = id;
        }
    }

    private static final class Transaction {
        final long id;
        final int type;
        /** Undo steps, newest first, replayed by an abort. */
        final ArrayDeque<Runnable> undo = new ArrayDeque<>();

        Transaction(long id, int type) {
            this.id = id;
            this.type = type;
        }
    }

    // ---- lookups and checks -----------------------------------------------------------------

    /** The session of the calling thread, set by joinInternal. */
    private static Session session() {
        Session s = joined.get();
        if (s == null)
            throw new ObjectStoreException("The calling thread has joined no session of the server.");
        return s;
    }

    private static Transaction tx() {
        Transaction tx = session().tx;
        if (tx == null)
            throw new NoTransactionInProgressException("The server has no transaction in progress.");
        return tx;
    }

    private static Db db(int dbId) {
        Db db = databases.get(dbId);
        if (db == null)
            throw new DatabaseNotFoundException("database " + dbId);
        return db;
    }

    /** A database the calling session has open; inside a transaction when inTx is set. */
    private static Db openDb(int dbId, boolean inTx) {
        Db db = db(dbId);
        if (inTx)
            tx();
        if (!db.openModes.containsKey(session()))
            throw new DatabaseNotOpenException("Database \"" + db.path + "\" is not open.");
        return db;
    }

    /** An open database that the current transaction may change. */
    private static Db updateDb(int dbId) {
        Db db = openDb(dbId, true);
        int mode = db.openModes.get(session());
        if (tx().type != 7 && tx().type != 4)
            throw new UpdateReadOnlyException("Attempt to change database \"" + db.path
                                              + "\" without an update transaction.");
        if (mode != 7 && mode != 4)
            throw new UpdateReadOnlyException("Attempt to change database \"" + db.path
                                              + "\", which is open read-only.");
        return db;
    }

    private static Seg seg(Db db, int segId) {
        Seg seg = db.segments.get(segId);
        if (seg == null)
            throw new SegmentNotFoundException("Segment " + segId + " in database \"" + db.path
                                               + "\" was not found.");
        return seg;
    }

    private static Clu clu(Db db, int segId, int cluId) {
        Clu clu = seg(db, segId).clusters.get(cluId);
        if (clu == null)
            throw new ClusterNotFoundException("Cluster " + cluId + " of segment " + segId
                                               + " in database \"" + db.path + "\" was not found.");
        return clu;
    }

    /** {cluster, location} of an object, resolving an exported form through its segment. */
    private static int[] place(Db db, int segId, int cluId, int loc) {
        if (cluId != EXPORTED)
            return new int[] { cluId, loc };
        int[] place = seg(db, segId).exports.get(loc);
        if (place == null)
            throw new ObjectNotFoundException("No object of segment " + segId + " in database \""
                                              + db.path + "\" is exported with id " + loc + ".");
        return place;
    }

    private static Obj obj(Db db, int segId, int cluId, int loc) {
        int[] place = place(db, segId, cluId, loc);
        Obj obj = clu(db, segId, place[0]).objects.get(place[1]);
        if (obj == null)
            throw new ObjectNotFoundException("The object at location " + loc + " of cluster "
                                              + cluId + ", segment " + segId + " in database \""
                                              + db.path + "\" does not exist.");
        return obj;
    }

    private static void encodeRef(byte[] b, int offset, int db, int seg, int clu, int loc, int type,
                                  int count) {
        ByteBuffer.wrap(b, offset, REF_SIZE).putInt(db).putInt(seg).putInt(clu).putInt(loc)
            .putInt(type).putInt(count);
    }

    /** Notes the class of a new object, or of an array's elements, in the database's schema. */
    private static void noteClass(Db db, int gts) {
        int code = Utilities.isArrayTypeCode(gts) ? Utilities.arrayElementTypeCode(gts) : gts;
        if (code >= 200 && code < 200 + encodings.size())
            db.classes.add(code);
    }

    private static Obj newObject(Db db, int segId, int cluId, int gts, int count, int[] location) {
        Clu clu = clu(db, segId, cluId);
        Transaction tx = tx();
        Obj obj = new Obj(gts, count, tx.id);
        int loc = clu.nextLocation;
        clu.nextLocation += 16;
        clu.objects.put(loc, obj);
        tx.undo.push(() -> clu.objects.remove(loc));
        noteClass(db, gts);
        session().counters.objectsCreated++;
        location[0] = loc;
        return obj;
    }

    private static void store(Obj obj, byte[] rep, int length) {
        Transaction tx = tx();
        byte[] old = obj.bytes;
        long oldStamp = obj.stamp;
        tx.undo.push(() -> { obj.bytes = old; obj.stamp = oldStamp; });
        byte[] bytes = new byte[length];
        System.arraycopy(rep, 0, bytes, 0, length);
        obj.bytes = bytes;
        obj.stamp = tx.id;
        session().counters.objectsStored++;
    }

    /** Replaces an object's full lazy references, keeping the old ones for an abort. */
    private static TreeMap<Integer, int[]> changeFullLazy(Obj obj) {
        TreeMap<Integer, int[]> old = obj.fullLazy;
        tx().undo.push(() -> obj.fullLazy = old);
        return obj.fullLazy = new TreeMap<>(old);
    }

    private static void destroy(Db db, int segId, int cluId, int loc) {
        int[] place = place(db, segId, cluId, loc);
        Clu clu = clu(db, segId, place[0]);
        Obj obj = clu.objects.remove(place[1]);
        if (obj == null)
            throw new ObjectNotFoundException("The object at location " + loc + " does not exist.");
        tx().undo.push(() -> clu.objects.put(place[1], obj));
        Map<Integer, int[]> exports = seg(db, segId).exports;
        for (Iterator<Map.Entry<Integer, int[]>> i = exports.entrySet().iterator(); i.hasNext();) {
            Map.Entry<Integer, int[]> e = i.next();
            if (e.getValue()[0] == place[0] && e.getValue()[1] == place[1]) {
                i.remove();
                tx().undo.push(() -> exports.put(e.getKey(), e.getValue()));
            }
        }
        session().counters.objectsDestroyed++;
    }

    /** Replays the transaction's undo steps, newest first. */
    private static void rollBack(Transaction tx) {
        while (!tx.undo.isEmpty())
            tx.undo.pop().run();
    }

    private static int[] ids(java.util.Collection<Integer> ids) {
        return ids.stream().mapToInt(Integer::intValue).toArray();
    }

    // ---- sessions: com.zenvenix.imp.dbms.sp.Server -----------------------------------------

    /**
     * Opens a session for the client and writes its handle into the client's
     * nativeSessionPointer, as the native server does.
     */
    public static synchronized void initializeInternal(Server server, String user, String password,
                                                       String applicationName, boolean stringFlag,
                                                       String pathName, int port,
                                                       boolean writeLocking, long threadId) {
        // Only server is used here. user, password, applicationName, stringFlag, pathName, port,
        // writeLocking and threadId are all ignored, so a session opens for any credentials and
        // nothing is connected to.
        Session s = new Session(nextSessionId++);
        sessions.put(server, s);
        try {
            java.lang.reflect.Field f =
                com.zenvenix.imp.dbms.Server.class.getDeclaredField("nativeSessionPointer");
            f.setAccessible(true);
            f.setLong(server, s.id);
        } catch (ReflectiveOperationException e) {
            throw new ObjectStoreException(e.toString());
        }
        server.setStorageSystemInfo(NAME, 6, CACHE_SIZE);
    }

    public static synchronized void joinInternal(Server server, long session) {
        // The session argument is ignored, and the session is looked up by server instead. Joining
        // with a server that was never initialized, or was shut down, stores null, and the next
        // call that needs a session throws ObjectStoreException.
        joined.set(sessions.get(server));
    }

    public static synchronized void leaveInternal(Server server) {
        joined.remove();
    }

    /** Ends the session: its transaction is rolled back and its databases are closed. */
    public static synchronized void shutdownInternal(Server server, long session) {
        Session s = sessions.remove(server);
        if (s == null)
            return;
        if (s.tx != null)
            rollBack(s.tx);
        for (Db db : databases.values())
            db.openModes.remove(s);
        if (joined.get() == s)
            joined.remove();
    }

    public static synchronized int getAutoOpenModeInternal(Server server) {
        return sessions.get(server).autoOpenMode;
    }

    public static synchronized void setAutoOpenModeInternal(Server server, int mode) {
        sessions.get(server).autoOpenMode = mode;
    }

    public static synchronized int getTransactionPriorityInternal(Server server) {
        return sessions.get(server).priority;
    }

    public static synchronized void setTransactionPriorityInternal(Server server, int priority) {
        sessions.get(server).priority = priority;
    }

    public static synchronized int getCacheSizeInternal(Server server) {
        // A fixed value, the same for every session; nothing here changes it.
        return CACHE_SIZE;
    }

    /** Copies the session's counters; reset clears them afterwards. */
    public static synchronized void getCountersInternal(Server server, CountersReturnValue c,
                                                        boolean reset) {
        CountersReturnValue s = sessions.get(server).counters;
        c.objectsCreated = s.objectsCreated;
        c.objectsFetched = s.objectsFetched;
        c.objectsStored = s.objectsStored;
        c.objectsDestroyed = s.objectsDestroyed;
        c.commits = s.commits;
        c.aborts = s.aborts;
        if (reset)
            s.objectsCreated = s.objectsFetched = s.objectsStored = s.objectsDestroyed = s.commits =
                s.aborts = 0;
    }

    // ---- the class registry ----------------------------------------------------------------

    /**
     * Registers a class encoding ("C" name ";{" base and fields "}", or "S" name ";" for an
     * interface) and returns its type code. A known name must come with the same encoding.
     */
    public static synchronized int addClassInternal(Server server, String encoding) {
        String name = encoding.substring(1, encoding.indexOf(';'));
        Integer code = classCodes.get(name);
        if (code != null) {
            if (!encodings.get(code - 200).equals(encoding))
                throw new IncompatibleClassException("The class definition for " + name
                                                     + " is incompatible with the server's definition.");
            return code;
        }
        encodings.add(encoding);
        classCodes.put(name, 199 + encodings.size());
        return 199 + encodings.size();
    }

    /** Value and field type codes are the same in this server. */
    public static synchronized int getAVTypeCodeInternal(Server server, int gts) {
        return gts;
    }

    public static synchronized String getGTSClassNameInternal(Server server, int gts) {
        String encoding = encoding(gts);
        return encoding.substring(1, encoding.indexOf(';'));
    }

    public static synchronized int[] getMappingTableInternal(Server server, int aft) {
        return new ClassLayout(aft, false).map();
    }

    public static synchronized int[] getRefMappingTableInternal(Server server, int aft) {
        return new ClassLayout(aft, true).map();
    }

    private static String encoding(int code) {
        if (code < 200 || code >= 200 + encodings.size())
            throw new ObjectStoreException("Type code " + code + " is not registered with the server.");
        return encodings.get(code - 200);
    }

    /**
     * Lays out a class from its encoding: its base class's fields first, then its own, with no
     * padding. The field map is the size followed by each field's offset; the reference map is
     * the size followed by an entry per reference (SchemaManager's reference map entries).
     */
    private static final class ClassLayout {
        private final boolean references;
        private final List<Integer> entries = new ArrayList<>();
        private int size;

        ClassLayout(int code, boolean references) {
            this.references = references;
            String e = encoding(code);
            if (e.charAt(0) != 'C')
                return;
            int p = e.indexOf('{') + 1;
            if (e.charAt(p) == 'B') {
                int end = e.indexOf(';', p);
                embed(classCodes.get(e.substring(p + 1, end)), false);
                p = end + 1;
            }
            while (e.charAt(p) != '}') {
                p = e.indexOf(';', p) + 1; // past the 'M' or 'I' marker and the field's name
                if (e.charAt(p) == 'E' && e.charAt(p + 1) == 'T') {
                    int end = e.indexOf(';', p);
                    embed(classCodes.get(e.substring(p + 2, end)), true);
                    p = end + 1;
                } else if (e.charAt(p) == 'E') {
                    int end = e.indexOf(']', p);
                    p = field(e, end + 1, Integer.parseInt(e.substring(p + 2, end)));
                } else {
                    p = field(e, p, 0);
                }
            }
        }

        /** Adds a base class's or an embedded class's fields; an embedded class is one field. */
        private void embed(int code, boolean asField) {
            int[] map = new ClassLayout(code, references).map();
            if (asField && !references)
                entries.add(size);
            else
                for (int i = 1; i < map.length; i++)
                    entries.add(references && (map[i] & 0xC0000000) == 0xC0000000 ? map[i]
                                : map[i] + size);
            size += map[0];
        }

        /** Adds the field whose type starts at p, count elements when embedded; returns its end. */
        private int field(String e, int p, int count) {
            char c = e.charAt(p);
            int width = "[TSOPWQ".indexOf(c) >= 0 ? REF_SIZE
                : "LK".indexOf(c) >= 0 ? 4
                : "bk".indexOf(c) >= 0 ? 1
                : "dl".indexOf(c) >= 0 ? 2
                : "fm".indexOf(c) >= 0 ? 4
                : "hn".indexOf(c) >= 0 ? 8 : 0;
            if (width == 0)
                throw new ObjectStoreException("Unknown field type '" + c + "' in " + e);
            if (!references) {
                entries.add(size);
            } else if (width == REF_SIZE || c == 'L' || c == 'K') {
                if (count > 1)
                    entries.add(0xC0000000 | count);
                entries.add(c == 'L' ? 0x40000000 | size : c == 'K' ? 0x80000000 | size : size);
            }
            size += width * Math.max(count, 1);
            while (c == '[' || c == ']')
                c = e.charAt(++p);
            if (c == 'T' || c == 'S')
                return e.indexOf(';', p) + 1;
            return p + (c == 'W' ? 2 : 1);
        }

        int[] map() {
            int[] map = new int[entries.size() + 1];
            map[0] = size;
            for (int i = 0; i < entries.size(); i++)
                map[i + 1] = entries.get(i);
            return map;
        }
    }

    // ---- databases --------------------------------------------------------------------------

    /** Creates the database with one segment and one cluster, and opens it for update. */
    public static synchronized int createDatabaseInternal(Server server, String path, int fileMode,
                                                          int installAction) {
        if (databasesByPath.containsKey(path))
            throw new DatabaseAlreadyExistsException(path);
        Db db = new Db(nextDatabaseId++, path);
        databasesByPath.put(path, db);
        databases.put(db.id, db);
        // fileMode and installAction are ignored. The creating session gets mode 7 without needing
        // a transaction, and the creation pushes no undo step, so an abort keeps the database.
        db.openModes.put(sessions.get(server), 7);
        return db.id;
    }

    /**
     * Opens the database for the client's session. Mode 8 takes the session's auto-open mode.
     * Returns whether the session had it open already.
     */
    public static synchronized boolean openDatabaseInternal(Server server, String path, int mode,
                                                            DatabaseIdAndMode result) {
        Db db = databasesByPath.get(path);
        if (db == null)
            throw new DatabaseNotFoundException(path);
        boolean alreadyOpen = open(sessions.get(server), db, mode);
        result.set(db.id, db.openModes.get(sessions.get(server)));
        return alreadyOpen;
    }

    private static boolean open(Session s, Db db, int mode) {
        Integer current = db.openModes.get(s);
        if (mode == 8)
            mode = current != null ? current : s.autoOpenMode;
        if (mode == 99)
            throw new DatabaseNotOpenException("Database \"" + db.path
                                               + "\" is not open and auto-opens are disabled.");
        if (current != null && current != mode)
            throw new IncompatibleOpenModeException("Database \"" + db.path + "\" is open with mode "
                                                    + current + ", not " + mode + ".");
        db.openModes.put(s, mode);
        return current != null;
    }

    /** The in-memory databases need no upgrade: this opens the database, for update unless readOnly. */
    public static synchronized int openUpgradeInternal(Server server, String path, boolean readOnly) {
        Db db = databasesByPath.get(path);
        if (db == null)
            throw new DatabaseNotFoundException(path);
        open(sessions.get(server), db, readOnly ? 6 : 7);
        return db.id;
    }

    /** Returns -1 for a path the server does not know. */
    public static synchronized int getDatabaseIdInternal(Server server, String path) {
        Db db = databasesByPath.get(path);
        return db == null ? -1 : db.id;
    }

    public static synchronized String getPathnameInternal(Server server, int dbId) {
        return db(dbId).path;
    }

    public static synchronized boolean openInternal(int dbId, int mode) {
        return open(session(), db(dbId), mode);
    }

    public static synchronized int openModeInternal(int dbId) {
        Db db = db(dbId);
        Integer mode = db.openModes.get(session());
        if (mode == null)
            throw new DatabaseNotOpenException("Database \"" + db.path + "\" is not open.");
        return mode;
    }

    public static synchronized void closeInternal(int dbId) {
        openDb(dbId, false).openModes.remove(session());
    }

    public static synchronized void destroyInternal(int dbId) {
        Db db = openDb(dbId, false);
        databases.remove(dbId);
        databasesByPath.remove(db.path);
    }

    /** The data lives only here, so there is nothing to read again. */
    public static synchronized void resyncInternal(int dbId) {
        // Only checks that the session has the database open; nothing is read again.
        openDb(dbId, false);
    }

    public static synchronized long sizeInBytesInternal(int dbId) {
        long size = 0;
        for (Seg seg : openDb(dbId, true).segments.values())
            size += size(seg);
        return size;
    }

    private static long size(Seg seg) {
        long size = 0;
        for (Clu clu : seg.clusters.values())
            size += size(clu);
        return size;
    }

    private static long size(Clu clu) {
        long size = 0;
        for (Obj obj : clu.objects.values())
            size += obj.bytes.length;
        return size;
    }

    /**
     * lockMode and timeout are ignored. After checking for an open database and a transaction, it
     * records no lock and returns null at once, meaning no timeout. The segment, cluster and
     * object overloads below behave the same way after their own existence checks.
     */
    public static synchronized LockTimeoutException acquireLockInternal(int dbId, int lockMode,
                                                                        int timeout) {
        openDb(dbId, true);
        return null;
    }

    public static synchronized void affiliateInternal(int dbId, int targetDbId, boolean retain) {
        // retain is ignored. The target database must exist but need not be open, and adding it
        // pushes no undo step.
        db(targetDbId);
        updateDb(dbId).affiliates.add(targetDbId);
    }

    public static synchronized int[] affiliatedDatabasesInternal(int dbId) {
        return ids(openDb(dbId, true).affiliates);
    }

    public static synchronized void gcInternal(int dbId, Properties report) {
        // Garbage collection is not imitated. This method and its segment overload throw on every
        // call, before any database is looked up.
        throw new ObjectStoreException("The stand-in server does not collect garbage.");
    }

    public static synchronized void installTypesInternal(int dbId, int[] classAFTypecodes,
                                                         int[] defaultAVTypecodes) {
        Db db = updateDb(dbId);
        for (int code : classAFTypecodes)
            noteClass(db, code);
    }

    public static synchronized int schemaClassCountInternal(int dbId) {
        return db(dbId).classes.size();
    }

    public static synchronized String[] schemaClassesInternal(int dbId) {
        List<String> names = new ArrayList<>();
        for (int code : db(dbId).classes)
            names.add(getGTSClassNameInternal(null, code));
        return names.toArray(new String[0]);
    }

    public static synchronized String schemaStringInternal(int dbId) {
        StringBuilder schema = new StringBuilder();
        for (int code : db(dbId).classes)
            schema.append(encoding(code));
        return schema.toString();
    }

    public static synchronized void serverEvolveSchemaInternal(String oldVersion, String newVersion) {
        // Schema evolution is not imitated; every call throws.
        throw new ObjectStoreException("The stand-in server does not evolve schemas.");
    }

    // ---- roots ------------------------------------------------------------------------------

    public static synchronized void createRootInternal(int dbId, String name, byte[] oid) {
        Db db = updateDb(dbId);
        if (db.roots.containsKey(name))
            throw new DatabaseRootAlreadyExistsException(name);
        db.roots.put(name, oid.clone());
        tx().undo.push(() -> db.roots.remove(name));
    }

    public static synchronized void setRootInternal(int dbId, String name, byte[] oid) {
        Db db = updateDb(dbId);
        byte[] old = db.roots.get(name);
        if (old == null)
            throw new DatabaseRootNotFoundException(name);
        db.roots.put(name, oid.clone());
        tx().undo.push(() -> db.roots.put(name, old));
    }

    public static synchronized void destroyRootInternal(int dbId, String name) {
        Db db = updateDb(dbId);
        byte[] old = db.roots.remove(name);
        if (old == null)
            throw new DatabaseRootNotFoundException(name);
        tx().undo.push(() -> db.roots.put(name, old));
    }

    public static synchronized byte[] rootInternal(int dbId, String name) {
        byte[] oid = openDb(dbId, true).roots.get(name);
        if (oid == null)
            throw new DatabaseRootNotFoundException(name);
        return oid.clone();
    }

    public static synchronized String[] rootNamesInternal(int dbId) {
        return openDb(dbId, true).roots.keySet().toArray(new String[0]);
    }

    public static synchronized byte[][] rootValuesInternal(int dbId) {
        return openDb(dbId, true).roots.values().toArray(new byte[0][]);
    }

    // ---- segments ---------------------------------------------------------------------------

    public static synchronized boolean checkSegmentInternal(int dbId, int segId) {
        seg(openDb(dbId, false), segId);
        return true;
    }

    public static synchronized int createSegmentInternal(int dbId) {
        Db db = updateDb(dbId);
        int id = db.segments.lastKey() + 1;
        db.segments.put(id, new Seg(id));
        tx().undo.push(() -> db.segments.remove(id));
        return id;
    }

    public static synchronized void destroyInternal(int dbId, int segId) {
        Db db = updateDb(dbId);
        Seg seg = seg(db, segId);
        db.segments.remove(segId);
        tx().undo.push(() -> db.segments.put(segId, seg));
    }

    public static synchronized int[] segmentsInternal(int dbId) {
        return ids(openDb(dbId, true).segments.keySet());
    }

    public static synchronized int defaultSegmentIdInternal(int dbId) {
        return openDb(dbId, false).defaultSegment;
    }

    public static synchronized void setDefaultSegmentIdInternal(int dbId, int segId) {
        Db db = openDb(dbId, false);
        seg(db, segId);
        db.defaultSegment = segId;
    }

    public static synchronized long sizeInBytesInternal(int dbId, int segId) {
        return size(seg(openDb(dbId, true), segId));
    }

    public static synchronized LockTimeoutException acquireLockInternal(int dbId, int segId,
                                                                        int lockType, int timeout) {
        seg(openDb(dbId, true), segId);
        return null;
    }

    public static synchronized void gcInternal(int dbId, int segId, Properties report) {
        gcInternal(dbId, report);
    }

    public static synchronized int exportedObjectIdInternal(int dbId, int segId, int cluId, int loc) {
        for (Map.Entry<Integer, int[]> e : seg(openDb(dbId, false), segId).exports.entrySet())
            if (e.getValue()[0] == cluId && e.getValue()[1] == loc)
                return e.getKey();
        return -1;
    }

    public static synchronized void exportedObjectLocationInternal(int dbId, int segId, int exportId,
                                                                   int[] locInfo) {
        int[] place = place(openDb(dbId, false), segId, EXPORTED, exportId);
        locInfo[0] = place[0];
        locInfo[1] = place[1];
    }

    /**
     * Exports the object under exportId, or under the next free id when exportId is negative.
     * An object exported already keeps its id.
     */
    public static synchronized int exportObjectInternal(int dbId, int segId, int cluId, int loc,
                                                        int exportId) {
        Db db = updateDb(dbId);
        obj(db, segId, cluId, loc);
        int id = exportedObjectIdInternal(dbId, segId, cluId, loc);
        if (id != -1) {
            if (exportId >= 0 && exportId != id)
                throw new ObjectAlreadyExportedException("The object is exported with id " + id + ".");
            return id;
        }
        TreeMap<Integer, int[]> exports = seg(db, segId).exports;
        id = exportId >= 0 ? exportId : exports.isEmpty() ? 1 : exports.lastKey() + 1;
        if (exports.containsKey(id))
            throw new ObjectAlreadyExportedException("Export id " + id + " is in use.");
        exports.put(id, new int[] { cluId, loc });
        int exported = id;
        tx().undo.push(() -> exports.remove(exported));
        return id;
    }

    /**
     * Fills buffer with the references that follow (hintCluster, hintLocation), in cluster and
     * location order, from one cluster or, for clusterId -1, from the whole segment. With type
     * codes given, only objects of those types count; with elements, arrays count by their
     * element type. Strings count as their element type code.
     */
    public static synchronized int objectsInternal(int dbId, int segId, int clusterId, byte[] buffer,
                                                   int hintCluster, int hintLocation, int[] typeCodes,
                                                   boolean elements) {
        Seg seg = seg(openDb(dbId, true), segId);
        int n = 0;
        for (Clu clu : seg.clusters.values()) {
            if ((clusterId != -1 && clu.id != clusterId) || clu.id < hintCluster)
                continue;
            for (Map.Entry<Integer, Obj> e : clu.objects.entrySet()) {
                if (clu.id == hintCluster && e.getKey() <= hintLocation)
                    continue;
                if (n == buffer.length / REF_SIZE)
                    return n;
                Obj obj = e.getValue();
                if (typeCodes != null && !matches(obj.gts, typeCodes, elements))
                    continue;
                encodeRef(buffer, n++ * REF_SIZE, dbId, segId, clu.id, e.getKey(), obj.gts, obj.count);
            }
        }
        return n;
    }

    private static boolean matches(int gts, int[] typeCodes, boolean elements) {
        if (elements) {
            if (!Utilities.isArrayTypeCode(gts))
                return false;
            gts = Utilities.arrayElementTypeCode(gts);
        } else if (Utilities.isStringTypeCode(gts)) {
            gts = Utilities.arrayElementTypeCode(gts);
        } else if (Utilities.isArrayTypeCode(gts)) {
            return false;
        }
        for (int code : typeCodes)
            if (code == gts)
                return true;
        return false;
    }

    // ---- clusters ---------------------------------------------------------------------------

    public static synchronized void checkClusterInternal(int dbId, int segId, int cluId) {
        clu(openDb(dbId, false), segId, cluId);
    }

    public static synchronized boolean clusterExistsInternal(int dbId, int segId, int cluId) {
        return seg(openDb(dbId, false), segId).clusters.containsKey(cluId);
    }

    public static synchronized int[] clustersInternal(int dbId, int segId) {
        return ids(seg(openDb(dbId, true), segId).clusters.keySet());
    }

    public static synchronized int createClusterInternal(int dbId, int segId) {
        Seg seg = seg(updateDb(dbId), segId);
        int id = seg.clusters.lastKey() + 1;
        seg.clusters.put(id, new Clu(id));
        tx().undo.push(() -> seg.clusters.remove(id));
        return id;
    }

    public static synchronized int defaultClusterIdInternal(int dbId, int segId) {
        return seg(openDb(dbId, false), segId).defaultCluster;
    }

    public static synchronized void setDefaultClusterIdInternal(int dbId, int segId, int cluId) {
        Db db = openDb(dbId, false);
        clu(db, segId, cluId);
        seg(db, segId).defaultCluster = cluId;
    }

    public static synchronized boolean destroyedInternal(int dbId, int segId, int cluId) {
        Seg seg = openDb(dbId, true).segments.get(segId);
        return seg == null || !seg.clusters.containsKey(cluId);
    }

    public static synchronized void destroyInternal(int dbId, int segId, int cluId) {
        Seg seg = seg(updateDb(dbId), segId);
        Clu clu = clu(databases.get(dbId), segId, cluId);
        seg.clusters.remove(cluId);
        tx().undo.push(() -> seg.clusters.put(cluId, clu));
    }

    public static synchronized long sizeInBytesInternal(int dbId, int segId, int cluId) {
        return size(clu(openDb(dbId, true), segId, cluId));
    }

    public static synchronized LockTimeoutException acquireLockInternal(int dbId, int segId, int cluId,
                                                                        int lockType, int timeout) {
        clu(openDb(dbId, true), segId, cluId);
        return null;
    }

    // ---- transactions: com.zenvenix.imp.dbms.sp.Transaction ----------------------------------

    public static synchronized long beginInternal(int type) {
        Session s = session();
        if (s.tx != null)
            throw new TransactionInProgressException("The server already has a transaction in progress.");
        s.tx = new Transaction(nextTransactionId++, type);
        return s.tx.id;
    }

    public static synchronized void commitInternal() {
        tx();
        session().tx = null;
        session().counters.commits++;
    }

    public static synchronized void abortInternal() {
        rollBack(tx());
        session().tx = null;
        session().counters.aborts++;
    }

    public static synchronized long checkpointInternal() {
        int type = tx().type;
        commitInternal();
        return beginInternal(type);
    }

    /** No other process shares these databases, so no lock is ever waited for. */
    public static synchronized boolean lockContentionInternal() {
        tx();
        return false;
    }

    // ---- objects ----------------------------------------------------------------------------

    public static synchronized int createEmptyObjectInternal(int dbId, int segId, int cluId, int av,
                                                             int gts, int count, int hint) {
        // av and hint are ignored. Locations in a cluster start at 16 and step by 16, so the first
        // three objects get 16, 32 and 48. An aborted creation removes its object but does not
        // give its location back.
        int[] loc = new int[1];
        newObject(updateDb(dbId), segId, cluId, gts, count, loc);
        return loc[0];
    }

    public static synchronized int createFullObjectInternal(int dbId, int segId, int cluId, int av,
                                                            int gts, int count, byte[] rep, int length) {
        int[] loc = new int[1];
        store(newObject(updateDb(dbId), segId, cluId, gts, count, loc), rep, length);
        return loc[0];
    }

    /** Copies the object's bytes into rep; bytes it never stored read as zero. */
    public static synchronized void fetchInternal(int dbId, int segId, int cluId, int loc, byte[] rep,
                                                  int length) {
        Obj obj = obj(openDb(dbId, true), segId, cluId, loc);
        int n = Math.min(length, obj.bytes.length);
        System.arraycopy(obj.bytes, 0, rep, 0, n);
        java.util.Arrays.fill(rep, n, length, (byte) 0);
        session().counters.objectsFetched++;
    }

    public static synchronized void storeInternal(int dbId, int segId, int cluId, int loc, byte[] rep,
                                                  int length) {
        store(obj(updateDb(dbId), segId, cluId, loc), rep, length);
    }

    public static synchronized int storageSizeInternal(int dbId, int segId, int cluId, int loc) {
        return obj(openDb(dbId, true), segId, cluId, loc).bytes.length;
    }

    public static synchronized void destroyObjectInternal(int dbId, int segId, int cluId, int loc) {
        destroy(updateDb(dbId), segId, cluId, loc);
    }

    /** The object must exist in an open database. */
    public static synchronized void validateInternal(int dbId, int segId, int cluId, int loc, int av,
                                                     int count, boolean commitSemantics) {
        // av, count and commitSemantics are ignored; only the object's existence is checked.
        obj(openDb(dbId, true), segId, cluId, loc);
    }

    public static synchronized void writeLockInternal(int dbId, int segId, int cluId, int loc) {
        // Takes no lock. It only checks that the object exists and that the transaction and open
        // mode allow an update.
        obj(updateDb(dbId), segId, cluId, loc);
    }

    public static synchronized LockTimeoutException acquireLockInternal(int dbId, int segId, int cluId,
                                                                        int loc, int av, int count,
                                                                        int lockType, int timeout) {
        obj(openDb(dbId, true), segId, cluId, loc);
        return null;
    }

    /**
     * A cached copy read in transaction (txHi, txLow) is still good if no later transaction
     * stored the object. A copy whose object or database is out of reach cannot be vouched for.
     */
    public static synchronized boolean checkCachedObjectValidInternal(int dbId, int segId, int cluId,
                                                                      int loc, int txHi, int txLow) {
        try {
            return obj(openDb(dbId, true), segId, cluId, loc).stamp
                <= (((long) txHi) << 32 | (txLow & 0xFFFFFFFFL));
        } catch (ObjectNotFoundException | DatabaseNotOpenException e) {
            return false;
        }
    }

    public static synchronized byte[] getExtRefInternal(Server server, int dbId, int segId, int cluId,
                                                        int loc) {
        Obj obj = obj(openDb(dbId, true), segId, cluId, loc);
        byte[] ref = new byte[REF_SIZE];
        encodeRef(ref, 0, dbId, segId, cluId, loc, obj.gts, obj.count);
        return ref;
    }

    /** Fills the local lazy reference from the object at its location. */
    public static synchronized void elaborateLocalLazyReferenceInternal(int dbId, int segId, int cluId,
                                                                        int loc, int av,
                                                                        MutatingObjRef user,
                                                                        boolean keepDormant) {
        // av and keepDormant are ignored; the reference is filled the same way either way.
        Obj obj = obj(openDb(dbId, true), segId, cluId, loc);
        user.setAttributes(dbId, segId, cluId, loc, obj.gts, obj.count);
    }

    /** Deletes a C++ object; for this server it is an object like any other. */
    public static synchronized void deleteInternal(int dbId, int segId, int cluId, int loc) {
        destroy(updateDb(dbId), segId, cluId, loc);
    }

    /** This server keeps no C++ objects of its own, so there are no peers to prepare. */
    public static synchronized void initializeInternal() {
    }

    // ---- full lazy references -------------------------------------------------------------
    // Each is kept beside its object under its frame, the field's byte offset, as six ints.
    // Consecutive frames are 4 bytes apart. A destination in database -1 is null.

    private static final int[] NULL_REF = { -4, -4, -5, 0, 0, -1 };

    public static synchronized void setFullLazyReferenceInternal(int dbId, int segId, int cluId, int loc,
                                                                 int frame, int newDbId, int newSegId,
                                                                 int newCluId, int newLoc, int newType,
                                                                 int newCount) {
        Obj obj = obj(updateDb(dbId), segId, cluId, loc);
        if (newDbId == -1)
            changeFullLazy(obj).remove(frame);
        else
            changeFullLazy(obj).put(frame, new int[] { newDbId, newSegId, newCluId, newLoc, newType,
                                                       newCount });
    }

    public static synchronized void getFullLazyReferenceInternal(int dbId, int segId, int cluId, int loc,
                                                                 int frame, boolean elaborate,
                                                                 boolean keepDormant, int[] results) {
        // elaborate and keepDormant are ignored; a frame with no reference stored gives NULL_REF.
        int[] ref = obj(openDb(dbId, true), segId, cluId, loc).fullLazy.get(frame);
        System.arraycopy(ref == null ? NULL_REF : ref, 0, results, 0, 6);
    }

    public static synchronized boolean compareFullLazyReferenceInternal(int dbId, int segId, int cluId,
                                                                        int loc, int frame,
                                                                        int destDbId, int destSegId,
                                                                        int destCluId, int destLoc,
                                                                        int destType, int destCount) {
        int[] ref = obj(openDb(dbId, true), segId, cluId, loc).fullLazy.get(frame);
        if (ref == null || destDbId == -1)
            return ref == null && destDbId == -1;
        // destType and destCount are not compared.
        return ref[0] == destDbId && ref[1] == destSegId && ref[2] == destCluId && ref[3] == destLoc;
    }

    public static synchronized void copyFullLazyReferencesInternal(int dbId, int segId, int cluId,
                                                                   int loc, int frame, int destDbId,
                                                                   int destSegId, int destCluId,
                                                                   int destLoc, int destFrame,
                                                                   int frames) {
        Map<Integer, int[]> from = obj(openDb(dbId, true), segId, cluId, loc).fullLazy;
        Map<Integer, int[]> to = changeFullLazy(obj(updateDb(destDbId), destSegId, destCluId, destLoc));
        List<int[]> refs = new ArrayList<>();
        for (int i = 0; i < frames; i++)
            refs.add(from.get(frame + 4 * i));
        for (int i = 0; i < frames; i++)
            if (refs.get(i) == null)
                to.remove(destFrame + 4 * i);
            else
                to.put(destFrame + 4 * i, refs.get(i));
    }

    public static synchronized void nullFullLazyReferencesInternal(int dbId, int segId, int cluId,
                                                                   int loc, int frame, int frames) {
        Map<Integer, int[]> refs = changeFullLazy(obj(updateDb(dbId), segId, cluId, loc));
        for (int i = 0; i < frames; i++)
            refs.remove(frame + 4 * i);
    }

    /** The target of a non-null full lazy reference must exist. */
    public static synchronized void validateFullLazyRefInternal(int dbId, int segId, int cluId, int loc,
                                                                int frame) {
        int[] ref = obj(openDb(dbId, true), segId, cluId, loc).fullLazy.get(frame);
        if (ref != null)
            obj(openDb(ref[0], true), ref[1], ref[2], ref[3]);
    }
}
