/*
 * Stores three Note objects in a new database under the root "notes", closes it, then reopens it
 * read-only and prints them before destroying it. Note is made storable by hand: it registers a
 * ClassInfo, has a ClassInfo-taking constructor for hollow objects, and moves its two fields to
 * and from a GenericObject by field number. All work runs in one session that the main thread
 * joins and the finally block ends, and each database pass sits in a transaction committed before
 * close.
 */
import com.zenvenix.ClassInfo;
import com.zenvenix.Database;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.Persistent;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.util.OSVector;

import java.io.File;

/**
 * A first program: stores a few notes in a new database, reads them back
 * after a reopen, and removes the database again.
 */
public class Example {

    /** A persistence-capable class, made so by hand. */
    public static class Note extends Persistent {
        /**
         * The string is the binary name of this nested class, so renaming Note or Example means
         * changing it too.
         */
        static final ClassInfo info =
            ClassInfo.register(ClassInfo.getDynamic("Example$Note"));

        private String text;
        private int priority;

        public Note(String text, int priority) {
            this.text = text;
            this.priority = priority;
        }

        /** The constructor the database uses to make a hollow object. */
        public Note(ClassInfo info) {
        }

        public String toString() {
            // Called before text and priority are read, since an object made by the ClassInfo
            // constructor starts with them unset.
            ObjectStore.fetch(this);
            return text + " (priority " + priority + ")";
        }

        public void initializeContents(GenericObject handle) {
            // Field numbers 1 and 2 must stay the same as those used in flushContents.
            text = handle.getStringField(1, info);
            priority = handle.getIntField(2, info);
        }

        public void flushContents(GenericObject handle) {
            handle.setStringField(1, text, info);
            handle.setIntField(2, priority, info);
        }

        public void clearContents() {
            text = null;
            priority = 0;
        }
    }

    public static void main(String[] args) {
        // Defaults to example.odb in the working directory; made absolute once so that create and
        // both opens name the same file.
        String path = new File(args.length > 0 ? args[0] : "example.odb").getAbsolutePath();
        Session session = Session.create(null, null);
        session.join();
        try {
            Database db = Database.create(path, ObjectStore.ALL_READ | ObjectStore.ALL_WRITE);
            Transaction tr = Transaction.begin(ObjectStore.UPDATE);
            OSVector notes = new OSVector();
            notes.addElement(new Note("buy milk", 2));
            notes.addElement(new Note("write the report", 1));
            notes.addElement(new Note("call home", 3));
            db.createRoot("notes", notes);
            tr.commit();
            db.close();

            db = Database.open(path, ObjectStore.READONLY);
            tr = Transaction.begin(ObjectStore.READONLY);
            notes = (OSVector) db.getRoot("notes");
            System.out.println("Read back " + notes.size() + " notes from " + path + ":");
            for (int i = 0; i < notes.size(); i++)
                System.out.println("  " + notes.elementAt(i));
            tr.commit();
            db.close();
            // Reached only when nothing above throws; on failure the database file is left in
            // place and only the session is ended.
            Database.open(path, ObjectStore.UPDATE).destroy();
        } finally {
            session.terminate();
        }
    }
}
