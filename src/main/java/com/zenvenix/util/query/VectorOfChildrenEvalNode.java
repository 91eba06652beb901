/*
 * Base class for query nodes whose result combines a list of child nodes. It forwards method
 * computation, binding and statistics collection to each child in order. It records whether every
 * child has fast contains, and prints or formats the children joined by operatorImage. Subclasses
 * supply newCopy, and bindInternal builds the bound copy from it.
 */
package com.zenvenix.util.query;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

abstract class VectorOfChildrenEvalNode extends QueryEvalNode
{
	protected Vector children = new Vector();
	/**
	 * This is true until a child without fast contains is added, so a node with no children
	 * reports true.
	 */
	private boolean hasFastContains = true;

	protected VectorOfChildrenEvalNode() {}
	protected VectorOfChildrenEvalNode (Vector children) {
		for (Enumeration e=children.elements();e.hasMoreElements();)
			addChild((QueryEvalNode)e.nextElement());
	}

	/**
	 * Children can only be added before computeMethods. bindInternal still works because newCopy
	 * returns a fresh node in METHODS_NOT_COMPUTED, and bind marks it BOUND only after all
	 * children are added.
	 */
	public void addChild(QueryEvalNode child) {
		assertState(METHODS_NOT_COMPUTED);
		if (!child.hasFastContains()) hasFastContains = false;
		children.addElement(child);
	}

	protected QueryEvalNode bindInternal(FreeVariableBindings bindings, Collection collection, Methods methods) {
		VectorOfChildrenEvalNode result = newCopy();
		for (Enumeration e=children.elements();e.hasMoreElements();)
			result.addChild (((QueryEvalNode)e.nextElement()).bind(bindings,collection,methods));
		return result;
	}

	/**
	 * Calls collectStatisticsInternal directly, so the children's BOUND check in collectStatistics
	 * is bypassed.
	 */
	protected final void collectStatisticsInternal(QueryEvalTree tree) {
		for (Enumeration e=children.elements(); e.hasMoreElements(); )
			((QueryEvalNode)e.nextElement()).collectStatisticsInternal(tree);
	}

	protected void computeMethodsInternal(MethodsGenerator generator) {
		for (Enumeration e=children.elements();e.hasMoreElements();) {
			((QueryEvalNode)e.nextElement()).computeMethods(generator);
		}
	}

	protected final boolean hasFastContainsInternal() {
		return hasFastContains;
	}

	protected abstract VectorOfChildrenEvalNode newCopy();

	abstract String operatorImage();

	/**
	 * If the node fits in 80 characters it is printed on one line. Otherwise it is printed as
	 * braces with each child one level deeper and the operator between children.
	 */
	public void print (PrintWriter pw, int indentLevel) {
		// Check to see if this node's print string fits on one line.
		String thisNode = indentedString(indentLevel,toPrintString());
		if (thisNode.length()<=80) {
			pw.println(thisNode);
		}
		else {
			pw.println(indentedString(indentLevel,"{"));
			for (int i=0; i<children.size(); i++) {
				if (i!=0) pw.println(indentedString(indentLevel,operatorImage()));
				QueryEvalNode child = (QueryEvalNode)children.elementAt(i);
				child.print(pw,indentLevel+1);
			}
			pw.println(indentedString(indentLevel,"}"));
		}
	}

	String toPrintString() {
		// This expects at least one child; firstElement throws NoSuchElementException on an empty
		// vector.
		StringBuffer result = new StringBuffer("{"+((QueryEvalNode)children.firstElement()).toPrintString());
		for (int i=1; i<children.size(); i++) {
			result.append(" "+operatorImage()+" "+((QueryEvalNode)children.elementAt(i)).toPrintString());
		}
		result.append("}");
		return result.toString();
	}

	public String toString() {
		return "children="+children+", hasFastContains"+hasFastContains+super.toString();
	}
}
