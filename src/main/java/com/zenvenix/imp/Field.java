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
	case ByteType:		name = "byte";		break;
	case CharType:		name = "char";		break;
	case ShortType:		name = "short";		break;
	case IntType:		name = "int";		break;
	case LongType:		name = "long";		break;
	case FloatType:		name = "float";		break;
	case DoubleType:		name = "double";	break;
	case BooleanType:		name = "boolean";	break;
	case StringType:		name = "String";	break;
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
