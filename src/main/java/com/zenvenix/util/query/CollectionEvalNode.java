/*
 * A query evaluation node whose elements come from a plain Collection supplied at bind time.
 * bindInternal returns a fresh node holding that collection. computeSet, contains and the iterator
 * read from the collection and count each element touched in lookups. collectStatisticsInternal
 * adds that count to the tree's nonIndexLookups, and the printed form reports it.
 */
package com.zenvenix.util.query;

import com.zenvenix.util.FastContains;
import com.zenvenix.util.OSHashSet;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class CollectionEvalNode extends QueryEvalNode {
   private Collection collection;
   /**
    * lookups grows by the collection size on each computeSet, by one on each contains, and by one
    * on each element returned through NodeIterator.
    */
   private int lookups;

   /**
    * {@inheritDoc}
    */
   protected QueryEvalNode bindInternal(FreeVariableBindings bindings, Collection collection,
                                        Methods methods) {
      // Binding builds a new node over collection. This node keeps a null collection, which prints as
      // an unbound collection.
      CollectionEvalNode result = new CollectionEvalNode();
      result.collection = collection;
      return result;
   }

   /**
    * {@inheritDoc}
    */
   protected void collectStatisticsInternal(QueryEvalTree tree) {
      tree.nonIndexLookups += lookups;
   }

   /**
    * {@inheritDoc}
    */
   protected void computeMethodsInternal(MethodsGenerator generator) {
   }

   /**
    * {@inheritDoc}
    */
   protected Set computeSet() {
      if (collection.isEmpty()) {
         // An empty collection yields a new empty set and adds nothing to lookups.
         return new OSHashSet(1);
      }

      Set set = new OSHashSet(collection.size());
      set.addAll(collection);
      // Every copied element counts as a lookup, so copying five elements adds 5.
      lookups += collection.size();
      return set;
   }

   /**
    * {@inheritDoc}
    */
   protected boolean containsInternal(Object element) {
      lookups++;
      return collection.contains(element);
   }

   /**
    * {@inheritDoc}
    */
   protected void estimateSize() {
      // The size is known exactly, so both bounds are equal; a collection of 4 gives min 4 and max
      // 4.
      minSize = maxSize = collection.size();
   }

   /**
    * {@inheritDoc}
    */
   protected boolean hasFastContainsInternal() {
      // Fast contains is claimed only when the collection implements FastContains.
      if (collection instanceof FastContains) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * {@inheritDoc}
    */
   protected Iterator iteratorInternal(boolean persistent) {
      return new NodeIterator(collection.iterator());
   }

   /**
    * {@inheritDoc}
    */
   public void print(PrintWriter out, int indentLevel) {
      out.println(indentedString(indentLevel, toPrintString()));
   }

   /**
    * Provides the printable form - can change
    *
    */
   String toPrintString() {
      if (collection == null) {
         return "{unbound collection}";
      }
      // Prints, for example, {collection of 3 elements, lookups=7}; the lookups part is left out
      // while the count is zero.
      return "{collection of "
             + collection.size()
             + " elements"
             + (lookups != 0 ? ", lookups="
                               + lookups : "")
             + "}";
   }

   /**
    * Returns a string representation of this object.
    */
   public String toString() {
      return identityToString() + ": collection=" + collection + ", " + super.toString();
   }

   /**
    * Wraps the collection's iterator so that each next() is counted in the enclosing node's
    * lookups; remove() passes straight through to the collection.
    */
   final class NodeIterator implements Iterator {

      NodeIterator(Iterator childIterator) {
         this.iterator = childIterator;
      }

      /**
       * {@inheritDoc}
       */
      public boolean hasNext() {
         return iterator.hasNext();
      }

      /**
       * {@inheritDoc}
       */
      public Object next() {

         Object result = iterator.next();

         // Every element handed out counts as a lookup
         lookups++;

         return result;
      }

      /**
       * {@inheritDoc}
       */
      public void remove() {
         iterator.remove();
      }

      private Iterator iterator;
   }
}
