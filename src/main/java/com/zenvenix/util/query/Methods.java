package com.zenvenix.util.query;

import com.zenvenix.FatalInternalException;

public abstract class Methods implements Cloneable {
   /**
    * Binds the free variables.
    *
    */
   public abstract void bind(FreeVariableBindings b);

   /**
    * Clones (shallow) the methods
    *
    * @see java.lang.Object#clone()
    */
   public synchronized Object clone() {
      try {
         // The copy shares every referenced object with the original.
         return super.clone();
      } catch (CloneNotSupportedException e) {
         // Cannot happen while the class implements Cloneable, so reaching it is an internal
         // error.
         throw new FatalInternalException("Attempt to clone Methods failed");
      }
   }

   /**
    * Evaluates the index-th expression.
    *
    */
   public abstract Object expression(int index);

   /**
    * Returns the index-th field of the given object.
    *
    */
   public abstract Object getField(int index, Object context);

   protected static void noSuchIndex(int index) {
      // Always throws, naming the index that was not found.
      throw new FatalInternalException("Method index " + index + " was not found.");
   }

   /**
    * Evaluates the index-th predicate.
    *
    */
   public abstract boolean predicate(int index, Object context);
}
