package com.zenvenix.imp;

/**
 * Field describes the characteristics of a field in a Java or C++
 * class as represented in the ObjectStore schema.
 *
 */

public class Field extends com.zenvenix.Field {
    /**
     * Create a Field with a name and a type
     * @param name
     * @param type
     */
    public Field(String name, byte type) {
        super(name, type);
    }

    public void encode(StringBuffer buf, boolean explicit) {
        // Output is 'I' if indexable, else 'M', then the name and ';', then the type; an indexable
        // field x starts "Ix;".
        buf.append(isIndexable() ? 'I' : 'M').append( this.name ).append(';');
        encodeType(buf, explicit);
    }

    void encodeType(StringBuffer buf, boolean explicit) {
	SchemaManager.encodePrimitiveType(type, buf);
    }

    // Type name for an AF basic type
    protected String getBasicTypeName(byte type) {
	// Codes outside 1 to 9 yield an empty name rather than an error.
	String name = "";
	switch(type) {
	case 1:		name = "byte";		break;
	case 2:		name = "char";		break;
	case 3:		name = "short";		break;
	case 4:		name = "int";		break;
	case 5:		name = "long";		break;
	case 6:		name = "float";		break;
	case 7:		name = "double";	break;
	case 8:		name = "boolean";	break;
	case 9:		name = "String";	break;
	default:        		          		break;
	}
	return name;
    }

    public String getTypeName() {
        return getBasicTypeName(type);
    }

    
    protected boolean isGTSPrimitiveType(byte type) {
        // Accepts codes 1 through 11.
        return 0 < type && type < 12;
    }
    
}
