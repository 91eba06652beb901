package com.zenvenix.util.query;

import com.zenvenix.FatalInternalException;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Node lifecycle runs strictly METHODS_NOT_COMPUTED, then computeMethods to METHODS_COMPUTED, then
 * bind to BOUND. Sizes, sets, iteration and statistics require BOUND.
 */
public abstract class QueryEvalNode extends PrintableNode
{
	/**
	  * Phase 1: Methods have not be computed yet.
	  */
	protected final static byte	METHODS_NOT_COMPUTED = 1;

	/**
	  * Phase 2: Methods have been computed, but
	  * actual values for free variables have not been bound yet.
	  */
	protected final static byte	METHODS_COMPUTED = METHODS_NOT_COMPUTED<<1;

	/**
	  * Phase 3: Actual values for free variables have been bound.
	  */
	protected final static byte BOUND = 3;

	// Initially in the METHODS_NOT_COMPUTED state.
	protected byte state = METHODS_NOT_COMPUTED;

	/**
	  * The set associated with this node (if any).
	  */
	private Set set;

	/**
	  * Minimum size of this node in terms of the number of elements
	  * found when iterating over it.	  */
	protected int minSize = -1;

	/**
	  * Maximum size of this node in terms of the number of elements
	  * found when iterating over it.	  */
	protected int maxSize = -1;

	/**
	 * Any phase mismatch is an internal error, not a user error.
	 */
	protected final void assertState(byte constraint) {
		if (state!=constraint) {
			throw new FatalInternalException ("State was "+state+" but should be "+constraint);
		}
	}

	/**
	 * The unbound node stays METHODS_COMPUTED so it can be bound again with other values; only the
	 * returned node is marked BOUND.
	 */
	public final QueryEvalNode bind (FreeVariableBindings bindings,Collection collection,Methods methods) {
		assertState(METHODS_COMPUTED);
		QueryEvalNode result = bindInternal(bindings,collection,methods);

		/**
		  * Set state to bound within the cloned subtree.
		  */
		result.state = BOUND;
		return result;
	}
	protected abstract QueryEvalNode bindInternal (
			FreeVariableBindings bindings,Collection collection,Methods methods);

	public final void collectStatistics (QueryEvalTree tree) {
		assertState(BOUND);
		collectStatisticsInternal(tree);
	}
	protected abstract void collectStatisticsInternal (QueryEvalTree tree);

	/**
	 * The state changes before the children are visited, so a second call on this node fails the
	 * assertion.
	 */
	public final void computeMethods (MethodsGenerator generator) {
		assertState(METHODS_NOT_COMPUTED);
		state = METHODS_COMPUTED;
		computeMethodsInternal(generator);
	}
	protected abstract void computeMethodsInternal(MethodsGenerator generator);

	protected abstract Set computeSet();

	/**
	 * A maximum size of 0 answers without touching the set or the subclass; getMaxSize also
	 * enforces BOUND.
	 */
	public final boolean contains(Object element) {
		if (getMaxSize()==0) return false;
		return (set!=null) ? set.contains(element) : containsInternal(element);
	}
	protected abstract boolean containsInternal(Object element);

	protected abstract void estimateSize();

	/**
	 * A value of -1 means not yet estimated; estimateSize must set both minSize and maxSize.
	 */
	public final int getMaxSize() {
		assertState(BOUND);
		if (maxSize==-1) estimateSize();
		return maxSize;
	}

	public final int getMinSize() {
		assertState(BOUND);
		if (minSize==-1) estimateSize();
		return minSize;
	}

	/**
	 * When persistent is true the set is returned but not kept, so a later call computes it again.
	 * Either way the sizes become exact, e.g. a 7-element set sets both to 7.
	 */
	public final Set getSet(boolean persistent) {
		assertState(BOUND);
		Set result = (set==null) ? computeSet() : set;

		/**
		  * Cache the set unless it is persistent.
		  */
		set = (persistent) ? null : result;
		minSize = maxSize = result.size();
		return result;
	}

	public final boolean hasFastContains() {
		return hasFastContainsInternal();
	}
	protected abstract boolean hasFastContainsInternal();

	String identityToString() {
		return getClass().getName()+"@"+Integer.toString(hashCode(),16);
	}

	public final boolean isSetComputed() {
		assertState(BOUND);
		return (set!=null);
	}

	public final Iterator iterator(boolean persistent) {
		assertState(BOUND);
		return (set!=null) ? set.iterator() : iteratorInternal(persistent);
	}
	protected abstract Iterator iteratorInternal(boolean persistent);

	/**
	 * An empty node is rejected before pickInternal can ask an iterator for a first element.
	 */
	public final Object pick() {
		if (getMaxSize()==0) throw new NoSuchElementException ("No elements found");
		return pickInternal();
	}

	protected Object pickInternal() {
		return (set!=null) ? set.iterator().next() : iteratorInternal(true).next();
	}

	public abstract void print (PrintWriter pw,int indentLevel);

	abstract String toPrintString();

	public String toString() {
		String stateString = "state=";
		switch (state) {
		case METHODS_NOT_COMPUTED:	stateString = stateString+"METHODS_NOT_COMPUTED"; break;
		case METHODS_COMPUTED:		stateString = stateString+"METHODS_COMPUTED"; break;
		case BOUND:					stateString = stateString+"BOUND"; break;
		default:					stateString = stateString+state;
		}
		return stateString+", set="+set+", minSize="+minSize+", maxSize="+maxSize;
	}
}
