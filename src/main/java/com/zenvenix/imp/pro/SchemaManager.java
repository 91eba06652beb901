/*
 * Keeps a database schema as one encoded string of class and type encodings and caches, for each
 * type code, where its encoding starts. beginTransaction reloads the committed string and rebuilds
 * the name-to-code and code-to-position caches. serverAddClass appends new encodings to a
 * per-transaction buffer. Rename, delete and class-become first copy the committed text into that
 * buffer (the evolved state) and then rewrite it. commitTransaction folds the buffer into the
 * committed string and writes it back to the source database. Field-offset and reference maps are
 * built on demand by parsing an encoding with a MapBuilder and are cached per type code.
 */
package com.zenvenix.imp.pro;

import com.zenvenix.ClassInfo;
import com.zenvenix.ClassNotRegisteredException;
import com.zenvenix.DatabaseUpgradeException;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.IncompatibleClassException;
import com.zenvenix.SchemaEvolutionException;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.SimpleHashtable;
import com.zenvenix.imp.Upgrade;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Schema manager that keeps the database schema as an encoded string
 * and caches class positions and field/reference maps on the client.
 */
public final class SchemaManager extends com.zenvenix.imp.SchemaManager {

    /**
     * Upper bound for type codes, checked against the committed class count on refresh and against
     * each new code in serverAddClass; 0x7fff is the 32767 named in the error text.
     */
    private static final int MAX_CLASS_AFT = 0x7fff;
    /**
     * Index is the type code minus FTC_First_User_Type. The value is where that class encoding
     * starts in the committed string followed by the new string. putPos only pushes the next code
     * in order, so the size always equals the number of entries known.
     */
    private Stack  /*Integer */ AFTToPos = new Stack();

    /**
     * Deleted-class placeholders never get an entry here; renames and deletes remove entries, and
     * getAllClasses returns its keys in Hashtable order.
     */
    private final Hashtable /*String->Integer*/ classNameToAFT = new Hashtable(50);

    /** The string representation of the schema as committed to the database. */
    private String            committedSchemaString;

    /** The string representation of the schema as currently defined in the transaction. */
    private final StringBuffer newSchemaString = new StringBuffer();

    /** The number of classes committed to the database. */
    private       int         committedClassCount;

    /** The number of classes currently added in the transaction. */
    private       int         newClassCount;

    /** The database that is the source of the current schema in this SchemaManager. */
    private       Database    databaseForSchema;

    // Only the mapping tables that have been asked for are cached.
    private SimpleHashtable AVTtoReferenceMap = new SimpleHashtable(31);
    /**
     * Arrays cached here and in AVTtoReferenceMap have the layout built by lookupFieldMapForClass:
     * element 0 is the total size and the rest are collected entries.
     */
    private SimpleHashtable AVTtoFieldMap = new SimpleHashtable(31);

    /**
     * Once true, newSchemaString holds the whole schema, not just appended classes, so
     * commitTransaction must not prepend the committed string again.
     */
    private boolean evolved = false; //Set this boolean to true if a class gets modified

    /**
     * Schema fields stay unset until beginTransaction runs; databaseForSchema starts null, so the
     * first beginTransaction always refreshes.
     */
    SchemaManager(Server sv) {
        this.sv = sv;
    }

    /**
     * keptCode takes over the cached maps of removedCode, because the kept class now carries the
     * removed class's body; the removed code's entries are then dropped.
     */
    protected void adjustMapsForClassBecome(
        int keptCode,
        int removedCode) {
        int[] referenceMap = (int[])(AVTtoReferenceMap.get(removedCode));
        AVTtoReferenceMap.put(keptCode, referenceMap);
        AVTtoReferenceMap.remove(removedCode);
        int[] fieldMap = (int[])(AVTtoFieldMap.get(removedCode));
        AVTtoFieldMap.put(keptCode, fieldMap);
        AVTtoFieldMap.remove(removedCode);

        super.adjustMapsForClassBecome(keptCode, removedCode);
    }

    /**
     * Drops cached maps for the deleted code so that a later class with the same code rebuilds
     * them.
     */
    protected void adjustMapsForDeleteClass(int classCode) {
        AVTtoReferenceMap.remove(classCode);
        AVTtoFieldMap.remove(classCode);
        super.adjustMapsForDeleteClass(classCode);
    }

    /**
     * A positive newClassCount at this point means an earlier transaction appended classes without
     * committing, so they are discarded by reloading.
     */
    public void beginTransaction(Database database) {
        // Reload the cached schema if the database changed, its class count
        // no longer matches, or uncommitted classes are pending.
        if (database != databaseForSchema || committedClassCount != database.getSchemaClassCount() || newClassCount > 0) {
            refreshSchemaCache(database);
        }
    }

    /**
     * Uses a strict comparison, so 32767 itself is accepted.
     */
    private static void checkMaxClassAFT(int aft) {
        if (aft > MAX_CLASS_AFT)
            throw new FatalApplicationException("Attempt to exceed the maximum of 32767 classes per database.");
    }

    /**
     * Does nothing when the transaction neither added nor evolved classes. Example: committed "A"
     * plus new "B" becomes "AB"; after evolution the buffer already starts with the committed
     * text.
     */
    protected void commitTransaction() {
        if (newClassCount > 0 || evolved) {
            // after evolution newSchemaString already holds the whole schema
            if(!evolved)
                newSchemaString.insert(0, committedSchemaString);

            committedSchemaString = newSchemaString.toString();
            // The count is updated before removeTrailingDeletedClasses, which may decrement it
            // again and pop the matching positions.
            committedClassCount += newClassCount;
            removeTrailingDeletedClasses();
            newSchemaString.setLength(0);
            newClassCount = 0;

            // Writes back to the database the schema was loaded from, not necessarily the one
            // passed to the last beginTransaction.
            databaseForSchema.setSchemaString(committedSchemaString);
            databaseForSchema.setSchemaClassCount(committedClassCount);

            if(evolved)
                evolved = false;
        }
    }

    /**
     * Parses the encoding of the class with the given type code and
     * reports its base class and fields to the map builder.
     */
    private void computeMap(int aft, MapBuilder mb) {
        // Positions at or beyond the committed length point into the new string. Example:
        // committed length 40 and pos 52 give offset 12 in newSchemaString.
        int pos = getPos(aft);
        String schema = committedSchemaString;
        if (pos >= committedSchemaString.length()) {
            pos -= committedSchemaString.length();
            schema = newSchemaString.toString();
        }

        // The body starts after '{'; a leading 'B' introduces a base class whose name runs to the
        // next ';', and its fields are mapped before the class's own.
        int index = schema.indexOf('{', pos) + 1;
        char c = schema.charAt(index);
        if (c == 'B') {
            int index2 = index + 1;
            index = schema.indexOf(';', index2); // semi-colon
            mb.doBaseClass(schema.substring(index2, index));
        }
        // Fields are parsed only up to the first '}' after the body start.
        int end = schema.indexOf('}', index);
        while (index < end) {
            // next field marker, whichever of 'M' and 'I' comes first
            int index1 = schema.indexOf('M', index);
            int index2 = schema.indexOf('I', index);
            // Picks whichever of 'M' and 'I' occurs first. Example: no 'M' (-1) and 'I' at 20
            // gives 20.
            if (index2 != -1 && index2 < index1 || index1 == -1)
                index1 = index2;

            if (index1 == -1 || index1 >= end)
                break;

            // The type character follows the ';' that ends the field marker's name.
            index = schema.indexOf(';', index1) + 1;
            c = schema.charAt(index);
            if (c == 'E') {
                index++;
                c = schema.charAt(index);
                if (c == 'T') {
                    // An embedded class field is handled whole; index stays on its ';', so the
                    // next search starts after the class name.
                    index2 = index + 1;
                    index = schema.indexOf(';', index); // semi-colon
                    mb.doEmbeddedFieldClass(schema.substring(index2, index));
                    continue;
                } else if (c == '[') {
                    // Embedded array form: a count in brackets followed by the element type.
                    // "E[4]I" gives doField('I', 4).
                    index2 = index + 1;
                    index = schema.indexOf(']', index);
                    int len = Integer.parseInt(schema.substring(index2, index));
                    char ac = schema.charAt(index+1);
                    mb.doField(ac, len);
                } else
                    throw new FatalInternalException("Embedded type not recognized:" + c);
            } else {
                // Count 0 is treated as one element by doField.
                mb.doField(c, 0);
            }
            // Moves past array brackets to the element type; for the embedded array case c is
            // still '[' here, so this lands on the character after ']'.
            while (c == '[' || c == ']')
                //skip array markers
                c = schema.charAt(++index);

            // Skipping over class or type names keeps an 'M' or 'I' inside a name from being taken
            // as the next field marker.
            if (c == 'T' || c == 'S')
                index = schema.indexOf(';', index);
        }
    }

    /**
     * For each entry of the map, the definition of the target class replaces
     * the definition of the source class; the target class is then deleted
     * and references to it are renamed to the source class.
     */
    void doClassBecome(Hashtable classMap) {
        // Validates every name in the map before any rewrite, so an unregistered name stops the
        // call before the schema changes.
        Enumeration keys = classMap.keys();
        while (keys.hasMoreElements()) {
            String fromClassName = (String)keys.nextElement();
            String toClassName = (String)classMap.get(fromClassName);
            // both classes must be registered
            ClassInfo.get(fromClassName);
            ClassInfo.get(toClassName);
        }

        keys = classMap.keys();
        while (keys.hasMoreElements()) {
            String fromClassName = (String)keys.nextElement();
            String toClassName = (String)classMap.get(fromClassName);
            // Mappings from a class to itself are skipped.
            if (!fromClassName.equals(toClassName)) {
                int fromAFT = getClassAFTypeCode(fromClassName);
                int toAFT = getClassAFTypeCode(toClassName);

                // The first evolving change copies the committed text into the buffer, so the
                // rewrites below see the whole schema.
                if (!evolved) {
                    evolved = true;
                    newSchemaString.insert(0, committedSchemaString);
                }

                String temp = newSchemaString.toString();
                String fromClassDef = SchemaManager.SEMethods.getClassEncodingFromString(temp, fromClassName);
                String toClassDef = SchemaManager.SEMethods.getClassEncodingFromString(temp, toClassName);
                // Keeps the target's body from its first ';', so the new encoding has the source
                // name and the target's base class and fields.
                int semiColon = toClassDef.indexOf(";");
                // the source class name with the body of the target class
                String newClassDef = "C"+fromClassName+toClassDef.substring(semiColon);
                // Splices the new encoding into the place of the source class's encoding.
                int index = temp.indexOf(fromClassDef);
                String schemaBefore = temp.substring(0, index);
                String schemaAfter = temp.substring(index + fromClassDef.length());
                temp = schemaBefore + newClassDef + schemaAfter;
                newSchemaString.setLength(0);
                newSchemaString.insert(0, temp);
                // The target is marked deleted without a reference check, since its references are
                // renamed just below, and without map updates, since its maps are moved by
                // adjustMapsForClassBecome.
                doDeleteClass(toClassName, false, false);
                classNameToAFT.remove(toClassName);

                adjustMapsForClassBecome(fromAFT, toAFT);
                // Renames each remaining occurrence of the target name (as base class or field
                // type) to the source name.
                temp = SchemaManager.SEMethods.renameClassInString(newSchemaString.toString(), toClassName, fromClassName);
                newSchemaString.setLength(0);
                newSchemaString.insert(0, temp);
            }
        }
    }

    void doDeleteClass(String className) {
        // The public form checks references and updates the caches.
        doDeleteClass(className, true, true);
    }

    /**
     * Delete a class. Unless the reference check is skipped, the class
     * must not be used as a base class or field type by another class.
     */
    void doDeleteClass(
        String className,
        boolean checkReferences,
        boolean updateMaps) {

        // The code is looked up before the name leaves classNameToAFT, because
        // adjustMapsForDeleteClass needs it.
        int classCode = getClassAFTypeCode(className);
        String temp = newSchemaString.toString();
        // The reference check must see the whole current schema; before evolution that is
        // committed text plus new text.
        if(!evolved)
            temp = committedSchemaString + temp;

        // True when another class uses the name as its base class or as a field type; a class's
        // fields of its own type do not block deletion.
        if (checkReferences && SEMethods.checkBaseAndField(temp, className)) {
            throw new SchemaEvolutionException(
                "The class " + className + " cannot be deleted since it is needed in the definition of another class.");
        }

        if (!evolved) {
            evolved = true;
            newSchemaString.insert(0, committedSchemaString);
        }

        temp = newSchemaString.toString();
        // The encoding is replaced by the placeholder "C-;{}", which initializeCache still counts,
        // so later classes keep their type codes.
        String deletedClSpec = SEMethods.getClassEncodingFromString(temp, className);
        int index = temp.indexOf(deletedClSpec);
        String markedClSpec = SchemaManager.SEMethods.markClassAsDeleted(deletedClSpec);
        temp = temp.substring(index + deletedClSpec.length());
        newSchemaString.setLength(index);
        newSchemaString.append(markedClSpec).append(temp);

        // doClassBecome passes false and moves the maps itself.
        if (updateMaps) {
            classNameToAFT.remove(className);
            adjustMapsForDeleteClass(classCode);
        }
    }

    /**
     * <i>Not javadoc'd (internal method)</i><p>
     *
     * Rename a class.
     */
    void doRenameClass(String oldClassName, String newClassName) {

        // With upgrade type RELEASE_6 the registration check is skipped and the code is taken only
        // from the cache. A code of 0 means none is known, and no entry is added under the new
        // name.
        boolean upgrading = ((Server)sv).objectTable.getUpgradeType() == Upgrade.RELEASE_6;

        int classCode = 0;
        if (!upgrading) {
            boolean alreadyRegistered = true;

            try {
                // ClassInfo.get throws ClassNotRegisteredException for an unknown name, which is
                // the expected path here.
                ClassInfo.get(newClassName);
            } catch (ClassNotRegisteredException ex) {
                alreadyRegistered = false;
            }

            if (alreadyRegistered)
                throw new SchemaEvolutionException(
                    "The class name " +
                    newClassName +
                    " is already registered.");

            classCode = getClassAFTypeCode(oldClassName);
        } else {
            Object o = classNameToAFT.get(oldClassName);
            if (o != null)
                classCode = ((Integer)o).intValue();
        }

        if (!evolved) {
            evolved = true;
            newSchemaString.insert(0, committedSchemaString);
        }

        String temp = newSchemaString.toString();
        //Modify schema string, but dont change committed version yet.
        temp = SEMethods.renameClassInString(temp, oldClassName, newClassName);
        newSchemaString.setLength(0);
        newSchemaString.insert(0, temp);
        classNameToAFT.remove(oldClassName);
        if (classCode != 0)
            classNameToAFT.put(newClassName, new Integer(classCode));
    }

    public String[] getAllClasses() {
        // Deleted classes are absent because they have no entries in classNameToAFT.
        String[] clArray = new String[classNameToAFT.size()];

        Enumeration en = classNameToAFT.keys();
        int index = 0;
        while (en.hasMoreElements()) {
            String key = (String)en.nextElement();
            clArray[index++] = key;
        }
        return clArray;
    }

    public int getClassCount() {
        // Includes deleted-class placeholders, which still hold type codes.
        return committedClassCount + newClassCount;
    }

    public String getCurrentSchemaString() {
        return committedSchemaString + newSchemaString.toString();
    }

    /**
     * Returns the cached class names plus every name that appears as a field type after ";T" or
     * "]T", without duplicates. Example: ";TFoo;" adds "Foo" unless it is already present.
     */
    String[] getDirectAndIndirectClasses() {
        String[] cNames = getAllClasses();
        Vector vec = new Vector();
        for (int i = 0; i < cNames.length; i++){
            vec.addElement(cNames[i]);
        }
        String schemaString = getCurrentSchemaString();
        String pattern = ";T";
        int fPointer = 1;
        int m, index = 0, len = schemaString.length();
        while (true) {
            m = schemaString.indexOf(pattern, index);
            if (m < 0)
                break;
            index = m + 2;
            String toAdd = schemaString.substring(index, schemaString.indexOf(";", index));
            if (!vec.contains(toAdd)) {
                vec.addElement(toAdd);
            }
        }

        // Second pass for array fields of class type, which are written after ']'.
        pattern = "]T";
        index = 0;
        while (true) {
            m = schemaString.indexOf(pattern, index);
            if (m < 0)
                break;
            index = m + 2;
            String toAdd = schemaString.substring(index, schemaString.indexOf(";", index));
            if (!vec.contains(toAdd)) {
                vec.addElement(toAdd);
            }
        }
        int size = vec.size();
        String[] dirAndIndirectClasses = new String[size];
        for (int i = 0; i < size; i++) {
            dirAndIndirectClasses[i] = (String)vec.elementAt(i);
        }
        return dirAndIndirectClasses;
    }

    /**
     * Example: the code FTC_First_User_Type + 2 reads the third stack entry; an unknown code
     * throws from elementAt.
     */
    private int getPos(int aft) {
        // type codes start at FTC_First_User_Type
        return ((Integer)AFTToPos.elementAt(aft - FTC_First_User_Type)).intValue();
    }

    /**
     * Builds the reference list on first request and caches it through lookupFieldMapForClass.
     */
    protected int[] getReferenceMap(int aft) {
        int[] fa = (int[])AVTtoReferenceMap.get(aft);
        if (fa != null)
            return fa;

        return lookupFieldMapForClass(aft, new OffsetReferencesList(sv.getObjectAccess()), AVTtoReferenceMap);
    }

    /**
     * Each encoding starts with a kind letter and a name ending at ';'; a 'C' encoding runs on to
     * '}', while other kinds end at the ';'. Codes are handed out in string order. Example:
     * "CA;{}TB;" gives A code FTC_First_User_Type at position 0 and B the next code at position 5.
     */
    private void initializeCache(String classesAsString) {
        // The pre-6.0 prefix check is skipped while a RELEASE_6 upgrade is running.
        boolean open = ((Server)sv).objectTable.getUpgradeType() != Upgrade.RELEASE_6;
        int count = 0;
        for (int index = 0; index < classesAsString.length();) {
            char classOrTypeEncode = classesAsString.charAt(index);
            int index1 = index++;
            int index2 = classesAsString.indexOf(';', index); // semi-colon
            try {
                String className = classesAsString.substring(index1 + 1, index2);
                int index3 = index2;

                if (classOrTypeEncode == 'C') // class
                    index3 = classesAsString.indexOf('}', index2 + 1);

                int aft = count + FTC_First_User_Type;

                putPos(aft, index1);

                // Deleted placeholders still consume a code and position but are not entered by
                // name.
                if (!SEMethods.isDeletedClass(className)) { // don't store class name if the class is deleted
                    if (open && className.startsWith("COM.odi."))
                        throw new DatabaseUpgradeException("The database was created before PSE Pro 6.0 and needs to be upgraded.");

                    classNameToAFT.put(className, new Integer(aft));
                }

                count++;

                index = index3 + 1;
            } catch (StringIndexOutOfBoundsException x) {
                throw new FatalInternalException("The database schema definition is corrupted");
            }
        }
        // The number of encodings parsed must equal the class count stored in the database.
        if (count != committedClassCount)
            throw new FatalInternalException("The database schema definition is corrupted.");
    }

    /**
     * True when the name is unknown or its committed encoding does not start with 'C', such as an
     * 'S' or 'T' entry.
     */
    private boolean isForwardClass(String className) {
        Integer cn = (Integer)classNameToAFT.get(className);
        if (cn != null) {
            int pos = getPos(cn.intValue());
            if (committedSchemaString.charAt(pos) == 'C')
                return false;
        }
        return true;
    }

    /**
     * Example: if each of two fields were 4 bytes, FieldToOffsetMap would give [8, 0, 4].
     */
    private int[] lookupFieldMapForClass(int aft, MapBuilder mb, SimpleHashtable map) {
        // result layout: [total size, collected entries...]
        computeMap(aft, mb);
        Vector ofsts = mb.offsets;
        int[] rl = new int[ofsts.size() + 1];
        rl[0] = mb.currOffset;
        for (int i = 0; i < ofsts.size(); i++) {
            rl[i + 1] = ((Integer)ofsts.elementAt(i)).intValue();
        }
        map.put(aft, rl);
        return rl;
    }

    private void putPos(int aft, int position) {
        // Codes must be pushed strictly in order. Example: with 3 positions stored, only
        // FTC_First_User_Type + 3 is accepted.
        if (aft - FTC_First_User_Type != AFTToPos.size()) {
            throw new FatalInternalException("AFT/STACK mismatch " + aft + " " + AFTToPos.size());
        }

        AFTToPos.push(new Integer(position));
    }

    private void refreshSchemaCache(Database database) {
        discardSchemaCache();

        committedClassCount = database.getSchemaClassCount();
        checkMaxClassAFT(committedClassCount);
        newClassCount = 0;
        databaseForSchema = database;
        committedSchemaString = database.getSchemaString();
        newSchemaString.setLength(0);
        evolved = false;
        // clear cache
        while (!AFTToPos.isEmpty())
            AFTToPos.pop();

        classNameToAFT.clear();

        AVTtoReferenceMap.clear();
        AVTtoFieldMap.clear();

        // A database with no schema string leaves all caches empty.
        if (committedSchemaString != null)
            initializeCache(committedSchemaString);
    }

    /**
     * Repeatedly cuts the last class encoding while it is the deleted placeholder, decrementing
     * the count and popping its position, so that type code can be reused. Example: "...}C-;{}"
     * becomes "...}". An encoding at the very start has no preceding '}' and is never cut here.
     */
    private void removeTrailingDeletedClasses() {
        if (evolved) {
            int pos;
            while( (pos = committedSchemaString.lastIndexOf("}C")) != -1) {
                // see if this is a deleted class
                if (!SEMethods.isDeletedClassEncoding(committedSchemaString.substring(pos+1))) break;
                // truncate from position just after close brace
                committedSchemaString = committedSchemaString.substring(0,pos+1);
                committedClassCount--;
                AFTToPos.pop();
            }
        }
    }

    protected int serverAddClass(String classEncoding) {
        // Returns the class name and throws FatalInternalException when the encoding is malformed.
        String className = validateTypeSyntax(classEncoding);
        Integer cn = (Integer)classNameToAFT.get(className);
        if (cn != null) {
            int pos = getPos(cn.intValue());
            // A known class must match its committed encoding exactly, character for character, or
            // the registration is rejected.
            if (!committedSchemaString.regionMatches(pos, classEncoding, 0, classEncoding.length())) {
                int index = committedSchemaString.indexOf('}', pos) + 1;
                throw new IncompatibleClassException(
                    "The class definition for " + className + " is incompatible with the database definition.");
            }
            return cn.intValue();
        }

        // Example: 10 committed and 2 new classes give FTC_First_User_Type + 12.
        int aft = FTC_First_User_Type + committedClassCount + newClassCount;
        checkMaxClassAFT(aft);

        // position of the new encoding within committed + new schema
        putPos(aft, committedSchemaString.length() + newSchemaString.length());

        classNameToAFT.put(className, new Integer(aft));

        newSchemaString.append(classEncoding);
        newClassCount++;
        return aft;
    }

    protected int serverGetAVTypeCode(int aft) {
        // Type codes are used unchanged as the other kind of code.
        return aft;
    }

    /**
     * Not javadoc'd (internal method)
     */
    protected String serverGetGTSClassName(int aft) {
        // The name runs from the character after the kind letter to the next ';' in the committed
        // string.
        int pos = getPos(aft);
        int index = pos + 1;
        int index2 = committedSchemaString.indexOf(';', index);
        return committedSchemaString.substring(index, index2);
    }

    /**
     * Not javadoc'd (internal method)
     */
    protected int[] serverGetMappingTable(int aft) {
        // Builds the field-offset map on first request and caches it through
        // lookupFieldMapForClass.
        int[] fa = (int[])AVTtoFieldMap.get(aft);
        if (fa != null)
            return fa;

        return lookupFieldMapForClass(aft, new FieldToOffsetMap(sv.getObjectAccess()), AVTtoFieldMap);
    }

    /**
     * Returns the index just past the type encoding starting at the given index.
     */
    private int skipType(String schema, int index) {
        // Brackets are skipped, names after 'T' or 'S' are consumed through ';', 'W' takes two
        // characters and any other type one. Example: "[[I" from index 0 returns 3.
        char c = schema.charAt(index);
        while (c == '[' || c == ']')
            c = schema.charAt(++index);
        if (c == 'T') {
            index = schema.indexOf(';', index) + 1;
        } else if (c == 'S') {
            index = schema.indexOf(';', index) + 1;
        } else if (c == 'W') {
            index += 2;
        } else {
            index += 1;// for the primitive type
        }
        return index;
    }

    public void upgradeSchema(String[] typeNames) {
        // Always throws.
        throw new FatalInternalException("upgradeSchema is not implemented.");
    }

    private static String validateTypeSyntax(String typeString) {
        // Accepts 'S' or 'T' encodings that end right after the name's ';', or 'C' encodings whose
        // ';' is followed by '{' and that end in '}'. Example: "TFoo;" gives "Foo" and "CBar;{}"
        // gives "Bar".
        if (typeString.length() >= 3) {
            char c = typeString.charAt(0);
            if (c == 'C' || c == 'S' || c == 'T') {
                int index = typeString.indexOf(';', 1);
                if (index > 0 && ((c == 'S' || c == 'T') && (typeString.length() == index + 1)
                                  || c == 'C' && (typeString.charAt(index + 1) == '{') && (typeString.charAt(typeString.length() - 1) == '}'))) {
                    return typeString.substring(1, index);
                }
            }
        }
        throw new FatalInternalException("The class encoding is invalid");
    }

  /**
   * This abstract class collects offsets while a class encoding is parsed.
   */
  abstract class MapBuilder {
        MapBuilder(ObjectAccess oac) {
            // Any other ObjectAccess type fails the cast with ClassCastException.
            objectAccess = (ObjectAccess8ByteObjRefFormat)oac;
        }

        /**
         * Fields of com.zenvenix.Persistent are not embedded.
         */
        void doBaseClass(String className) {
            // Fields inherited from com.zenvenix.Persistent take no space in the map.
            if (className.equals("com.zenvenix.Persistent"))
                return;
            // Inherited fields are laid out first, so the subclass's own fields start after the
            // base class's total size.
            embedFields(className);
        }

        abstract void doEmbeddedFieldClass(String className);

        void doField(char c, int count) {
            // The size comes from a table indexed by the type character; a zero entry means the
            // type has no size.
            byte objectSize = objectAccess.typeSizes[c];
            if (objectSize == 0)
                throw new FatalInternalException("Missing size entry for:" + c);

            // Example: count 4 with an 8-byte entry adds 32 to the offset.
            int fcount = count > 0 ? count : 1;

            currOffset += objectSize * fcount;
        }

        void embedFields(String className) {
            // Copies the embedded class's entries shifted by the current offset, then skips its
            // total size. Example: map [12, 0, 8] at offset 16 pushes 16 and 24 and moves the
            // offset to 28.
            int[] fa = getMap(getClassAFTypeCode(className));
            for (int i = 1; i < fa.length; i++)
                offsets.push(new Integer(fa[i] + currOffset));
            currOffset += fa[0];
        }

        abstract int[] getMap(int headerAFTypeCode);

        /**
         * Entries in push order; lookupFieldMapForClass reads them through the Vector methods.
         */
        Stack offsets = new Stack();

        /**
         * Running byte offset; after parsing it is the total size stored in element 0 of the
         * result.
         */
        int currOffset = 0;

        final ObjectAccess8ByteObjRefFormat objectAccess;
  }

  /**
   * This class creates a field map holding the offset of each field.
   */
  class FieldToOffsetMap extends MapBuilder {
        FieldToOffsetMap(ObjectAccess objectAccess) {
            super(objectAccess);
        }

        void doEmbeddedFieldClass(String className) {
            // An embedded class field is one entry at its start offset, not one entry per inner
            // field.
            offsets.push(new Integer(currOffset));
            int offSize[] = getMap(getClassAFTypeCode(className));
            currOffset += offSize[0];
        }

        void doField(char c, int count) {
            // The offset is recorded before super.doField adds the field's size.
            offsets.push(new Integer(currOffset));
            super.doField(c, count);
        }

        protected int[] getMap(int aft) {
            return serverGetMappingTable(aft);
        }
  }

  /**
   * Collects the offsets of reference-holding fields, including those inside embedded classes and
   * base classes.
   */
  class OffsetReferencesList extends MapBuilder {
        OffsetReferencesList(ObjectAccess oac) {
            super(oac);
        }

        void doEmbeddedFieldClass(String className) {
            embedFields(className);
        }

        public void doField(char c, int count) {
            // Arrays with more than one element get a makeArrayMapEntry entry before the offset
            // entry.
            if (c == 'L') {
                if (count > 1) //arr dimension > 1
                    offsets.push(new Integer(makeArrayMapEntry(count)));

                offsets.push(new Integer(makeLocalLazyRefMapEntry(currOffset)));
            } else if (c == 'K')
                throw new FatalInternalException("No full lazy refs in PSE.");
            else if (c == 'T' || c == 'S' ||
                     c == 'O' || c == 'P' ||
                     c == 'W' || c == '[') {
                if (count > 1) //arr dimension > 1
                    offsets.push(new Integer(makeArrayMapEntry(count)));

                // These type letters are recorded as reference slots; other types only advance the
                // offset.
                offsets.push(new Integer(currOffset));
            }
            super.doField(c, count);
        }

        int[] getMap(int aft) {
            return getReferenceMap(aft);
        }
  }
    /**
     *  This class assists in taking apart
     *  schema definitions and manipulating
     *  the schema string.
     */
    static class SEMethods {
        /**
         * Scans every occurrence of the name as base class or field type; a field inside the class
         * of the same name is skipped, and any other occurrence returns true.
         */
        public static boolean checkBaseAndField(String schemas, String classNameBeingInserted) {

            String className = classNameBeingInserted;
            int i = 0;
            while ((i = findBaseOrField(schemas, className, i)) >= 0) {
                if (isField(schemas, i)) {
                    if (checkValidField(schemas, className, i)) {
                        i += className.length();
                    }
                    else
                        return true;
                }
                else
                    return true;

            }
            return false;
        }

        public static boolean checkValidField(String schemas, String className, int intPos) {
            // The enclosing class is found from the last "}C" before the position; for the first
            // class, lastIndexOf returns -1 and ival + 2 is 1, where that class's name starts.
            int ival = schemas.lastIndexOf("}C", intPos);
            String cname = schemas.substring(ival + 2, schemas.indexOf(";", ival + 2));
            if (cname.equals(className))
                return true;
            return false;
        }

        public static int findBaseOrField(String schemas, String className, int i) {
            int j;
            // Occurrences inside longer names are filtered only by the two characters before them.
            while ((j = schemas.indexOf(className, i)) != -1) {
                if (isBaseClass(schemas, j) || isField(schemas, j)) {
                    return j;
                }
                i = j + className.length();
            }
            return -1;
        }

        public static String getClassEncodingFromString(String schemas, String className) {
            // The trailing ';' stops "Foo" from matching "FooBar". The result runs to the first
            // '}', or null when the class is absent.
            String target = "C"+className+";";
            int ival = schemas.indexOf(target);
            if (ival == -1)
                return null;
            return schemas.substring(ival, schemas.indexOf("}", ival) + 1);
        }

        public static boolean isBaseClass(String schemaString, int intPos) {
            if (intPos < 3)
                return false;
            return schemaString.regionMatches(intPos - 2, "{B", 0, 2);
        }

        public static boolean isDeletedClass(String encoding) {
            // The placeholder "C-;{}" has the name "-".
            return encoding.charAt(0) == '-'; // "C-;" means deleted class
        }

        public static boolean isDeletedClassEncoding(String encoding) {
            // Same test applied to a whole encoding, where the name starts at index 1.
            return encoding.charAt(1) == '-'; // "C-;" means deleted class
        }

        public static boolean isField(String schemas, int intPos) {
            if (intPos < 4)
                return false;

            return schemas.regionMatches(intPos - 2, ";T", 0, 2)
                || schemas.regionMatches(intPos - 2, "]T", 0, 2);
        }

        public static boolean isValidClass(String schemas, String className, int ic) {

            // A real occurrence is followed by ';' and preceded by a class header, a field type or
            // a base-class marker, or is the first class's name at index 1.
            if (schemas.charAt(ic + className.length()) == ';') {
                if (schemas.charAt(ic - 1) == 'C' && ic == 1) {
                    // first class in the schema string
                    return true;
                }
                return schemas.regionMatches(ic - 2, "}C", 0, 2)
                    || schemas.regionMatches(ic - 2, ";T", 0, 2)
                    || schemas.regionMatches(ic - 2, "{B", 0, 2)
                    || schemas.regionMatches(ic - 2, "]T", 0, 2);
            } else
                return false;
        }

        public static String markClassAsDeleted(String classEncoding) {
            // Always the same placeholder, whatever encoding is passed in.
            return "C-;{}";
        }

        public static String renameClassInString(String schemas, String className, String newClassName) {
            int pos = 0;
            while (true) {
                int index = schemas.indexOf(className, pos);
                if (index < 0)
                    break;

                if (isValidClass(schemas, className, index)) {
                    String schemaBefore = schemas.substring(0, index);
                    String schemaAfter = schemas.substring(index + className.length(), schemas.length());
                    schemas = schemaBefore + newClassName + schemaAfter;
                    // Searching resumes after the inserted name, so a new name that contains the
                    // old one, such as "A" to "AB", is not matched again.
                    pos = index + newClassName.length();
                } else
                    pos = index + className.length();
            }
            return schemas;
        }
    }
}
