package com.zenvenix.util;

import com.zenvenix.imp.Utilities;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
  * This class is used in defining arrays of <b>IndexDescriptors</b>, which are
  * used as a parameter to the <b>DynamicIndex</b> constructor.
  *
  * <code>IndexDescriptors</code> are defined by a path, an optional class, and two properties:
  * <b>ordered</b> and <b>duplicates</b>.  The path consists of an ordered list of fields.
  * An optional class parameter may be used to specify that the path begins
  * at a particular depth in the inheritance hierarchy.
  *
  * <code>IndexDescriptor</code> is a serializable object container for specifying an index, that may be
  * created by hand, or created and then deserialized, or created from an existing <b>DynamicIndex</b> object.
  *
  */
public class IndexDescriptor implements Serializable {

    /** uniquifying key for serialization */
    static final long serialVersionUID = 5029835408714163055L;

    private String pathstring;
    private Class elementclass;
    private boolean isOrdered;
    private boolean allowsDuplicates;

    /**
      * Creates an index description from a parameter containing a separate path,
      * ordered and allows duplicates field.
      */
    public IndexDescriptor(Path path, boolean ordered, boolean duplicates) {
        elementclass = path.getElementType();
        pathstring = path.getPathString();
        isOrdered = ordered;
        allowsDuplicates = duplicates;
    }

    /**
      * Creates an index description from a parameter containing a separate class,
      * path, ordered, and allows duplicates field.
      */
    public IndexDescriptor(Class elementclass, String pathstring,
                          boolean ordered, boolean duplicates) {
        this.elementclass = elementclass;
        this.pathstring = pathstring;
        this.isOrdered = ordered;
        this.allowsDuplicates = duplicates;
    }

    /**
      * Returns that property of the index description.
      */
    public boolean duplicates() {
        return allowsDuplicates;
    }

    /**
      * Returns the class of the DynamicIndex object from which this descriptor was
      * constructed.
      */
    public Class elementClass() {
        return elementclass;
    }

    /**
      * returns <b>true</b> if 2 descriptors describe the same index.  <b>equals</b> requires that all
      * properties of the index be the same.
      */
    public boolean equals(Object other) {
        if (!(other instanceof IndexDescriptor)) {
            return false;
        }
        IndexDescriptor od = (IndexDescriptor)other;
        // All four properties take part, matching hashCode. elementclass and pathstring must be
        // non-null here.
        return (elementclass.equals(od.elementclass) &&
            pathstring.equals(od.pathstring) &&
            allowsDuplicates == od.allowsDuplicates &&
            isOrdered == od.isOrdered);
    }

    /**
     * returns the hashCode for this IndexDescriptor object
     */
    public int hashCode () {
        // Each flag adds a constant: ordered with duplicates adds 7+13=20, and unordered without
        // duplicates adds 11+17=28. The two mixed cases both add 24.
        return elementclass.hashCode()
               + pathstring.hashCode()
               + (isOrdered ? 7 : 11)
               + (allowsDuplicates ? 13 : 17);
    }

    /**
      * returns true if the input IndexDescriptor has a <b>superclass</b> and <b>ordered</b> properties
      * that imply the this IndexDescriptor object, and the path of the input matches
      * exactly the path of this IndexDescriptor.
      */
    public boolean isSupersetOf(IndexDescriptor other) {
        // This descriptor covers the other when its class is the same as or a supertype of the
        // other's, the paths are equal, and it is unordered or the other is ordered. Example: an
        // unordered index on Object with path x is a superset of an ordered index on String with
        // path x, but not the reverse.
        return ((elementclass.isAssignableFrom(other.elementclass)) &&
               (pathstring.equals(other.pathstring)) &&
               ((!isOrdered) || (other.isOrdered)));
    }

    /**
      * returns true if <b>ordered</b> was set.
      */
    public boolean ordered() {
        return isOrdered;
    }

    /** pathString returns the current pathstring of the index description.
      */
    public String pathString() {
        return pathstring;
    }

    /* readObject overriden so that exception is thrown if class not found */
    private void readObject (ObjectInputStream s)
         throws IOException, java.lang.ClassNotFoundException
    {
        // Reads fields in exactly the order writeObject writes them, so any change must be made in
        // both places.
        pathstring = s.readUTF();
        String className = s.readUTF();
        try {
            // The class is found again by name, and a missing class is reported as IndexException
            // rather than ClassNotFoundException.
            elementclass = Utilities.findClass(className);
        } catch (ClassNotFoundException cnf) {
            throw new IndexException("Class not found: "+className);
        }
        isOrdered=s.readBoolean();
        allowsDuplicates=s.readBoolean();
    }

    /**
      * returns a string description of this index.
      */
    public String toString() {
        return "<index on "+elementclass.getName()+"."+pathstring+", "+
        (isOrdered ? "ordered, " : "unordered, ") +
        (allowsDuplicates ? "duplicates>" : "no duplicates>");
    }

    /* writeObject overriden to handle serialization of java.lang.Class. */
    private void writeObject (ObjectOutputStream s) throws IOException {
        // The Class is written as its name, so the stream does not hold a serialized Class object.
        // readObject looks it up again.
        s.writeUTF(pathstring);
        s.writeUTF(elementclass.getName());
        s.writeBoolean(isOrdered);
        s.writeBoolean(allowsDuplicates);
    }
}
