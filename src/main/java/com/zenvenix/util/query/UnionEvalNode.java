package com.zenvenix.util.query;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

/**
 * Union of child nodes. Its size bounds and its choice of iteration child come from the children's
 * estimates.
 */
public final class UnionEvalNode extends VectorOfChildrenEvalNode
{
	private UnionEvalNode() {}
	public UnionEvalNode(Vector children) {
		super(children);
	}

	/**
	 * This relies on getIterationChildren putting the chosen child at index 0.
	 */
	protected Set computeSet() {
		QueryEvalNode[] allChildren = getIterationChildren(); 

		//
		// Build the union on top of the set of the child chosen
		// for iteration, adding the elements of the other children.
		//
		Set largestInfiniteChild = allChildren[0].getSet(true);
		for (int i=1;i<allChildren.length;i++) {
			for (Iterator iter=allChildren[i].iterator(true);iter.hasNext();)
				largestInfiniteChild.add(iter.next());
		}
		return largestInfiniteChild;
	}

	protected boolean containsInternal(Object element) {
		if (!hasFastContainsInternal()) {
			for (Iterator iter=iterator(true);iter.hasNext();)
				if (iter.next()==element) return true;
		} else {
			for (Enumeration e=children.elements();e.hasMoreElements();)
				if (((QueryEvalNode)e.nextElement()).contains(element)) return true;
		}
		return false;
	}

	/**
	 * For example, children with sizes 2..5 and 3..4 give a minimum of 3 and a maximum of 9.
	 */
	protected void estimateSize() {
		minSize = 0;
		maxSize = 0;
		for (int i=0, n=children.size(); i<n; i++) {
			QueryEvalNode child = (QueryEvalNode)children.elementAt(i);
			/**
			  * The minimum size of a union is the maximum minimum size.
			  * The maximum size of a union is the sum of the maximum sizes.
			  */
			minSize = Math.max(minSize,child.getMinSize());
			maxSize += child.getMaxSize();
		}
	}

	/**
	 * Average size uses integer division, e.g. min 2 and max 7 give 4. Index 0 is the default when
	 * no child beats size 0.
	 */
	QueryEvalNode[] getIterationChildren() {
		QueryEvalNode[] allChildren = new QueryEvalNode[children.size()];
		children.copyInto(allChildren);

		int largestChild = 0;

		//TODO:  Improve the selection algorithm.

		if (hasFastContainsInternal()) {
			/**
			  * Choose a child with a set already computed.
			  * Otherwise, choose the child with the largest average size.
			  */
			int largestSize = 0;
			boolean setComputed = false;
			for (int i=0,n=allChildren.length; i<n; i++) {
				QueryEvalNode child = allChildren[i];
				int averageSize = (child.getMinSize()+child.getMaxSize())/2;
				if (child.isSetComputed()) {
					if (!setComputed || averageSize>largestSize) {
						largestSize = averageSize;
						largestChild = i;
						setComputed = true;
					}
				} else if (!setComputed && averageSize>largestSize) {
					largestSize = averageSize;
					largestChild = i;
				}
			}
		}
		else {
			/**
			  * Choose the largest child which does not have fast contains.
			  */
			int largestSize = 0;
			largestChild = 0;
			for (int i=0,n=allChildren.length; i<n; i++) {
				QueryEvalNode child = allChildren[i];
				if (child.hasFastContains()) continue;
				int averageSize = (child.getMinSize()+child.getMaxSize())/2;
				if (averageSize>largestSize) {
					largestChild = i;
					largestSize = averageSize;
				}
			}
		}

		/**
		  * Move the child to use for lazy iteration to the front of
		  * the array.
		  */
		QueryEvalNode tmp = allChildren[largestChild];
		allChildren[largestChild] = allChildren[0];
		allChildren[0] = tmp;

		return allChildren;
	}

	/**
	 * Persistent iteration walks the children in turn without building a set. Otherwise the union
	 * set is built and cached through getSet(false).
	 */
	protected Iterator iteratorInternal(boolean persistent) {
		return persistent ? (Iterator)new NodeIterator() : (Iterator)getSet(false).iterator();
	}

	protected VectorOfChildrenEvalNode newCopy() {
		return new UnionEvalNode();
	}

	String operatorImage() { return "union"; }

	public String toString() {
		return identityToString()+": "+super.toString();
	}

	final class NodeIterator implements Iterator {
		private QueryEvalNode[] children;
		private int childIndex = 0;
		private Iterator childIterator;

		/**
		 * The union must have at least one child, or children[0] fails.
		 */
		NodeIterator() {
			Vector unionChildren = UnionEvalNode.this.children;
			children = new QueryEvalNode[unionChildren.size()]; 
			unionChildren.copyInto(children);
			childIterator = children[0].iterator(true);
		}

		/**
		 * The loop skips empty children, e.g. with sizes 0, 0 and 3 it moves straight to the third
		 * child.
		 */
		public boolean hasNext() {
			while (!childIterator.hasNext()) {
				if (childIndex<(children.length-1)) {
					childIterator = children[++childIndex].iterator(true);
				}
				else
					return false;
			}
			return true;
		}

		public Object next() {
			if (!hasNext()) throw new NoSuchElementException("No next element");
			return childIterator.next();
		}

		public void remove() {
			throw new UnsupportedOperationException(
				"The remove() method is not supported on this iterator.");
		}
	}
}
