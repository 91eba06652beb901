/*
 * Declares a query's free variables by name and type before the query is compiled. The matching
 * values later come in a FreeVariableBindings.
 */
package com.zenvenix.util.query;

import com.zenvenix.util.TypedMap;

/**
 * Declares the free variables of a query: each key is a variable name (a String), each value the
 * variable's declared type (a Class; primitive types such as int.class are allowed). The query
 * text names a free variable as a plain identifier, which hides an element field of the same
 * name. The values are supplied when the query runs, in a {@link FreeVariableBindings}.
 *
 * @see Query#Query(Class, String, FreeVariables)
 */
public class FreeVariables extends TypedMap {
  /**
   * Constructs an empty declaration. Neither names nor types may be null.
   */
  public FreeVariables() {
    // String keys with Class values; both flags are false here, matching the rule above that
    // neither side may be null.
    super(11, String.class, Class.class, false, false);
  }
}
