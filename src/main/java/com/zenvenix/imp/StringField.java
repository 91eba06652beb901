/*
 * A string field of a class descriptor that can be switched to an embedded form: a fixed-size
 * character array plus a length, limited to MAX_LENGTH characters and not indexable.
 */
package com.zenvenix.imp;

public class StringField extends Field {

    public StringField(String fieldName) {
	super(fieldName, StringType);
    }

    /**
     * An embedded field writes its own descriptor with an array one longer than the maximum, e.g.
     * max 20 gives "M" + name + ";E[21]l"; otherwise the parent encoding is used.
     */
    public void encode(StringBuffer buffer, boolean inMainTable) {
	if (isEmbeddedField) {
	    buffer.append('M');
	    buffer.append(name);
	    buffer.append(';');
	    buffer.append("E["+(maxEmbeddedLength+1)+"]l"); // char-array followed by length
                                                            // of string.
	} else {
	    super.encode(buffer, inMainTable);
	}
    }

    public int getMaxEmbeddedLength() {
	return maxEmbeddedLength;
    }

    /**
     * Returns a boolean indicating whether this field is "embedded", that is,
     * whether the string data is stored inline with a maximum length.
     */
    public final boolean isEmbedded() {
	return isEmbeddedField;
    }
    

    /**
     * Accepts 1 to MAX_LENGTH on a non-indexable field and returns this for chaining.
     */
    public com.zenvenix.Field makeEmbedded(int maxLength) {
	if (maxLength <= 0) {
	    throw new IllegalArgumentException("The embedded String field \"" + name + "\" must have a positive maximum length, not:" + maxLength);
	}
	if (isIndexable()) {
	    throw new IllegalArgumentException("The embedded String field \"" + name + "\" cannot also be indexable.");
	}
	isEmbeddedField = true;

	if (maxLength > MAX_LENGTH) {
	    throw new IllegalArgumentException("string length:" + maxLength +
					       " exceeds maximum:" + MAX_LENGTH + " for an embedded string.");
	}
	maxEmbeddedLength = maxLength;
	return this;
    }

  private boolean isEmbeddedField = false;
  private int maxEmbeddedLength;

    final static public int MAX_LENGTH = 32767;
}
