package com.zenvenix.util.query;

import com.zenvenix.util.OSHashSet;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public final class FilterEvalNode extends QueryEvalNode {
   /**
    * Create an evaluation node that represents a query filter.
    * @param child
    * @param predicate
    */
   public FilterEvalNode(QueryEvalNode child, QPT.Expr predicate) {
      this.child = child;
      this.predicate = predicate;
   }

   /**
    * {@inheritDoc}
    */
   protected QueryEvalNode bindInternal(FreeVariableBindings bindings, Collection collection, Methods methods) {
      // Binds the child first. The bound copy keeps the predicate index set by computeMethods and
      // evaluates it through the given methods.
      FilterEvalNode n = new FilterEvalNode(child.bind(bindings, collection, methods), predicate);

      n.predicateIndex = predicateIndex;
      n.methods = methods;
      n.collectionType = predicate.qpt().elementType;
      return n;
   }

   /**
    * {@inheritDoc}
    */
   protected void collectStatisticsInternal(QueryEvalTree tree) {
      child.collectStatistics(tree);
   }

   /**
    * {@inheritDoc}
    */
   protected void computeMethodsInternal(MethodsGenerator generator) {
      child.computeMethods(generator);
      // predicate() passes this index to methods. It stays -1 until this runs.
      predicateIndex = generator.addPredicate(predicate);
   }

   /**
    * {@inheritDoc}
    */
   public Set computeSet() {

      Set set;

      // If the child has a set computed, we may as well use it.
      if (child.isSetComputed()) {
         // Reuses the child's set and removes rejected elements from it in place instead of
         // copying it.
         set = child.getSet(true);

         // remove items which don't pass the current predicate evaluation
         for (Iterator it = set.iterator();
              it.hasNext();) {

            if (!predicate(it.next())) {
               it.remove();
            }
         }
      } //otherwise rely on Iterator for the child
      else {
         // Starts at capacity 1 because the filtered size is unknown. The set grows as matches are
         // added.
         set = new OSHashSet(1);
         for (Iterator it = child.iterator(true);
              it.hasNext();) {
            Object o = it.next();

            if (predicate(o)) {
               set.add(o);
            }
         }
      }
      return set;
   }

   /**
    * {@inheritDoc}
    */
   protected boolean containsInternal(Object element) {
      // The predicate runs first, so the child is asked only about elements that pass it.
      return predicate(element) && child.contains(element);
   }

   /**
    * {@inheritDoc}
    */
   public void estimateSize() {
      // The predicate may reject every element, so only the upper bound is known.
      minSize = 0;
      maxSize = child.getMaxSize();
   }

   /**
    *
    * {@inheritDoc}
    */
   public QueryEvalNode getChild() {
      return child;
   }

   /**
    *
    * {@inheritDoc}
    */
   public QPT.Expr getPredicate() {
      return predicate;
   }

   /**
    * {@inheritDoc}
    */
   protected boolean hasFastContainsInternal() {
      // Only the child's lookup speed is reported. The predicate runs on every element either way.
      return child.hasFastContains();
   }

   /**
    * {@inheritDoc}
    */
   protected Iterator iteratorInternal(boolean persistent) {
      return new NodeIterator(persistent);
   }

   /**
    * Return the value of the predicate for Object.
    *
    */
   boolean predicate(Object c) {
      return methods.predicate(predicateIndex, c);
   }

   /**
    * {@inheritDoc}
    */
   public void print(PrintWriter out, int indentLevel) {
      String e = indentedString(indentLevel, toPrintString());

      // Uses the multi-line layout when the one-line form, indentation included, is longer than 80
      // characters.
      if (e.length() > 80) {
         out.println(indentedString(indentLevel, "{filter"));
         child.print(out, indentLevel + 1);
         out.println(indentedString(indentLevel, "where"));
         predicate.print(out, indentLevel + 1);
         out.println(indentedString(indentLevel, "}"));
      } else {
         out.println(e);
      }
   }

   /**
    * Sets child.
    * @param child the child to set.
    */
   public void setChild(QueryEvalNode child) {
      assertState(METHODS_NOT_COMPUTED);
      this.child = child;
   }

   /**
    * Sets predicate.
    * @param predicate the predicate to set.
    */
   public void setPredicate(QPT.Expr predicate) {
      assertState(METHODS_NOT_COMPUTED);
      this.predicate = predicate;
   }

   /**
    * Provides the printable form - can change
    *
    */
   String toPrintString() {
      return "{filter " + child.toPrintString() + " where " + predicate.toPrintString() + "}";
   }

   /**
    * Returns a string representation of this object.
    */
   public String toString() {
      return identityToString()
             + ": child="
             + child
             + ", predicate="
             + predicate
             + ", methods="
             + methods
             + ", predicateIndex="
             + predicateIndex
             + ", collectionType="
             + collectionType
             + ", "
             + super.toString();
   }

   /**
    * The predicate that elements must satisfy
    */
   private QPT.Expr predicate;

   /**
    * The child of this query evaluation node.
    */
   QueryEvalNode child;

   /**
    * The compiled predicates and expressions
    */
   Methods methods;

   /**
    * Index of the predicate in the methods
    */
   int predicateIndex = -1;

   /**
    * Element type of the queried collection
    */
   private Class collectionType;

   /**
    * Iterator over the child's elements that satisfy the predicate
    */
   final class NodeIterator implements Iterator {
      NodeIterator(boolean persistent) {

         // The child iterator is created once, with the same checked flag.
         childIterator = getChild().iterator(persistent);
      }

      /**
       * {@inheritDoc}
       */
      public boolean hasNext() {
         // Using this iterator as the empty marker lets a null element be held. Repeated calls
         // return true without advancing the child.
         if (next != this) {
            return true;
         }

         //look for next next
         while (childIterator.hasNext()) {
            Object v = childIterator.next();

            //if the child element passes the filter
            if (predicate(v)) {
               next = v;
               return true;
            }
         }
         return false;
      }

      /**
       * {@inheritDoc}
       */
      public Object next() {
         if (hasNext()) {
            Object n = next;

            // Clears the held element so the next hasNext searches the child again.
            next = this;
            return n;
         } else {
            throw new NoSuchElementException("No next element");
         }
      }

      /**
       * {@inheritDoc}
       */
      public void remove() {
         throw new UnsupportedOperationException("The remove() method is not supported on this iterator.");
      }

      /**
       * The child iterator
       */
      private Iterator childIterator;

      /**
       * The next element, or this iterator if none has been found yet
       */
      private Object next = this;
   }
}
