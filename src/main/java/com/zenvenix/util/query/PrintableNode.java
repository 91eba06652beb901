package com.zenvenix.util.query;

import java.io.PrintWriter;

/**
  * An internal base class for nodes of query predicate trees and {@link QueryEvalTree query evaluation trees} that can print themselves.
  */

abstract class PrintableNode
{

  /**
    * Multiply this by number of leading blanks required. */
  private static final int INDENT_SIZE = 2;
  
  /**
    * String of blanks used for indentation. */
  private static final String INDENT_STRING =
    "                                                                                ";

  /**
    * Prefixes specified string with INDENT_SIZE * indentLevel blanks. */
  protected String indentedString(int indentLevel, String s)
  {
    // indentLevel must not be negative, and INDENT_SIZE * indentLevel must not exceed
    // INDENT_STRING's length, or substring throws StringIndexOutOfBoundsException.
    return
      INDENT_STRING.substring(0, INDENT_SIZE * indentLevel) + s;
  }

  /**
    * Prints tree rooted at this node.
    * 
    * @param pw Print writer for output
    * @param indentLevel Non-negative integer specifying number of indentation levels for the current node.
    */
  abstract void print(PrintWriter pw, int indentLevel);
  abstract String toPrintString();
  
  /**
    * Maximum indent level. */
  protected static final int INDENT_MAX = 80;
}
