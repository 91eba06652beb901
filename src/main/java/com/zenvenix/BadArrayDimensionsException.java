/*
 * Schema error that reports an array dimension count exceeding the implementation limit.
 */
package com.zenvenix;

/**
  Exception thrown when an attempt is made to create
  an array with too many array dimensions.
  */
public final class BadArrayDimensionsException extends SchemaException {
    /**
      Constructs a <code>BadArrayDimensionsException</code>.
      @param arrayDimensionsTried the number of array dimensions which
      was exceeded.
      */
    public BadArrayDimensionsException(int arrayDimensionsTried) {
        // For 40 the message reads "An array of the specified array dimensions:40 exceeds the
        // implementation limit.", with no space after the colon.
        super("An array of the specified array dimensions:" +
        Integer.toString(arrayDimensionsTried) +
        " exceeds the implementation limit.");
    }
}
