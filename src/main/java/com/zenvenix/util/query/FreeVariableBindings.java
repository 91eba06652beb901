/*
 * Supplies the run-time values for a query's free variables, keyed by name, to be checked against
 * a FreeVariables declaration when the query runs.
 */
package com.zenvenix.util.query;

import com.zenvenix.util.TypedMap;

/**
 * Binds the free variables of a query to values for one evaluation: each key is a variable name
 * (a String), each value the variable's value. A variable of a primitive type takes exactly its
 * wrapper (an Integer for an int); a variable of a reference type takes null or any value
 * assignable to it. The bindings must name exactly the declared variables.
 * <p>
 * The generated query code reads the values through TypedMap.get, so this class must remain a
 * TypedMap.
 *
 * @see Query#select(java.util.Collection, FreeVariableBindings)
 */
public class FreeVariableBindings extends TypedMap {
  /**
   * Constructs an empty set of bindings. Names may not be null, values may.
   */
  public FreeVariableBindings() {
    // Compared with FreeVariables, only the value class (Object rather than Class) and the last
    // flag differ; per the constructor comments, that is the difference between allowing null
    // values and refusing them.
    super(11, String.class, Object.class, false, true);
  }
}
