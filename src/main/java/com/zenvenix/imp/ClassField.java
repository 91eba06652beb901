/*
 * Describes a field holding a class or interface reference and writes its type code into a schema
 * string via SchemaManager, prefixed with 'E' when the field is embedded. makeEmbedded has to be
 * called before encodeType for the embedded checks and prefix to apply, since the flag is read at
 * encode time.
 */
package com.zenvenix.imp;

import com.zenvenix.SchemaException;

import java.lang.reflect.Modifier;

public class ClassField extends Field
{
    private String           className;
    boolean                  isInterface;
    boolean                  isEmbeddedField      = false;

    public ClassField(String name, String className, boolean isInterface)
    {
        // ClassType is the type code for reference types.
        super(name, ClassType);
        this.className   = className;
        this.isInterface = isInterface;
    }

    /**
     * Loaded lazily on the first embedded check and kept for later calls.
     */
    static Class iPersistentClass;
    
    static Class classForName(String cn) {
	try {
	    return Class.forName(cn);
	} catch (ClassNotFoundException ex) {
	    // Turns the checked exception into an unchecked error so the lookup can be used inside an
	    // expression.
	    throw new NoClassDefFoundError(ex.getMessage());
	}
    }
	    
    void encodeType(StringBuffer sb, boolean forConfig)
    {
        if (isEmbeddedField) {
            sb.append('E');
			/* The class associated with the element needs to implement 
			 * IPersistent and not be abstract.
			 */
			Class cls = null;
			// A class that cannot be loaded skips both embedded checks; only its name is encoded.
			try { cls  = Class.forName(className); } catch (ClassNotFoundException cnfe) {}
			if (cls != null) {
				// An embedded class must implement com.zenvenix.IPersistent and must not be abstract.
				if (!(iPersistentClass != null ? iPersistentClass
					  : (iPersistentClass = classForName("com.zenvenix.IPersistent"))).isAssignableFrom(cls)) {
					throw new SchemaException("The class \"" + className + "\" " +
											  "associated with the " +
											  "embedded field \"" + getName() + "\" " +
											  "must implement the " +
											  "com.zenvenix.IPersistent interface.");
				}

				if (Modifier.isAbstract(cls.getModifiers())) {
						throw new SchemaException("The class \"" + className + "\" " +
												  "associated with the " +
												  "embedded field \"" + getName() + "\" " +
												  "must not be abstract.");
				}
			}
        }

        // Embedded or not, the type itself is encoded by interface or class rules according to the
        // flag given at construction.
        if (isInterface) {
            SchemaManager.encodeInterfaceType(className, sb);
        }
        else {
            SchemaManager.encodeClassType(className, sb, forConfig);
        }
    }

    public String getClassName()
    {
        return className;
    }

    public String getTypeName()
    {
        return className;
    }


    public boolean isEmbedded()
    {
        return isEmbeddedField;
    }

    /** Make field an embedded field
     */
    public com.zenvenix.Field makeEmbedded()
    {
		// Interfaces cannot meet the non-abstract rule encodeType enforces for embedded fields;
		// returning this lets the call be chained.
		if (isInterface) {
			throw new IllegalArgumentException("\"" + name + "\" cannot be " +
											   "embedded, since it is an " +
											   "interface type");
		}
        isEmbeddedField       = true;
        return this;
    }
}
