package com.zenvenix.util.query;

import com.zenvenix.util.CharIterator;

import java.util.NoSuchElementException;

/** 
  * Wrapper for character iterators that prints debugging information to
  * the standard error stream.
  */
final class DebugCharIterator extends CharIterator
{
  /**
   * Each character read is logged through inputString. When the wrapped iterator reports
   * exhaustion from next(), "Done" is printed and the same exception is rethrown, so matching
   * behaves as without the wrapper.
   */
  private final CharIterator original;

  /**
    * Creates a debugging iterator that wraps another one. */
  DebugCharIterator(CharIterator orig)
  {
    original = orig;
  }

  /**
    * Returns {@code true} if the iteration has more elements,
    * or {@code false} otherwise (if the iteration has reached the end).
    */
  public boolean hasNext()
  {
    return original.hasNext();
  }

  /**
    * Returns {@code true} if the wrapped iterator is null,
    * or {@code false} otherwise.
    */
  public boolean isNull()
  {
    // isNull is only logged when true.
    boolean isNull = original.isNull();
    if (isNull) {
      System.err.println("  Null");
    }
    return isNull;
  }

  /**
    * Returns the next character in the iteration.
    * @exception NoSuchElementException
    *            The iteration has no more characters.
    */
  public char next()
  {
    try {
      char ch = original.next();
      System.err.println(new StringBuffer().append("  ").append(PatternMatcher.inputString((int)ch)).toString());
      return ch;
    } catch (NoSuchElementException e) {
      System.err.println("  Done");
      throw e;
    }
  }
}
