/*
 * Wraps a query evaluation node tree and runs it once with concrete free-variable values. The
 * public constructor computes the methods for the tree. bind checks the supplied values, binds a
 * clone of those methods and builds a new tree around the bound node. getSet, iterator and pick
 * only work on a tree returned by bind, because the node methods they reach assert the BOUND
 * state. Only one of these three calls is allowed per bound tree. Each call collects index
 * statistics and, at high debug levels, prints the bound tree.
 */
package com.zenvenix.util.query;

import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectStore;
import com.zenvenix.StaleEnumeratorException;
import com.zenvenix.Transaction;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public final class QueryEvalTree
{
	/**
	 * In an unbound tree this node is in the METHODS_COMPUTED state. In a bound tree it is the
	 * node returned by bind, in the BOUND state.
	 */
	private QueryEvalNode node;
	private Methods methods;
	private FreeVariables freeVariables;
	/**
	 * This flag is set before the operation runs, so an operation that throws still uses up the
	 * tree.
	 */
	private boolean used = false;	// Allow only one iteration/extraction
	/**
	 * Assigned only by the binding constructor, so it stays null in an unbound tree.
	 */
	Collection  collection;		// Persistent collection corresponding to the root expression of this tree.

	/**
	 * These counters start at zero and are added to by the nodes during collectStatistics.
	 */
	int indexLookups,nonIndexLookups;

	/**
	 * computeMethods must run here because node.bind asserts METHODS_COMPUTED. It also asserts
	 * METHODS_NOT_COMPUTED first, so one node cannot be given to two trees built by this
	 * constructor.
	 */
	public QueryEvalTree(QPT qpt,QueryEvalNode node) {
		this.node = node;
		MethodsGenerator methodsGen =
			new MethodsGenerator(qpt.freeVariables, qpt.elementType);
		this.node.computeMethods(methodsGen);
		methods = methodsGen.createInstance();
		freeVariables = qpt.freeVariables;
		if (Query.debugLevel()>=5) {
			System.err.println("\nQuery debugging -- unbound evaluation tree:");
			PrintWriter pw = new PrintWriter(System.err);
			print(pw);
			pw.flush();
		}
	}

	/**
	 * The bindings are validated before anything is bound. The clone means tree.methods itself is
	 * never bound, leaving the source tree available for further bind calls.
	 */
	private QueryEvalTree (QueryEvalTree tree,FreeVariableBindings bindings,Collection collection) {
		freeVariables = tree.freeVariables;
		checkBindings(bindings);
		methods = (Methods)tree.methods.clone();
		methods.bind(bindings);
		node = tree.node.bind(bindings,collection,methods);
		this.collection = collection;
	}

	private void assertUnused() {
		if (used)
			throw new FatalInternalException (
				"Attempt to perform a second collection operation on a query evaluation tree.");
	}

	public QueryEvalTree bind(FreeVariableBindings bindings, Collection collection) {
		return new QueryEvalTree(this,bindings,collection);
	}

	/**
	 * Collects three comma-separated lists and throws a single QueryException that names every
	 * problem. Example: free variables a (int) and b, with bindings {a: "x", c: 1}, gives missing
	 * "b", undeclared "c" and bad "a".
	 */
	private void checkBindings (FreeVariableBindings bindings) {
		String missingBindings = null;
		for (Enumeration e=freeVariables.keys();e.hasMoreElements();) {
			String freeVariable = (String)e.nextElement();
			if (!bindings.containsKey (freeVariable)) {
				// The first name gives "b"; a later one appends to it, giving "b, d".
				String sep = (missingBindings==null) ? "" : missingBindings+", "; 
				missingBindings = sep+freeVariable;
			}
		}

		String undeclaredBindings = null;
		String badBindings = null;
		for (Enumeration e=bindings.keys();e.hasMoreElements();) {
			String boundVar = (String)e.nextElement();

			/**
			  * Check to make sure that each bound variable is one which was
			  * declared a free variable and was assigned a bindable value.
			  */
			if (!freeVariables.containsKey(boundVar)) {
				String sep = (undeclaredBindings==null) ? "" : undeclaredBindings+", "; 
				undeclaredBindings = sep+boundVar;
				// An undeclared name has no declared type to check against, so the type test is
				// skipped for it.
				continue;
			}
			else if (!goodVariableValue((Class)freeVariables.get(boundVar),bindings.get(boundVar))) {
				String sep = (badBindings==null) ? "" : badBindings+", "; 
				badBindings = sep+boundVar;
			}
		}
		// This returns only when all three lists are still null, meaning every binding matched.
		if (missingBindings==null && undeclaredBindings==null && badBindings==null)
			return;

		String errorMsg = "Problems detected in free variable bindings.";
		if (missingBindings!=null)
			errorMsg += "\nNo values were specified for the following variables: "+missingBindings;
		if (undeclaredBindings!=null)
			errorMsg += "\nValues were specified for the following variables, which "
				+"were not free variables for the query: "+undeclaredBindings;
		if (badBindings!=null)
			errorMsg += "\nValues with the wrong type were specified for the following variables: "+badBindings;
		throw new QueryException (errorMsg);
	}

	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers such as
	 * goodVariableValue need no throws clause.
	 */
	static Class classForName (String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError (e.getMessage());
		}
	}

	public Set getSet () {
		assertUnused();
		used = true;
		// Passing true tells the node not to keep the result in its own cache. The statistics are
		// gathered after this call because evaluation is what fills the counters.
		Set result = node.getSet(true);
		maybePrintStatistics();
		if (Query.debugLevel()>=5) {
			System.err.println("\nQuery debugging -- bound evaluation tree:");
			PrintWriter pw = new PrintWriter(System.err);
			print(pw);
			pw.flush();
		}
		return result;
	}

	/**
	 * These wrapper Class objects are filled in lazily, the first time goodVariableValue checks
	 * that primitive type.
	 */
	static Class booleanClass,byteClass,shortClass,characterClass,integerClass,longClass,floatClass,doubleClass;

	/**
	 * null is accepted only for reference types. Reference types also accept subclasses. A
	 * primitive type needs exactly its own wrapper class, so an Integer given for a long variable
	 * is rejected.
	 */
	private boolean goodVariableValue (Class type,Object value) {
		if (value==null) {
			return !type.isPrimitive();
		}
		Class valueClass = value.getClass();
		if (!type.isPrimitive()) {
			return type.isAssignableFrom(valueClass);
		}
		else if (type==boolean.class)
			return (valueClass==((booleanClass!=null) ? booleanClass : (booleanClass=classForName("java.lang.Boolean"))));
		else if (type==byte.class)
			return (valueClass==((byteClass!=null) ? byteClass : (byteClass=classForName("java.lang.Byte"))));
		else if (type==short.class)
			return (valueClass==((shortClass!=null) ? shortClass : (shortClass=classForName("java.lang.Short"))));
		else if (type==char.class)
			return (valueClass==((characterClass!=null) ? characterClass : (characterClass=classForName("java.lang.Character"))));
		else if (type==int.class)
			return (valueClass==((integerClass!=null) ? integerClass : (integerClass=classForName("java.lang.Integer"))));
		else if (type==long.class)
			return (valueClass==((longClass!=null) ? longClass : (longClass=classForName("java.lang.Long"))));
		else if (type==float.class)
			return (valueClass==((floatClass!=null) ? floatClass : (floatClass=classForName("java.lang.Float"))));
		else if (type==double.class)
			return (valueClass==((doubleClass!=null) ? doubleClass : (doubleClass=classForName("java.lang.Double"))));
		else
			throw new FatalInternalException ("Unexpected type: "+type);
	}

	/**
	 * Statistics and debug output are printed later, when the returned iterator is exhausted, not
	 * when it is created.
	 */
	public Iterator iterator() {
		assertUnused();
		used = true;
		return new NodeIterator();
	}

	/**
	 * collectStatistics requires BOUND, so this is only reached on bound trees. The nodes add into
	 * indexLookups and nonIndexLookups, which Query adds to its counters whatever the debug level.
	 */
	void maybePrintStatistics() {
		//
		// Collect execution statistics, like the percentage of indexed
		// retrievals.
		//
		node.collectStatistics(this);
		if (Query.debugLevel()<1) return;

		System.err.println("\nQuery debugging -- index usage:");
		System.err.println("  Indexed lookups: "+indexLookups);
		System.err.println("  Non-indexed lookups: "+nonIndexLookups);
	}

	/**
	 * An empty result is caught instead of being thrown at once. This lets statistics and debug
	 * output still be produced, and the exception is rethrown afterwards.
	 */
	public Object pick() {
		assertUnused();
		used = true;
		NoSuchElementException exception = null;
		Object result = null;
		try {
			result = node.pick();
		} catch(NoSuchElementException e) {
			exception = e;
		}
		maybePrintStatistics();
		if (Query.debugLevel()>=5) {
			System.err.println("\nQuery debugging -- bound evaluation tree:");
			PrintWriter pw = new PrintWriter(System.err);
			print(pw);
			pw.flush();
		}
		if (exception!=null) throw exception;
		return result;
	}

	/**
	 * Prints each free variable as "name: class" or "None", then the node tree indented by two
	 * levels.
	 */
	public void print (PrintWriter pw) {
		pw.println(this+" {");
		pw.println("  Free variables:");
		if (!freeVariables.isEmpty()) {
			for (Enumeration e=freeVariables.keys();e.hasMoreElements();) {
				String name = (String)e.nextElement();
				Class  clazz = (Class)freeVariables.get(name);
				pw.println("    "+name+": "+clazz);
			}
		} else {
			pw.println("    None");
		}
		pw.println("  Evaluation node:");
		node.print (pw,2);
		pw.println("}");
	}

	/**
	 * Iterates the root node with persistent=false and checks the object store transaction before
	 * each step.
	 */
	class NodeIterator implements Iterator {
		private Iterator nodeIterator;
		/**
		 * This stays null for a collection that is not persistent, which turns checkStale into a
		 * no-op.
		 */
		private Transaction lastTransaction;

		private boolean debugInfoDone;

		NodeIterator() {
			nodeIterator = node.iterator(false);

			/**
			  * Note the transaction we started under.
			  */
			if (ObjectStore.isPersistent(collection))
				lastTransaction = Transaction.current();
		}

		/**
		 * An aborted starting transaction makes the iterator stale. A transaction that ended
		 * without aborting is replaced by the current one, and then the collection itself is
		 * checked for staleness.
		 */
		private void checkStale() {
			if (lastTransaction==null)
				return;
			if (lastTransaction.isAborted())
				throw new StaleEnumeratorException ("Query");
			else if (!lastTransaction.isActive()) {
				lastTransaction = Transaction.current();
				if (ObjectStore.isStale(collection))
					throw new StaleEnumeratorException ("Query");
			}
		}

		public boolean hasNext() {
			checkStale();
			boolean result = nodeIterator.hasNext();
			// debugInfoDone makes statistics print only once, even if hasNext keeps returning
			// false.
			if (!result && !debugInfoDone)
				maybePrintDebugInfo();
			return result;
		}

		private void maybePrintDebugInfo() {
			maybePrintStatistics();
			if (Query.debugLevel()>=5) {
				System.err.println("\nQuery debugging -- bound evaluation tree:");
				PrintWriter pw = new PrintWriter(System.err);
				print(pw);
				pw.flush();
			}
			this.debugInfoDone = true;
		}

		public Object next() {
			checkStale();
			try {
				return nodeIterator.next();
			} catch (NoSuchElementException e) {
				// Exhaustion found through next is reported the same way as exhaustion found
				// through hasNext.
				if (!debugInfoDone) maybePrintDebugInfo();
				throw e;
			}
		}

		/**
		 * Elements come from a query result, so there is no underlying collection to remove from.
		 */
		public void remove() {
			throw new UnsupportedOperationException(
				"The remove() method is not supported on this iterator.");
		}
	}
}
