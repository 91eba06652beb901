package com.zenvenix.util.query;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

public final class IntersectionEvalNode extends VectorOfChildrenEvalNode {
   private IntersectionEvalNode() {
   }

   public IntersectionEvalNode(Vector vector) {
      super(vector);
   }

   /**
    * Return a set by computing the intersection of the children's sets.
    *
    */
   protected Set computeSet() {
      // Requires at least one child. children[0] is the child chosen by getIterationChildren, and
      // its set is filtered in place. With a single child that set comes back unchanged.
      QueryEvalNode[] children = getIterationChildren();
      Set set = children[0].getSet(true);

      // Start from the first child's set and drop what the others lack.
      for (Iterator it = set.iterator();
           it.hasNext();) {
         Object item = it.next();

         // Process the other children
         for (int i = 1; i < children.length; i++) {
            if (!children[i].contains(item)) {
               it.remove();
               // One child missing the item is enough to drop it. The remaining children are not
               // asked.
               break;
            }
         }
      }
      return set;
   }

   /**
    *
    * {@inheritDoc}
    */
   protected boolean containsInternal(Object element) {
      if (!hasFastContainsInternal()) {
         // Without fast contains, scans this node's own iterator and matches by identity (==), not
         // equals.
         for (
            Iterator i = iterator(true); i.hasNext();) {
            if (i.next() == element) {
               return true;
            }
         }

         return false;
      } else {
         // If all children have fast contains, ask each of them directly

         for (
            Enumeration e = children.elements(); e.hasMoreElements();) {
            if (!((QueryEvalNode) e.nextElement()).contains(element)) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * {@inheritDoc}
    */
   protected void estimateSize() {
      // The lower bound is unknown before evaluation.
      minSize = 0;
      // Starts at Integer.MAX_VALUE, so with no children the upper bound stays unbounded.
      maxSize = Integer.MAX_VALUE;

      int nChildren = children.size();
      for (int i = 0; i < nChildren; i++) {
         QueryEvalNode child = (QueryEvalNode) children.elementAt(i);

         //the intersection is no larger than the smallest child
         maxSize = Math.min(maxSize, child.getMaxSize());
      }
   }

   /**
    * Return a copy of the children with the one to iterate over placed first.
    *
    */
   QueryEvalNode[] getIterationChildren() {
      // Works on a copy, so the order of the node's own children is not changed.
      QueryEvalNode[] chc = new QueryEvalNode[children.size()];

      // Copy the children
      children.copyInto(chc);

      // If all the children fast-contain, then make sure the
      // extraction iterator is over a child that has a set already
      // computed.
      int iterationNodeIndex = 0;
      if (hasFastContainsInternal()) {
         int bestAverage = Integer.MAX_VALUE;
         boolean sawSetComputed = false;

         // Prefer the smallest child that has a computed set
         for (int i = 0; i < chc.length; i++) {
            QueryEvalNode child = chc[i];

            // Take the average of the min and max sizes.
            int average = (child.getMinSize() + child.getMaxSize()) / 2;

            if (child.isSetComputed()) {
               // Any child with a computed set wins over every child without one. Among computed
               // sets the smaller average wins, and ties keep the earlier child.
               if (!sawSetComputed || average < bestAverage) {
                  sawSetComputed = true;
                  bestAverage = average;
                  iterationNodeIndex = i;
               }
            } else if (!sawSetComputed && average < bestAverage) {
               // Until a child with a computed set is seen, pick
               //  the child with the smallest average max/min size
               bestAverage = average;
               iterationNodeIndex = i;
            }
         }
      } else {
         // If some children don't do fastContains, then we
         // iterate over one of those, the one with the greatest
         // average size

         int bestAverage = 0;

         for (int i = 0; i < chc.length; i++) {
            QueryEvalNode child = chc[i];

            int max = child.getMaxSize();

            // This branch runs only when some child lacks fast contains. Fast-contains children
            // are skipped because they will be probed, not iterated.
            if (child.hasFastContains()) {
               continue;
            } else if (max == 0) {
               // early exit. just choose the empty set
               iterationNodeIndex = i;
               break;
            } else {
               int average = (child.getMinSize() + max) / 2;

               // A strict comparison keeps the earliest child on ties.
               if (average > bestAverage) {
                  bestAverage = average;
                  iterationNodeIndex = i;
               }
            }
         }
      }

      // Move the chosen child to the front
      QueryEvalNode node = chc[iterationNodeIndex];

      // A swap, not a shift: only the chosen child and the first child change places.
      chc[iterationNodeIndex] = chc[0];
      chc[0] = node;
      return chc;
   }

   /**
    *
    * {@inheritDoc}
    */
   protected Iterator iteratorInternal(boolean persistent) {
      return new NodeIterator(persistent);
   }

   /**
    * Creates an empty node of the same kind.
    *
    */
   protected VectorOfChildrenEvalNode newCopy() {
      return new IntersectionEvalNode();
   }

   /**
    *
    * {@inheritDoc}
    */
   String operatorImage() {
      return "intersect";
   }

   /**
    * Returns a string representation of this object.
    */
   public String toString() {
      return identityToString() + ": " + super.toString();
   }

   /**
    * Iterator over the intersection of the children.
    */
   final class NodeIterator implements Iterator {
      NodeIterator(boolean persistent) {

         // To avoid repeatedly calling getIterationChildren
         children = getIterationChildren();

         // Only the first child is iterated. The rest are probed with contains.
         childIterator = children[0].iterator(persistent);
      }

      /**
       * {@inheritDoc}
       */
      public boolean hasNext() {
         // The iterator itself marks "no element held", so null elements can pass through.
         // Repeated calls do not advance.
         if (next != this) {
            return true;
         }

         // Loop filtering out elements that cannot be part of the intersection
         while (childIterator.hasNext()) {
            Object o = childIterator.next();
            boolean b = true;

            for (int i = 1; i < children.length; i++) {
               //if any of the sets do not contain the object
               if (!children[i].contains(o)) {
                  b = false;
                  break;
               }
            }
            if (b) { // the item is in intersection
               next = o; //lock-in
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

            // Clears the held element so the next hasNext resumes the search.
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
       * The children, with the one to iterate over first
       */
      private final QueryEvalNode[] children;

      /**
       * The iterator over the first child
       */
      private Iterator childIterator;

      /**
       * The next element in the iterator
       */
      private Object next = this;
   }
}
