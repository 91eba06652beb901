/*
 * Builds a typed expression tree from a query string or an index-path string, checks it, and then
 * either plans its evaluation over a collection or emits JVM bytecode for it. The constructor gets
 * the raw tree from the parser, folds constants, pushes logical negations down to the leaves with
 * notOpt, and checks the tree kind. optimize() walks the tree with collOpt; member selections look
 * up indexes in availableIndexes and record them in the shared requiredIndexes and
 * desirableIndexes sets, while && and || merge their operands' plans into intersections, unions
 * and filters. getInstructions appends bytecode to a ClassFile: local 0 is the generated object,
 * which holds free variables and cached pattern matchers, and local 1 is the current element. The
 * node classes are inner classes, so each node reads the owning QPT's element type, free variables
 * and index sets, and reports problems through error().
 */
package com.zenvenix.util.query;

import com.zenvenix.FatalInternalException;
import com.zenvenix.filter.classfile.AttributeVector;
import com.zenvenix.filter.classfile.ClassField;
import com.zenvenix.filter.classfile.ClassFile;
import com.zenvenix.filter.classfile.ConstFieldRef;
import com.zenvenix.filter.classfile.ConstMethodRef;
import com.zenvenix.filter.classfile.ConstantPool;
import com.zenvenix.filter.classfile.Insn;
import com.zenvenix.filter.classfile.InsnInterfaceInvoke;
import com.zenvenix.filter.classfile.InsnTarget;
import com.zenvenix.filter.classfile.InsnUtils;
import com.zenvenix.filter.classfile.VMConstants;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.IndexDescriptor;
import com.zenvenix.util.IndexDescriptorSet;
import com.zenvenix.util.IndexException;
import com.zenvenix.util.query.parser.Parser;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

/**
   A <TT>QPT</TT> is the Query Parse Tree for a query expression or an
   index path expression. The QPT is produced by a parser that takes the
   expression string as input. If the input is a query expression,
   optimize() turns the tree into a tree of <TT>QueryEvalNode</TT>s that
   implements the query's semantics.
 */
public class QPT implements VMConstants {
  /**
   * Tree kinds passed as rootType. A query tree must yield a boolean that depends on the element.
   * An index tree must be a chain of selections rooted at this. An expression tree gets no extra
   * check.
   */
  public final static int QUERY_TREE = 1;
  public final static int INDEX_TREE = 2;
  public final static int EXPR_TREE = 3;
  /**
   * Operator codes kept in genericOp and logicalOp. AND and OR are shared by the conditional && /
   * || nodes and the bitwise & / | nodes. Relational.notOpt swaps LT with GE and GT with LE.
   */
  public static final byte LT = 1;
  public static final byte GT = 2;
  public static final byte LE = 3;
  public static final byte GE = 4;
  public static final byte EQ = 5;
  public static final byte NE = 6;
  public static final byte AND = 7;
  public static final byte OR = 8;
  public static final byte BITWISE_COMPLEMENT = 9;
  public static final byte LOGICAL_COMPLEMENT = 10;
  public static final byte UNARY_MINUS = 11;
  public static final byte MUL = 12;
  public static final byte DIV = 13;
  public static final byte REM = 14;
  public static final byte ADD = 15;
  public static final byte SUB = 16;
  public static final byte LEFT_SHIFT = 17;
  public static final byte RIGHT_SHIFT = 18;
  public static final byte RIGHT_UNSIGNED_SHIFT = 19;
  public static final byte XOR = 20;
  public static final byte MIN = 21;
  public static final byte MAX = 22;
  /**
   * Not produced by parsing an operator. PatternMatch.collOpt passes it to IndexFilterEvalNode
   * where the other nodes pass a comparison code.
   */
  public static final byte MATCH_PATTERN = 23;
  /**
   * Position for nodes that have no place in the source text; highlightedQueryExpression prints no
   * caret for it.
   */
  public static final int UNKNOWN_POS = -1;
  /**
   * Class of the collection's elements; the constructor rejects primitives. ThisRef uses it as its
   * type, and unqualified class names are first tried in its package.
   */
  public Class elementType;
  /**
   * Source text, kept for error messages with carets and for the empty-string checks in the
   * constructor and verifyIndexTree.
   */
  String queryExpression;
  /**
   * Maps free variable names to their Class. Name.resolveToField looks a name up here before
   * trying the element's fields. The constructor puts a fresh FreeVariables here when it is given
   * null.
   */
  public FreeVariables freeVariables;
     // Index paths that may be used to answer this query optimally.
  IndexDescriptorSet availableIndexes;
     // Indexes required to answer this query.
  IndexDescriptorSet requiredIndexes = new IndexDescriptorSet();
     // The indexes that can be used to optimize this query. This is set
     // after the query is run through optimize().
  IndexDescriptorSet desirableIndexes;
     // One of QUERY_TREE, INDEX_TREE or EXPR_TREE.
  int rootType;
     // The root node in the query parse tree.
  Expr root;
     // If true, query expressions whose value does not depend on the
     // elements of the collection are accepted.
  public static boolean allowInvariantQueryExpressions = false;
  /**
   * Lazily filled class caches shared by all QPT instances. Each use site assigns the field
   * through classForName the first time it finds it null.
   */
  static Class stringClass;
  static Class iPersistentClass;
  static Class objectClass;

  /**
   * Parses, folds and checks the expression in that order. A problem in the text ends construction
   * with the exception thrown by error().
   */
  public QPT(Class elementType, String queryExpression, FreeVariables variables, int rootType) {
    this.elementType = elementType;
    this.queryExpression = queryExpression;
    freeVariables = variables == null ? new FreeVariables() : variables;
    this.rootType = rootType;
    // Member selections reject primitive operand types, so a primitive element type is refused
    // here before parsing starts.
    if (elementType.isPrimitive()) {
      throw new IllegalArgumentException("Illegal primitive element type:" + elementType);
    }
    Expr expr;
    // An empty expression becomes the literal true. A literal is invariant, so for a query tree
    // verifyQueryTree then accepts it only when allowInvariantQueryExpressions is set, and
    // verifyIndexTree rejects the empty string outright.
    if (queryExpression.equals("")) {
      expr = new Literal(UNKNOWN_POS, new Boolean(true));
    }
    else {
      // The writer is created only from debug level 5 upward, and the level-7 dump of the raw tree
      // reuses it, so the level-5 check must stay before the level-7 one.
      PrintWriter writer = null;
      Expr parsed = new Parser(queryExpression).parse(this);
      if (Query.debugLevel() >= 5) {
        writer = new PrintWriter(System.err);
      }
      if (Query.debugLevel() >= 7) {
        System.err.println("\nQuery debugging -- raw parse tree:");
        parsed.print(writer, 1);
        writer.flush();
      }
      // Folding replaces subtrees made only of literals with Literal nodes; each node class
      // defines its own getFoldedExpr.
      expr = parsed.getFoldedExpr();
      if (Query.debugLevel() >= 5) {
        System.err.println("\nQuery debugging -- parse tree with optimized constants:");
        expr.print(writer, 1);
        writer.flush();
      }
    }
    // notOpt(false) keeps the value but pushes logical complements down to the leaves, so !(a < b)
    // becomes a >= b. Non-boolean roots skip this step because notOpt on them is an internal
    // error.
    if (expr.getResultType() == boolean.class) {
      expr = expr.notOpt(false);
    }
    // root must be set before the checks below, which read it.
    root = expr;
    if (rootType == QUERY_TREE) {
      verifyQueryTree();
    }
    else if (rootType == INDEX_TREE) {
      verifyIndexTree();
    }
    else if (rootType != EXPR_TREE) {
      throw new IllegalArgumentException("Invalid tree type: " + rootType);
    }
  }
  /**
   * Throws a RuntimeException for a feature that is not implemented; DeclaringThisRef calls it.
   */
  public void TBD(String s) {
    throw new RuntimeException("TBD: " + s);
  }
     // Returns true if a value of type from may be cast to type to. A null
     // from stands for the null type.
  boolean canCast(Class from, Class to) {
    boolean result = false;
    boolean fromPrimitive = from == null ? true : from.isPrimitive();
    boolean toPrimitive = to == null ? true : to.isPrimitive();
    boolean fromInterface = from == null ? false : from.isInterface();
    boolean toInterface = to == null ? false : to.isInterface();
    boolean fromArray = from == null ? false : from.isArray();
    boolean toArray = to == null ? false : to.isArray();
    boolean fromClass = !fromPrimitive && !fromInterface && !fromArray;
    boolean toClass = !toPrimitive && !toInterface && !toArray;
    // Primitive to primitive is allowed when both types are boolean or neither is, so int to long
    // passes and boolean to int fails. void is refused as a source.
    if (fromPrimitive && from != null && toPrimitive &&
        (from == boolean.class) == (to == boolean.class) &&
        from != void.class) {
      result = true;
    }
    else if (from == null && (toClass || toInterface)) {
      result = true;
    }
    else if (fromClass) {
      // Two classes must be related by subclassing in either direction, so downcasts are accepted.
      if (toClass && (to.isAssignableFrom(from) || from.isAssignableFrom(to))) {
        result = true;
      }
      else if (toInterface) {
        // A non-final class might have a subclass that implements the interface. A final class
        // must list the interface among its own declared interfaces.
        if ((from.getModifiers() & Modifier.FINAL) == 0) {
          result = true;
        }
        else {
          result = oneImplementsTheOther(from, to);
        }
      }
    }
    else if (fromInterface) {
      // Mirror of the class-to-interface case: a final target class must itself declare the source
      // interface.
      if (toClass) {
        if ((to.getModifiers() & Modifier.FINAL) == 0) {
          result = true;
        }
        else {
          result = oneImplementsTheOther(to, from);
        }
      }
      else if (toInterface) {
        // Any two interfaces are accepted as a cast pair.
        result = true;
      }
    }
    // Combinations not matched above, including every one that involves an array type, leave
    // result false.
    return result;
  }
  /**
   * Used by the static class caches. ClassNotFoundException becomes NoClassDefFoundError, so
   * callers need not catch a checked exception.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
     // Looks up a class by name. Unqualified names are tried in the package
     // of the element type and then in java.lang. Returns null if not found.
  Class classForNameDefaultingPackage(String className) {
    // A dotted name is taken as fully qualified and is looked up as written, with no package
    // defaulting.
    if (className.indexOf('.') != -1) {
      try {
        return Utilities.findClass(className);
      } catch (ClassNotFoundException ex) {
        return null;
      }
    }
    try {
      // With element type p.q.Item and the name Part, the lookups are p.q.Part and then
      // java.lang.Part. A top-level element type gives an empty prefix, so the bare name is tried
      // first.
      String elementTypeName = elementType.getName();
      int lastDot = elementTypeName.lastIndexOf('.');
      String packagePrefix = lastDot == -1 ? "" : elementTypeName.substring(0, lastDot + 1);
      return Utilities.findClass(packagePrefix + className);
    } catch (ClassNotFoundException ex) {
      try {
        return Utilities.findClass("java.lang." + className);
      } catch (ClassNotFoundException ex1) {
        return null;
      }
    }
  }
  /**
   * Adds the expression with a caret under pos and then throws through error(String).
   */
  public void error(int pos, String message) {
    error(message + '\n' + highlightedQueryExpression(pos));
  }
  /**
   * Throws IndexException for index trees and QueryParseException otherwise. It never returns
   * normally, so statements after an error call run only to satisfy the compiler.
   */
  public void error(String message) {
    throw rootType == INDEX_TREE ? new IndexException(message) : new QueryParseException(message);
  }
  /**
   * Same as error(int, String) but with several carets; the positions must be in ascending order.
   */
  public void error(int[] positions, String message) {
    error(message + '\n' + highlightedQueryExpression(positions));
  }
     // Returns an available index on the given path whose element class is
     // assignable from elementClass, or null if there is none.
  IndexDescriptor findIndex(Class elementClass, String path, boolean ordered) {
    // Needs availableIndexes, which optimize sets. Returns the first match in the set's iteration
    // order. An index declared on a superclass of elementClass qualifies. An ordered request needs
    // an ordered index, while an unordered request accepts either kind.
    Iterator iterator = availableIndexes.iterator();
    while (iterator.hasNext()) {
      IndexDescriptor descriptor = (IndexDescriptor)iterator.next();
      if (descriptor.elementClass().isAssignableFrom(elementClass) &&
          descriptor.pathString().equals(path) &&
          (!ordered || descriptor.ordered())) {
        return descriptor;
      }
    }
    return null;
  }
  public void foldExpressions() {
    // Folds the current root again and replaces it; the constructor has already folded once.
    root = getRoot().getFoldedExpr();
  }
  IndexDescriptorSet getDesirableIndexes() {
    // desirableIndexes stays null until optimize runs. The first call therefore runs optimize with
    // no available indexes and keeps only its side effect of filling the set.
    if (desirableIndexes == null) {
      optimize(null);
    }
    return desirableIndexes;
  }
  IndexDescriptorSet getRequiredIndexes() {
    return requiredIndexes;
  }
  public Expr getRoot() {
    return root;
  }
     // Returns the query expression with a caret under the given position.
  public String highlightedQueryExpression(int pos) {
    // Example: pos 4 adds a second line "...^", which puts the caret in column 4, so positions
    // count from 1. UNKNOWN_POS returns the text alone.
    StringBuffer result = new StringBuffer(queryExpression.length() + pos + 2);
    result.append(queryExpression);
    if (pos != UNKNOWN_POS) {
      result.append('\n');
      for (int i = 0; i < pos - 1; i++) {
        result.append('.');
      }
      result.append('^');
    }
    return result.toString();
  }
     // Returns the query expression with carets under the given positions,
     // which must be in ascending order.
  public String highlightedQueryExpression(int[] positions) {
    // Each caret is padded with dots up to its column, counting the marks already written; {2, 5}
    // gives ".^..^". UNKNOWN_POS entries are skipped, and if no caret is written the text comes
    // back alone.
    StringBuffer marks = new StringBuffer(positions[positions.length - 1] + 2);
    for (int i = 0; i < positions.length; i++) {
      if (positions[i] != UNKNOWN_POS) {
        for (int length = marks.length(); length < positions[i] - 1; length++) {
          marks.append('.');
        }
        marks.append('^');
      }
    }
    if (marks.length() != 0) {
      return queryExpression + "\n" + marks.toString();
    }
    return queryExpression;
  }
  public boolean isFloatingPointType(Class type) {
    return type == float.class || type == double.class;
  }
  /**
   * char counts as integral here and boolean does not, as in the Java language.
   */
  public boolean isIntegralType(Class type) {
    return type == byte.class ||
           type == char.class ||
           type == short.class ||
           type == int.class ||
           type == long.class;
  }
  public boolean isNumericType(Class type) {
    return isIntegralType(type) || isFloatingPointType(type);
  }
  /**
   * Called from generated code for max on strings (see MinOrMax). A null argument yields the other
   * argument. The UNBOUND_HIGH and UNBOUND_LOW sentinels are matched by reference: high beats
   * anything and low loses to anything. Otherwise compareTo decides, and a tie returns s2.
   */
  public static String maxString(String s1, String s2) {
    if (s1 == null) {
      return s2;
    }
    if (s2 == null) {
      return s1;
    }
    if (s1 == IndexFilterEvalNode.UNBOUND_HIGH || s2 == IndexFilterEvalNode.UNBOUND_HIGH) {
      return IndexFilterEvalNode.UNBOUND_HIGH;
    }
    if (s1 == IndexFilterEvalNode.UNBOUND_LOW) {
      return s2;
    }
    if (s2 == IndexFilterEvalNode.UNBOUND_LOW) {
      return s1;
    }
    if (s1.compareTo(s2) > 0) {
      return s1;
    }
    return s2;
  }
  /**
   * A null argument makes the result null. UNBOUND_LOW beats anything and UNBOUND_HIGH loses to
   * anything, both matched by reference. Otherwise the smaller string by compareTo is returned,
   * and a tie returns s2.
   */
  public static String minString(String s1, String s2) {
    if (s1 == null || s2 == null) {
      return null;
    }
    if (s1 == IndexFilterEvalNode.UNBOUND_LOW || s2 == IndexFilterEvalNode.UNBOUND_LOW) {
      return IndexFilterEvalNode.UNBOUND_LOW;
    }
    if (s1 == IndexFilterEvalNode.UNBOUND_HIGH) {
      return s2;
    }
    if (s2 == IndexFilterEvalNode.UNBOUND_HIGH) {
      return s1;
    }
    if (s1.compareTo(s2) < 0) {
      return s1;
    }
    return s2;
  }
  /**
   * Throws a QueryParseException with no caret, for constructs the query language rejects.
   */
  public void notSupported(String s) {
    throw new QueryParseException("Not supported: " + s);
  }
     // Returns true if c directly implements the interface anInterface.
  private boolean oneImplementsTheOther(Class c, Class anInterface) {
    // Checks c.getInterfaces() only, which lists the interfaces c declares itself. An interface
    // reached through a superclass or a superinterface does not count.
    boolean result = false;
    Class[] interfaces = c.getInterfaces();
    for (int i = 0; i < interfaces.length && !result; i++) {
      if (interfaces[i].equals(anInterface)) {
        result = true;
      }
    }
    return result;
  }
  /**
   * Throws with the operator's name, its source text and a caret at pos.
   */
  public void operatorNotSupported(int pos, String name, String image) {
    throw new QueryParseException("The " + name + " operator (" + image +
                                  ") is not supported in query expressions." +
                                  '\n' + highlightedQueryExpression(pos));
  }
  /**
   * Resets the shared index bookkeeping and then walks the tree. MemberSelect.getIndex refills
   * desirableIndexes and requiredIndexes during root.collOpt, so the sets describe only the latest
   * run. A null argument means an empty set, so every index lookup returns null and predicates
   * become filters.
   */
  public QueryEvalNode optimize(IndexDescriptorSet availableIndexes) {
    desirableIndexes = new IndexDescriptorSet();
    if (availableIndexes != null) {
      this.availableIndexes = availableIndexes;
    }
    else {
      this.availableIndexes = new IndexDescriptorSet();
    }
    requiredIndexes.clear();
    return root.collOpt();
  }
  public void print(PrintWriter writer) {
    // A null root prints the word null instead of a tree.
    if (root != null) {
      root.print(writer, 0);
    }
    else {
      writer.println("null");
    }
  }
  /**
   * Wraps the value's string form in double quotes; a null argument gives "null" in quotes through
   * string concatenation.
   */
  public static String quote(Object o) {
    return "\"" + o + "\"";
  }
  public String toString() {
    // Debug form: identity, element type, source text, root, free variables and the available
    // indexes.
    return getClass().getName() + "@" + Integer.toString(hashCode(), 16) +
           ": elementType=" + elementType +
           ", queryExpression=" + queryExpression +
           ", root=" + root +
           ", freeVariables=" + freeVariables +
           ", indexPaths=" + availableIndexes;
  }
     // Promotes byte, char and short expressions to int.
  Expr unaryPromotion(Expr expr) {
    // Example: a short field becomes Cast(int, field). int, long, floating-point and reference
    // types come back unchanged, and the Cast keeps the operand's position for error carets.
    Class type = expr.getResultType();
    if (type != byte.class && type != char.class && type != short.class) {
      return expr;
    }
    return new Cast(expr.pos, int.class, expr);
  }
  private void verifyIndexTree() {
    // An index expression must be a chain of field or method selections whose innermost operand is
    // this, such as dept.name. A bare this, a free variable or a static member at the start fails
    // the check below.
    if (queryExpression.equals("")) {
      error("An empty string is an invalid index expression");
    }
    Expr expr;
    // Walks inward from the outermost selection through op, checking each method's arguments on
    // the way. The loop stops at the first node that is not a selection.
    for (expr = root; expr instanceof MemberSelect; expr = ((MemberSelect)expr).op) {
      if (expr instanceof MethodSelect) {
        verifyMethodInIndexTree((MethodSelect)expr);
      }
    }
    if (expr == root || !(expr instanceof ThisRef)) {
      error("Invalid index expression: " + quote(queryExpression) +
            " does not start with a non-static field or method.");
    }
  }
  private void verifyMethodInIndexTree(MethodSelect select) {
    // Arguments must be String or primitive literals, which are the kinds Literal.indexStringValue
    // can render into the index path text.
    for (int i = 0; i < select.actualArguments.length; i++) {
      if (select.actualArguments[i] instanceof Literal) {
        Literal literal = (Literal)select.actualArguments[i];
        if (!(literal.value instanceof String) && !literal.getResultType().isPrimitive()) {
          error("Literals of type: " + literal.getResultType() +
                " are not permitted as arguments to a method in " +
                "an index expression.");
        }
      }
      else {
        error("Invalid index expression: " + quote(queryExpression) +
              " Arguments to a method used in an index must be literals");
      }
    }
  }
  private void verifyQueryTree() {
    // The boolean check runs first, so a non-boolean invariant expression reports its type rather
    // than its invariance.
    if (root.getResultType() != boolean.class) {
      error("The query expression " + quote(queryExpression) +
            " must yield a boolean result, not one of type " + root.getResultType());
    }
    // An invariant predicate, such as 1 < 2 or one built only from free variables, selects all
    // elements or none. It is refused unless the static allowInvariantQueryExpressions flag is
    // set.
    if (root.isInvariant() && !allowInvariantQueryExpressions) {
      error("The query expression " + quote(queryExpression) +
            " is an invariant, that is, its value is independent of the" +
            " elements of the collection. ");
    }
  }
     // This class is abstract. Classes derived from it perform a
     // particular operation (e.g. Arithmetic).
  public abstract class Expr extends PrintableNode {
    /**
     * Source column of the node for error carets; -1 is the same value as UNKNOWN_POS.
     */
    public int pos = -1;
    Expr(int pos) {
      this.pos = pos;
    }
       // Throw an exception describing the fact that the collOpt() method
       // was invoked on this object.
    void badCollOptCall() {
      throw new FatalInternalException("Query expression: " +
                                       QPT.quote(queryExpression) +
                                       " collOpt() invoked on a " +
                                       getClass().getName() +
                                       " node with result type:" +
                                       getResultType());
    }
       // Throw an exception describing the fact that the notOpt() method was
       // invoked on this object.
    void badNotOptCall() {
      throw new FatalInternalException("Query expression: " +
                                       QPT.quote(queryExpression) +
                                       " notOpt() invoked on a " +
                                       getClass().getName() +
                                       " node with result type:" +
                                       getResultType());
    }
       // Appends instructions that generate either 0 or 1, depending on the
       // outcome of the branch instruction jumpTo.
    Insn branchToBoolean(Insn start,
                         int jumpTo,
                         boolean reverse) {
       // The branch target and the end, respectively.
      InsnTarget yes = new InsnTarget(),
                 done = new InsnTarget();
      // Trace with reverse true: a taken branch jumps to yes and pushes 1, while the fall-through
      // pushes 0 and skips to done. reverse false swaps the two constants, giving the negation of
      // the branch condition, as Relational uses for <= and >=.
      Insn tail = start.append(Insn.create(jumpTo, yes));
      tail = tail.append(Insn.create(reverse ? 3 : 4));    // iconst_0 : iconst_1
      tail = tail.append(Insn.create(167, done));          // goto
      tail = tail.append(yes);
      tail = tail.append(Insn.create(reverse ? 4 : 3));    // iconst_1 : iconst_0
      tail = tail.append(done);
      return tail;
    }
       // Optimize arguments to operators and generate collection objects
       // appropriate for the expressions below this node.
    QueryEvalNode collOpt() {
      // Nodes that can act as a query predicate override this method, so reaching the base version
      // is an internal error.
      badCollOptCall();
      return null;
    }
       // This method should be overridden by classes that actually respond to the
       // collOpt() method. null is returned if there are no indexes to be used.
    IndexDescriptor getIndex(boolean ordered) {
      return null;
    }
       // Reduces the number of nodes in the expression tree and folds operators
       // where possible. Always returns a non-null pointer to an Expr that is
       // equivalent to the current node.
    public abstract Expr getFoldedExpr();
       // Appends instructions that calculate the value of this expression onto
       // the end of the given instructions. If null checking is enabled, then
       // every time a dereference of a field or a method is imminent, the
       // value at the top of the stack is checked for null. If it is null,
       // the generated method returns false.
    abstract Insn getInstructions(Insn tail,
                                  ClassFile cf,
                                  boolean nullChecking);
       // Returns the type of the expression.
    public abstract Class getResultType();
       // Return the "this" class. For a simple field (e.g. "employees") the
       // this class is "this.getClass()". For a select into a class field
       // of another object (e.g. "parent.employees"), the this class is
       // the parent class. For invocations of static methods and static fields,
       // the this is null. For the field "this" (which is just "this") the
       // this class is null.
    public Class getThisClass() {
      return null;
    }
    /**
     * Class name plus hash code in hex. toString methods use it to name child nodes without
     * recursing into them.
     */
    String identityToString() {
      return getClass().getName() + "@" + Integer.toString(hashCode(), 16);
    }
       // Returns true of the expression's value is independent of
       // the elements of the collection.
    abstract boolean isInvariant();
       // Returns an equivalent tree; if applyNot is true, the tree yields the
       // negation of this expression.
    Expr notOpt(boolean applyNot) {
      badNotOptCall();
      return null;
    }
       // Return a reference to the QPT.
    public QPT qpt() {
      // Nodes are inner objects of one QPT; this returns that owner.
      return QPT.this;
    }
    public String toString() {
      // Calls getResultType, which throws on Name nodes and on method selections whose method is
      // not resolved.
      return "isInvariant=" + isInvariant() +
             ", resultType=" + getResultType() +
             ", pos=" + pos;
    }
  }
     // An expression with one operand.
  abstract class UnaryExpr extends Expr {
    /**
     * Replaced in place by folding and promotions. It is null for static member selections.
     */
    Expr op;
    UnaryExpr(int pos, Expr op) {
      super(pos);
      this.op = op;
    }
    public String toString() {
      return "op=" + (op == null ? "null" : op.identityToString()) +
             ", " + super.toString();
    }
  }
     // Operator is of the form <op1> <op> <op2>.
  abstract class BinaryExpr extends Expr {
    /**
     * genericOp is one of the operator codes. operationType is the type the operands are brought
     * to; each subclass constructor sets it, and folding and bytecode choice depend on it. convert
     * may wrap op1 and op2 in Cast nodes.
     */
    final byte genericOp;
    Class operationType;
    Expr op1, op2;
    BinaryExpr(int pos, byte genericOp, Expr op1, Expr op2) {
      super(pos);
      this.genericOp = genericOp;
      this.op1 = op1;
      this.op2 = op2;
    }
       // Converts operand op to the type toType. If op's type is
       // the same as toType, then nothing is done. Returns toType.
    Class convert(Class toType, Expr op) {
      // Chooses which operand to replace by reference identity with op1, so callers must pass op1
      // or op2 itself.
      if (op.getResultType() != toType) {
        Cast cast = new Cast(op.pos, toType, op);
        if (op == op1) {
          op1 = cast;
        }
        else {
          op2 = cast;
        }
      }
      return toType;
    }
       // Applies binary numeric promotions and returns the type the operands
       // should be converted to. See section 5.6.2 of the JLS.
    Class doBinaryNumericPromotions() {
      // Example: int op1 and long op2 pass the double and float tests, then op2Type is long, so
      // op1 is wrapped in a Cast to long and long is returned. byte with short casts both to int.
      Class op1Type = op1.getResultType(),
            op2Type = op2.getResultType();
      if (op1Type == double.class) {
        return convert(double.class, op2);
      }
      if (op2Type == double.class) {
        return convert(double.class, op1);
      }
      if (op1Type == float.class) {
        return convert(float.class, op2);
      }
      if (op2Type == float.class) {
        return convert(float.class, op1);
      }
      if (op1Type == long.class) {
        return convert(long.class, op2);
      }
      if (op2Type == long.class) {
        return convert(long.class, op1);
      }
      convert(int.class, op1);
      return convert(int.class, op2);
    }
    /**
     * True only when neither operand reads the element.
     */
    boolean isInvariant() {
      return op1.isInvariant() && op2.isInvariant();
    }
    abstract String operatorImage();
    /**
     * Prints on one line if the indented text fits in 80 columns; otherwise each operand goes on
     * its own deeper-indented lines with the operator between them in braces.
     */
    void print(PrintWriter writer, int indentation) {
      String self = toPrintString(),
             indentedSelf;
      indentedSelf = indentedString(indentation, self);
      if (indentedSelf.length() > 80) {
        writer.println(indentedString(indentation, "{"));
        op1.print(writer, indentation + 1);
        writer.println(indentedString(indentation, operatorImage()));
        op2.print(writer, indentation + 1);
        writer.println(indentedString(indentation, "}"));
      }
      else {
        writer.println(indentedSelf);
      }
    }
    String toPrintString() {
      return "{" +
             op1.toPrintString() +
             " " +
             operatorImage() +
             " " +
             op2.toPrintString() +
             "}";
    }
    public String toString() {
      return identityToString() +
             ": operator=" + operatorImage() +
             ", op1=" + op1.identityToString() +
             ", op2=" + op2.identityToString() +
             ", operationType=" + operationType +
             ", " + super.toString();
    }
       // Returns true if the types are not the same and cannot be made the
       // same by any of the conversions listed in the JLS cast rules.
    boolean typesMismatched(Class op1Type, Class op2Type) {
      // void on either side is a mismatch before anything else is compared.
      if (op1Type == void.class || op2Type == void.class) {
        return true;
      }
      // Identical types match, which includes two booleans.
      if (op1Type == op2Type) {
        return false;
      }
      if (op1Type == boolean.class || op2Type == boolean.class) {
        return true;
      }
        // The null type matches any reference type.
      if (op1Type == null) {
        return op2Type.isPrimitive();
      }
        // The null type matches any reference type.
      if (op2Type == null) {
        return op1Type.isPrimitive();
      }
      // From here both types are non-null, differ, and neither is boolean. Two primitives match,
      // such as int and double. A primitive against a reference type, such as int and Integer, is
      // a mismatch.
      if (op1Type.isPrimitive()) {
        return !op2Type.isPrimitive();
      }
      if (op2Type.isPrimitive()) {
        return true;
      }
      // Two reference types match when one is assignable to the other, such as String and Object.
      if (op1Type.isAssignableFrom(op2Type) ||
          op2Type.isAssignableFrom(op1Type)) {
        return false;
      }
      return true;
    }
  }
     // Operator with n operands.
  abstract class NaryExpr extends Expr {
    Expr ops[];
    /**
     * Copies the operands from the Vector in order; the Vector is not kept.
     */
    NaryExpr(int pos, Vector collection) {
      super(pos);
      ops = new Expr[collection.size()];
      for (int i = 0; i < ops.length; i++) {
        ops[i] = (Expr)collection.elementAt(i);
      }
    }
    /**
     * Stops at the first operand that reads the element.
     */
    boolean isInvariant() {
      for (int i = 0; i < ops.length; i++) {
        if (!ops[i].isInvariant()) {
          return false;
        }
      }
      return true;
    }
    abstract String operatorImage();
    /**
     * Same layout rule as BinaryExpr.print, with the operator printed between consecutive
     * operands.
     */
    void print(PrintWriter writer, int indentation) {
      String result = toPrintString();
      String resultIndent = indentedString(indentation, result);
      if (resultIndent.length() > 80) {
        writer.println(indentedString(indentation, "{"));
        ops[0].print(writer, indentation + 1);
        for (int i = 1; i < ops.length; i++) {
          writer.println(indentedString(indentation, operatorImage()));
          ops[i].print(writer, indentation + 1);
        }
        writer.println(indentedString(indentation, "}"));
      }
      else {
        writer.println(resultIndent);
      }
    }
    String toPrintString() {
      String result = "{" +
                      ops[0].toPrintString();
      for (int i = 1; i < ops.length; i++) {
        result += " " +
                  operatorImage() +
                  " " +
                  ops[i].toPrintString();
      }
      result += "}";
      return result;
    }
    /**
     * Lists the operands by identity so large subtrees are not printed in full.
     */
    public String toString() {
      StringBuffer result = new StringBuffer(identityToString() +
                                             ": operator=" + operatorImage() +
                                             ", ops={" +
                                             ops[0].identityToString());
      for (int i = 1; i < ops.length; i++) {
        result.append(", " + ops[i].identityToString());
      }
      result.append("}, " +
                    super.toString());
      return result.toString();
    }
  }
     // The conditional operators && and || over any number of boolean
     // operands.
  public class ConditionalAndOr extends NaryExpr {
    /**
     * AND or OR; the constructor checks this.
     */
    int logicalOp;
       // logicalOpcode must be AND or OR.
       // All operands must have the result type boolean.
    public ConditionalAndOr(int pos,
                            int logicalOpcode,
                            Vector collection) {
      super(pos, collection);
      this.logicalOp = logicalOpcode;
      // The positions of all non-boolean operands are collected first, so one error marks every
      // bad operand.
      Vector booleanErrorPositions = new Vector();
      if (logicalOpcode != AND && logicalOpcode != OR) {
        throw new FatalInternalException("Bad ConditionalAndOr operator: " +
                                         logicalOpcode);
      }
      for (int i = 0; i < ops.length; i++) {
        Expr op = ops[i];
        if (op.getResultType() != boolean.class) {
          booleanErrorPositions.addElement(new Integer(op.pos));
        }
      }
      if (booleanErrorPositions.size() != 0) {
        int errorPositions[] = new int[booleanErrorPositions.size()];
        for (int i = 0; i < booleanErrorPositions.size(); i++) {
          errorPositions[i] = ((Integer)booleanErrorPositions.elementAt(i)).intValue();
        }
        error(errorPositions,
              "Operator cannot be applied to non-boolean value");
      }
    }
       // Helper function for collOpt(). Optimizes the ANDed expression and
       // returns appropriate answer.
    QueryEvalNode collAndOpt() {
      QueryEvalNode result;
      Vector predicates = new Vector(5);
      // Example: with x indexed, x == 1 && y > 2 && z instanceof T gives evalNodes [index filter
      // on x] and predicates [y > 2, z instanceof T]. The two predicates become this node's new
      // operands, and retainAll applies them to the index filter.
      Vector evalNodes = groupOperands(predicates);
      if (evalNodes.size() == 0) {
        // No eval node means each operand became a filter over the plain collection; their
        // predicates are applied to the whole collection further down.
        result = new CollectionEvalNode();
      }
      else if (evalNodes.size() == 1) {
        result = (QueryEvalNode)evalNodes.elementAt(0);
      }
      else {
        // Several eval nodes, such as index filters on different paths, are combined by
        // intersection.
        result = new IntersectionEvalNode(evalNodes);
      }
      if (predicates.size() == 0) {
        return result;
      }
      Expr predicatesExpr;
      if (predicates.size() == 1) {
        predicatesExpr = (Expr)predicates.elementAt(0);
      }
      else {
        // With several predicates this node is reused as their conjunction. ops is overwritten
        // with just the predicates, so the operand list differs after collOpt.
        Expr[] predicateExprs = new Expr[predicates.size()];
        for (int i = 0; i < predicates.size(); i++) {
          predicateExprs[i] = (Expr)predicates.elementAt(i);
        }
        ops = predicateExprs;
        predicatesExpr = this;
      }
        // If there was only one QueryEvalNode and it was an
        // IndexFilterEvalNode, then we can optimize away another filter node.
      if (evalNodes.size() == 1 && result instanceof IndexFilterEvalNode) {
        ((IndexFilterEvalNode)result).retainAll(predicatesExpr);
      }
      else {
        result = new FilterEvalNode(result, predicatesExpr);
      }
      return result;
    }
    QueryEvalNode collOpt() {
      // Chooses the helper by logicalOp; both helpers rewrite ops when predicates are grouped.
      return logicalOp == OR ? collOrOpt() : collAndOpt();
    }
       // Helper function for collOpt(). Optimizes the ORed expression and
       // returns appropriate answer.
    QueryEvalNode collOrOpt() {
      QueryEvalNode result = null;
      Vector predicates = new Vector(5);
      // Example: a == 1 || b > 2 with only a indexed gives evalNodes [index filter on a] and
      // predicates [b > 2], so the result is the union of that index filter and a filter over the
      // whole collection that tests b > 2.
      Vector evalNodes = groupOperands(predicates);
      Expr predicatesExpr;
      Expr[] predicateExprs;
      predicateExprs = new Expr[predicates.size()];
      // The predicates of the whole-collection filters are ORed together by reusing this node with
      // ops reduced to them, and that node filters the plain collection.
      if (predicates.size() > 0) {
        for (int i = 0; i < predicates.size(); i++) {
          predicateExprs[i] = (Expr)predicates.elementAt(i);
        }
        ops = predicateExprs;
        predicatesExpr = this;
        QueryEvalNode c1 = new CollectionEvalNode();
        result = new FilterEvalNode(c1, predicatesExpr);
      }
      else if (evalNodes.size() == 1) {
        return (QueryEvalNode)evalNodes.elementAt(0);
      }
      // With no eval nodes the predicate filter built above is the answer.
      if (evalNodes.size() == 0) {
        return result;
      }
       // The filter over the remaining predicates, if any, becomes one more
       // member of the union.
      if (result != null) {
        evalNodes.addElement(result);
      }
      return new UnionEvalNode(evalNodes);
    }
    public Expr getFoldedExpr() {
      Expr result = this;
      int eliminatedOps = 0,
          pos = ops[0].pos;
      // The loop stops once a dominating literal is found: false under AND or true under OR turns
      // the whole node into that literal, so a && false folds to false. Neutral literals, true
      // under AND and false under OR, are nulled out and counted.
      for (int i = 0; i < ops.length && result == this; i++) {
        ops[i] = ops[i].getFoldedExpr();
        if (ops[i] instanceof Literal) {
          boolean value = ((Literal)ops[i]).booleanValue();
          if ((logicalOp == AND && !value) ||
              (logicalOp == OR && value)) {
            result = new Literal(pos, new Boolean(logicalOp == OR));
          }
          else {
            ops[i] = null;
            eliminatedOps++;
          }
        }
      }
      // If each operand was neutral the result is the identity value: true && true folds to true
      // and false || false to false. The literal takes the first operand's position.
      if (eliminatedOps == ops.length) {
         result = new Literal(pos, new Boolean(logicalOp == AND));
      }
      else if (eliminatedOps > 0) {
           // Remove all eliminated operands.
        ops = removeNullElements(ops, eliminatedOps);
      }
      return result;
    }
    Insn getInstructions(Insn tail,
                         ClassFile cf,
                         boolean nullChecking) {
      boolean and = logicalOp == AND;
      final InsnTarget shortCircuitJump = new InsnTarget();
      int jumpCode = and ? 153 : 154;    // ifeq : ifne
      // Trace for AND: the int result of each operand is tested with ifeq, and a 0 jumps to
      // shortCircuitJump, so later operands are skipped. If no branch is taken, 1 is pushed and
      // control goes to done. OR uses ifne with the constants swapped.
      for (int i = 0; i < ops.length; i++) {
        tail = ops[i].getInstructions(tail, cf, nullChecking);
        tail = tail.append(Insn.create(jumpCode, shortCircuitJump));
      }
      tail = tail.append(Insn.create(and ? 4 : 3));    // iconst_1 : iconst_0
      InsnTarget done = new InsnTarget();
      tail = tail.append(Insn.create(167, done));      // goto
      tail = tail.append(shortCircuitJump);
      tail = tail.append(Insn.create(and ? 3 : 4));    // iconst_0 : iconst_1
      tail = tail.append(done);
      return tail;
    }
    public Class getResultType() {
      return boolean.class;
    }
       // Adds the given node (which must be an IndexFilterEvalNode) to the
       // hash table. If it already exists, then it is merged with the
       // existing node, taking into account the logicalOp. The result is
       // placed into the hash table.
    private void groupIndexFilter(Hashtable groups,
                                  IndexFilterEvalNode otherNode) {
      // Example: x > 3 && x < 10 on an indexed x gives two index filters with the same path, which
      // become one node through retainAll; under || they are joined with addAll. The first node
      // stored for a path is kept and changed in place.
      String key = otherNode.getIndexPath();
      IndexFilterEvalNode node = (IndexFilterEvalNode)groups.get(key);
      if (node == null) {
        groups.put(key, otherNode);
      }
      else {
        if (logicalOp == OR) {
          node.addAll(otherNode);
        }
        else {
          node.retainAll(otherNode);
        }
      }
    }
       // Optimizes all operands. Operands that become a plain filter over the
       // whole collection have their predicates appended to the predicates
       // parameter. Returns the remaining eval nodes, with the index filters
       // on the same index path merged and listed first.
    private Vector groupOperands(Vector predicates) {
         // Maps index path strings onto IndexFilterEvalNodes.
      Hashtable indexMap = new Hashtable(5);
         // The other eval nodes.
      Vector products = new Vector(5);
      for (int i = 0; i < ops.length; i++) {
        // collOpt runs on each operand in turn, so nested && and || trees are planned here too.
        QueryEvalNode opCollection = ops[i].collOpt();
        if (opCollection instanceof IndexFilterEvalNode) {
          groupIndexFilter(indexMap, (IndexFilterEvalNode)opCollection);
        }
        else if (opCollection instanceof FilterEvalNode) {
          // A filter over anything but the plain collection, such as over an index result, stays a
          // separate eval node.
          if (!tryGroupPredicate(predicates, (FilterEvalNode)opCollection)) {
            products.addElement(opCollection);
          }
        }
        else {
          products.addElement(opCollection);
        }
      }
      // Index filters come first, in the Hashtable's enumeration order, which the platform leaves
      // unspecified. The other nodes keep the operand order.
      Vector mergedProducts = new Vector(5);
      Enumeration indexedEvalNodes = indexMap.elements();
      while (indexedEvalNodes.hasMoreElements()) {
        mergedProducts.addElement(indexedEvalNodes.nextElement());
      }
      for (int i = 0; i < products.size(); i++) {
        mergedProducts.addElement(products.elementAt(i));
      }
      return mergedProducts;
    }
    /**
     * De Morgan: with applyNot each operand is negated and the operator flipped, so !(a && b)
     * becomes !a || !b. Without it the operands are still normalized in place. The new node's
     * constructor checks again that the operands are boolean.
     */
    Expr notOpt(boolean applyNot) {
      for (int i = 0; i < ops.length; i++) {
        ops[i] = ops[i].notOpt(applyNot);
      }
      if (applyNot) {
        Vector negatedOperands = new Vector();
        for (int i = 0; i < ops.length; i++) {
          negatedOperands.addElement(ops[i]);
        }
        Expr result = new ConditionalAndOr(pos,
                                           logicalOp == OR ? AND : OR,
                                           negatedOperands);
        return result;
      }
      return this;
    }
    /**
     * Returns "||" for any code other than AND; the constructor lets only AND and OR through.
     */
    public String operatorImage() {
      if (logicalOp == AND) {
        return "&&";
      }
      return "||";
    }
       // Removes the null elements from elements and returns the resulting
       // array. numNulls must be exactly the number of null elements.
    Expr[] removeNullElements(Expr[] elements, int numNulls) {
      // Example: [a, null, b] with numNulls 1 gives [a, b]; surviving elements keep their order.
      Expr result[] = new Expr[elements.length - numNulls];
      int newElementsIndex = 0;
      for (int i = 0; i < elements.length; i++) {
        if (elements[i] != null) {
          result[newElementsIndex++] = elements[i];
        }
      }
      return result;
    }
       // If node filters the whole collection, adds its predicate to
       // destination and returns true.
    private boolean tryGroupPredicate(Vector destination,
                                      FilterEvalNode node) {
      QueryEvalNode nodeChild = node.getChild();
      // Qualifies when the filter's child is the plain CollectionEvalNode, so its predicate can be
      // merged with others over the same source.
      if (nodeChild instanceof CollectionEvalNode) {
        Expr predicate = node.getPredicate();
        destination.addElement(predicate);
        return true;
      }
      return false;
    }
  }
     // An expression that may denote an index path.
  public interface Lvalue {
    /**
     * Implemented by member selections, casts and variable references. getIndexString gives the
     * path text from this, or null when the expression cannot name an index.
     */
    IndexDescriptor getIndex(boolean ordered);
    String getIndexString();
    void setIndexString(String indexString);
  }
  abstract class MemberSelect extends UnaryExpr implements Lvalue {
    /**
     * Path text relative to the element, with no leading this., such as dept.name or dept.size(3).
     * It is null when the selection cannot name an index.
     */
    String indexString;
         // Class that declares the selected member.
    Class qualifyingClass;
       // Make sure the operand does not have a primitive type.
    MemberSelect(int pos, Lvalue operand, String member) {
      super(pos, (Expr)operand);
      // A null operand marks a selection from a class, which is how static members are built.
      if (operand == null) {
        return;
      }
      Class type = ((Expr)operand).getResultType();
      if (type.isPrimitive()) {
        error("Illegal member access: " + type + "." + member);
      }
    }
    public QueryEvalNode collOpt() {
      // A boolean member used alone as a predicate, such as active, is rewritten as active ==
      // true, so Equality can look for an unordered index on it.
      if (getResultType() != boolean.class) {
        badCollOptCall();
      }
      Expr equalityExpr = new Equality(pos,
                                       EQ,
                                       this,
                                       new Literal(pos, new Boolean(true)));
      return equalityExpr.collOpt();
    }
    public IndexDescriptor getIndex(boolean ordered) {
      // Needs desirableIndexes from optimize. The path is matched against the query's elementType,
      // not the declaring class, and a found index is also recorded as required.
      String indexPath = getIndexString();
      if (indexPath == null) {
        return null;
      }
      IndexDescriptor descr = findIndex(elementType, indexPath, ordered);
      if (descr != null) {
        requiredIndexes.add(descr);
      }
         // Record the index that would help, whether or not it exists.
      desirableIndexes.add(new IndexDescriptor(elementType,
                                               indexPath,
                                               ordered,
                                               false));
      return descr;
    }
    public String getIndexString() {
      return indexString;
    }
    public Class getThisClass() {
      // A selection directly on this returns its declaring class. Deeper chains defer to the
      // operand, and static selections have none.
      if (op == null) {
        return null;
      }
      if (op instanceof ThisRef) {
        return qualifyingClass;
      }
      return op.getThisClass();
    }
       // Only a member with a boolean value can be negated.
    Expr notOpt(boolean applyNot) {
      if (getResultType() != boolean.class) {
        badNotOptCall();
      }
      if (applyNot) {
        // Negation wraps the member in a logical complement, because a member has no complementary
        // form of its own.
        return new Unary(pos, LOGICAL_COMPLEMENT, this);
      }
      return this;
    }
    public void setIndexString(String indexString) {
      // Example: "this.dept.name" is stored as "dept.name"; a path without the prefix is stored as
      // given.
      this.indexString = indexString.startsWith("this.") ?
                         indexString.substring("this.".length()) : indexString;
    }
  }
     // A field.
  public class FieldSelect extends MemberSelect {
    /**
     * Resolved public field; set by resolveField during construction.
     */
    Field field;
       // This one is for select expressions that have another expression
       // as an operand.
    public FieldSelect(int pos, Lvalue operand, String name) {
      super(pos, operand, name);
      // Starts as the operand's type; resolveField narrows it to the field's declaring class.
      qualifyingClass = ((Expr)operand).getResultType();
      resolveField(name);
    }
       // This one is for a field selected from a class, which must be
       // static.
    public FieldSelect(int pos, Class declaringClass, String name) {
      super(pos, null, name);
      qualifyingClass = declaringClass;
      resolveField(name);
    }
    public Expr getFoldedExpr() {
      return this;
    }
    Insn getInstructions(Insn tail, ClassFile cf, boolean nullChecking) {
      // The field reference names the declaring class found by resolveField, not necessarily the
      // operand's static type.
      String signature = Utilities.getClassSignature(field.getType());
      ConstFieldRef fieldRef =
          cf.pool().addFieldRef(Utilities.getClassVMName(qualifyingClass),
                                field.getName(),
                                signature);
      int modifiers = field.getModifiers();
      if (Modifier.isStatic(modifiers)) {
        tail = tail.append(Insn.create(178, fieldRef));    // getstatic
      }
      else {
        // The receiver is computed first. With null checking, a null receiver makes the generated
        // method return false at once, so the element does not match.
        tail = op.getInstructions(tail, cf, nullChecking);
        if (nullChecking) {
          tail = tail.append(Insn.create(89));             // dup
          final InsnTarget dereference = new InsnTarget();
          tail = tail.append(Insn.create(199, dereference)); // ifnonnull
          tail = tail.append(Insn.create(3));              // iconst_0
          tail = tail.append(Insn.create(172));            // ireturn
          tail = tail.append(dereference);
        }
        // If the declaring class implements the persistence interface, the receiver is duplicated
        // and passed to the static fetch method referenced below before getfield reads the field.
        // The interface Class is loaded once and cached in iPersistentClass.
        if ((iPersistentClass != null ? iPersistentClass :
            (iPersistentClass = classForName("com.zenvenix.IPersistent"))).
          isAssignableFrom(qualifyingClass)) {
             tail = tail.append(Insn.create(89));          // dup
             ConstMethodRef r = cf.pool().addMethodRef("com/zenvenix/ObjectStore",
                                                       "fetch",
                                                       "(Lcom/zenvenix/IPersistent;)V");
             tail = tail.append(Insn.create(184, r));      // invokestatic
           }
        tail = tail.append(Insn.create(180, fieldRef));    // getfield
      }
      return tail;
    }
    public Class getResultType() {
      return field.getType();
    }
    /**
     * A static field has no operand and is invariant. Otherwise the result follows the operand, so
     * a field of this varies and a field of a free variable does not.
     */
    final boolean isInvariant() {
      return op == null || op.isInvariant();
    }
       // Does not yield a node. This method's only purpose is for debugging.
    void print(PrintWriter writer, int indentation) {
      String indentedSelf = indentedString(indentation, toPrintString());
      if (indentedSelf.length() > 80) {
        writer.println(indentedString(indentation, "{"));
        if (op != null && !(op instanceof ThisRef)) {
          op.print(writer, indentation + 1);
          writer.println(indentedString(indentation, "."));
        }
        writer.print(indentedString(indentation + 1,
                                    field.getType().getName() + " "));
        // The declaring class is printed only when it differs from the element type.
        if (!qualifyingClass.getName().equals(elementType.getName())) {
          writer.print(qualifyingClass.getName() + ".");
        }
        writer.println(field.getName());
        writer.println(indentedString(indentation, "}"));
      }
      else {
        writer.println(indentedSelf);
      }
    }
       // Looks up the public field fName of the qualifying class using
       // reflection. A static field drops the operand; a non-static field
       // requires one.
    private void resolveField(String fName) {
      if (qualifyingClass.isPrimitive()) {
        error("Attempt to select field " + QPT.quote(fName) +
              " of the primitive type " + QPT.quote(qualifyingClass.toString()));
      }
      try {
        // getField finds public fields, including inherited ones. A static field drops the
        // operand, so getInstructions emits getstatic without evaluating the operand.
        field = qualifyingClass.getField(fName);
        int modifiers = field.getModifiers();
        if (Modifier.isStatic(modifiers)) {
          op = null;
        }
        else {
          // A non-static field selected from a class has no receiver to read it from.
          if (op == null) {
            error("static reference to non-static field " + QPT.quote(fName));
          }
        }
        // Narrowed to the declaring class, which the field reference in the class file names.
        qualifyingClass = field.getDeclaringClass();
      } catch (NoSuchFieldException ex) {
        error("field " +
              QPT.quote(qualifyingClass.toString() + '.' + fName) +
              " does not exist or is not public");
      }
    }
    String toPrintString() {
      String result = "{";
      int modifiers = field.getModifiers();
      if ((modifiers & Modifier.STATIC) != 0) {
        result += "static ";
      }
      if (op != null && !(op instanceof ThisRef)) {
        result += op.toPrintString() + " . ";
      }
      result += field.getType().getName() + " ";
      if (!qualifyingClass.getName().equals(elementType.getName())) {
        result += qualifyingClass.getName() + ".";
      }
      result += field.getName() +
                "}";
      return result;
    }
    public String toString() {
      return identityToString() +
             ": field=" + field +
             ", qualifyingClass=" + qualifyingClass +
             ", " + super.toString();
    }
  }
     // A method invocation.
  public class MethodSelect extends MemberSelect {
    String methodName;
    Method method;
    /**
     * Argument nodes in source order; numeric ones may be wrapped in Casts to the chosen method's
     * parameter types.
     */
    Expr[] actualArguments;
    /**
     * Resolution happens during construction, so an unknown name or an unfitting argument list
     * throws here.
     */
    public MethodSelect(int pos, Lvalue operand, String methodName, Vector args) {
      super(pos, operand, methodName);
      qualifyingClass = ((Expr)operand).getResultType();
      this.methodName = methodName;
      setActualArguments(args);
      resolveMethod();
    }
       // For a method invoked on a class, which must be static.
    public MethodSelect(int pos, Class declaringClass, String methodName, Vector args) {
      // qualifyingClass is the named class; resolveMethod then requires the chosen method to be
      // static.
      super(pos, null, methodName);
      qualifyingClass = declaringClass;
      this.methodName = methodName;
      setActualArguments(args);
      resolveMethod();
    }
       // Casts numeric arguments to the parameter types of the method.
    private void applyWideningConversions(Class[] argTypes) {
      // Example: for f(long) called with an int argument, the argument becomes a Cast to long so
      // the bytecode pushes a long. Reference parameters are left unchanged.
      Class[] parameterTypes = method.getParameterTypes();
      for (int i = 0; i < parameterTypes.length; i++) {
        if (isNumericType(parameterTypes[i]) && !parameterTypes[i].equals(argTypes[i])) {
          actualArguments[i] = new Cast(actualArguments[i].pos, parameterTypes[i], actualArguments[i]);
        }
      }
    }
       // Returns true if a widening primitive conversion turns from into to.
    private boolean canApplyWideningConversion(Class to, Class from) {
      // Note the argument order: target first. (long, int) is true and (int, long) is false. No
      // source here widens to char or boolean.
      if (from == byte.class) {
        return to == short.class || to == int.class || to == long.class || isFloatingPointType(to);
      }
      if (from == short.class || from == char.class) {
        return to == int.class || to == long.class || isFloatingPointType(to);
      }
      if (from == int.class) {
        return to == long.class || isFloatingPointType(to);
      }
      if (from == long.class) {
        return isFloatingPointType(to);
      }
      if (from == float.class) {
        return to == double.class;
      }
      return false;
    }
    public Expr getFoldedExpr() {
      return this;
    }
    Insn getInstructions(Insn tail, ClassFile cf, boolean nullChecking) {
      // With an operand, the receiver is pushed and null-checked as in FieldSelect. A static
      // method pushes no receiver because resolveMethod cleared op.
      if (op != null) {
        tail = op.getInstructions(tail, cf, nullChecking);
        if (nullChecking) {
          tail = tail.append(Insn.create(89));             // dup
          final InsnTarget dereference = new InsnTarget();
          tail = tail.append(Insn.create(199, dereference)); // ifnonnull
          tail = tail.append(Insn.create(3));              // iconst_0
          tail = tail.append(Insn.create(172));            // ireturn
          tail = tail.append(dereference);
        }
      }
      // Arguments follow the receiver in order, matching the method's parameter list.
      for (int i = 0; i < actualArguments.length; i++) {
        tail = actualArguments[i].getInstructions(tail, cf, nullChecking);
      }
      if (method.getDeclaringClass().isInterface()) {
        // The count passed with invokeinterface is the number of arguments plus one for the
        // receiver.
        tail = tail.append(new InsnInterfaceInvoke(
            cf.pool().addInterfaceMethodRef(Utilities.getClassVMName(method.getDeclaringClass()),
                                            method.getName(),
                                            getMethodSignature()),
            actualArguments.length + 1));
      }
      else {
        ConstMethodRef methodRef =
            cf.pool().addMethodRef(Utilities.getClassVMName(method.getDeclaringClass()),
                                   method.getName(),
                                   getMethodSignature());
           // invokestatic, invokespecial or invokevirtual.
        int opcode = Modifier.isStatic(method.getModifiers()) ? 184 :
                     op instanceof SuperRef ? 183 : 182;
        tail = tail.append(Insn.create(opcode, methodRef));
      }
      return tail;
    }
    private String getMethodSignature() {
      // Builds the descriptor of the resolved method: each parameter's signature from
      // Utilities.getClassSignature in order inside parentheses, then the return type's signature.
      String result = "";
      Class[] parameterTypes = method.getParameterTypes();
      for (int i = 0; i < parameterTypes.length; i++) {
        result += Utilities.getClassSignature(parameterTypes[i]);
      }
      return "(" + result + ")" + Utilities.getClassSignature(method.getReturnType());
    }
    public Class getResultType() {
      // method is null until resolveMethod sets it; until then the node reports void.
      if (method != null) {
        return method.getReturnType();
      }
      return void.class;
    }
    final boolean isInvariant() {
      // Invariant when neither the receiver nor any argument reads the element.
      if (op != null && !op.isInvariant()) {
        return false;
      }
      for (int i = 0; i < actualArguments.length; i++) {
        if (!actualArguments[i].isInvariant()) {
          return false;
        }
      }
      return true;
    }
       // Does not yield a node. This method's only purpose is for debugging.
    void print(PrintWriter writer, int indentation) {
      // Always prints on one line, whatever its length.
      writer.println(indentedString(indentation, toPrintString()));
    }
       // Finds the public method of the qualifying class that best matches
       // the name and the argument types.
    private void resolveMethod() {
      Class[] argTypes = new Class[actualArguments.length];
      for (int i = 0; i < actualArguments.length; i++) {
        argTypes[i] = actualArguments[i].getResultType();
      }
      // getMethods lists the public methods of the class, including inherited ones.
      Method[] methods = qualifyingClass.getMethods();
      Stack candidates = new Stack();
      int sameNameCount = 0;
      // A candidate needs the same name and argument count. Each argument must equal its
      // parameter, be assignable to it, or widen to it, and a null-type argument fits any
      // reference parameter. sameNameCount tells a missing name apart from a call that fits no
      // overload.
      for (int i = 0; i < methods.length; i++) {
        Method candidate = methods[i];
        Class[] parameterTypes = candidate.getParameterTypes();
        if (candidate.getName().equals(methodName) &&
            parameterTypes.length == actualArguments.length) {
          sameNameCount++;
          boolean applicable = true;
          for (int j = 0; j < actualArguments.length && applicable; j++) {
            Class argType = actualArguments[j].getResultType();
            Class paramType = parameterTypes[j];
            if (argType == null ? paramType.isPrimitive() :
                !argType.equals(paramType) &&
                !paramType.isAssignableFrom(argType) &&
                !canApplyWideningConversion(paramType, argType)) {
              applicable = false;
            }
          }
          if (applicable) {
            candidates.push(candidate);
          }
        }
      }
      if (sameNameCount == 0) {
        error(pos, "method does not exist or is not public");
      }
      if (candidates.size() == 0) {
        error(pos, "none of the methods defined in this class are applicable to this invocation.");
      }
      // The most specific applicable candidate is chosen, so f(int) wins over f(long) for an int
      // argument. null means there is no single best candidate.
      method = selectSpecificMethod(candidates);
      if (method == null) {
        error(pos, "the method invocation is ambiguous");
      }
      // Widening casts are added after the choice, against the chosen method's parameters.
      applyWideningConversions(argTypes);
      // A static method drops the receiver so it is not evaluated; a non-static method needs one.
      if (Modifier.isStatic(method.getModifiers())) {
        op = null;
      }
      else if (op == null) {
        error("static reference to non-static method " + QPT.quote(methodName));
      }
      // Narrowed to the declaring class, which the method reference in the class file names.
      qualifyingClass = method.getDeclaringClass();
    }
       // Returns the candidate that is more specific than all the others, or
       // null if there is none.
    private Method selectSpecificMethod(Stack candidates) {
      // A candidate wins when, against every other candidate, its declaring class is a subtype of
      // the other's and each of its parameters equals, is assignable to, or widens to the other's
      // parameter. The first winner in candidate order is returned.
      for (int i = 0; i < candidates.size(); i++) {
        Method candidate = (Method)candidates.elementAt(i);
        Class declaringClass = candidate.getDeclaringClass();
        Class[] parameterTypes = candidate.getParameterTypes();
        boolean mostSpecific = true;
        for (int j = 0; j < candidates.size() && mostSpecific; j++) {
          if (i == j) {
            continue;
          }
          Method other = (Method)candidates.elementAt(j);
          if (!other.getDeclaringClass().isAssignableFrom(declaringClass)) {
            mostSpecific = false;
          }
          else {
            Class[] otherParameterTypes = other.getParameterTypes();
            for (int k = 0; k < parameterTypes.length && mostSpecific; k++) {
              Class paramType = parameterTypes[k];
              Class otherParamType = otherParameterTypes[k];
              if (!paramType.equals(otherParamType) &&
                  !otherParamType.isAssignableFrom(paramType) &&
                  !canApplyWideningConversion(otherParamType, paramType)) {
                mostSpecific = false;
              }
            }
          }
        }
        if (mostSpecific) {
          return candidate;
        }
      }
      return null;
    }
    private void setActualArguments(Vector args) {
      // Copies the Vector in order; the Vector is not kept.
      actualArguments = new Expr[args.size()];
      for (int i = 0; i < args.size(); i++) {
        actualArguments[i] = (Expr)args.elementAt(i);
      }
    }
    String toPrintString() {
      String result = "{";
      if (Modifier.isStatic(method.getModifiers())) {
        result += "static ";
      }
      if (op != null && !(op instanceof ThisRef)) {
        result += op.toPrintString() + " . ";
      }
      result += method.getReturnType().getName() + " ";
      // Omits the class name for methods declared by the element type itself.
      if (!qualifyingClass.getName().equals(elementType.getName())) {
        result += qualifyingClass.getName() + ".";
      }
      result += method.getName() + "(";
      for (int i = 0; i < actualArguments.length; i++) {
        if (i != 0) {
          result += ", ";
        }
        result += actualArguments[i].toPrintString();
      }
      return result + ")}";
    }
    public String toString() {
      // Lists arguments by identity so their subtrees are not printed in full.
      StringBuffer result = new StringBuffer(identityToString() +
                                             "method=" + method +
                                             ", methodName=" + methodName +
                                             ", actualArguments={");
      if (actualArguments.length > 0) {
        result.append(actualArguments[0].identityToString());
        for (int i = 1; i < actualArguments.length; i++) {
          result.append(", " + actualArguments[i].identityToString());
        }
      }
      result.append("}, " + super.toString());
      return result.toString();
    }
  }
     // A literal renders a constant, e.g. <I>12</I>, <I>"Hello"</I>. All
     // constants are stored in objects of type Character, Byte, Short,
     // Integer, Long, Float, Double, Boolean, String or Class. The null
     // literal is stored as Java null and has an unknown (null) type.
  public class Literal extends Expr {
    /**
     * A Boolean, number, Character, String or Class; null is the null literal.
     */
    Object value;
    public Literal(int pos, Object value) {
      super(pos);
      this.value = value;
    }
    boolean booleanValue() {
      // Callers test the value's type first; any other value is an internal error.
      if (value instanceof Boolean) {
        return ((Boolean)value).booleanValue();
      }
      throw new FatalInternalException("Bad type: " + getResultType());
    }
    public QueryEvalNode collOpt() {
      // A non-boolean literal reaches the base collOpt, which throws. True keeps the whole
      // collection. False gives a filter whose predicate is false, so nothing passes.
      if (!(value instanceof Boolean)) {
        super.collOpt();
      }
      if (booleanValue()) {
        return new CollectionEvalNode();
      }
      QueryEvalNode source = new CollectionEvalNode();
      Expr filterExpr = new Literal(pos, new Boolean(false));
      return new FilterEvalNode(source, filterExpr);
    }
       // Formats the contents of value into a viewable string for debugging
       // output.
    String decoratedValueString() {
      // Examples: 5L prints as 5L, 2.5f as 2.5F, a char in single quotes, and an int with no
      // suffix.
      if (value == null) {
        return "null";
      }
      if (value instanceof String) {
        return QPT.quote(value.toString());
      }
      if (value instanceof Class) {
        return "Class " + ((Class)value).getName();
      }
      if (value instanceof Boolean) {
        return "boolean " + value.toString();
      }
      if (value instanceof Byte) {
        return "byte " + value.toString();
      }
      if (value instanceof Character) {
        return "'" + value.toString() + "'";
      }
      if (value instanceof Short) {
        return "short " + value.toString();
      }
      if (value instanceof Integer) {
        return value.toString();
      }
      if (value instanceof Long) {
        return value.toString() + "L";
      }
      if (value instanceof Float) {
        return value.toString() + "F";
      }
      if (value instanceof Double) {
        return value.toString() + "D";
      }
      throw new FatalInternalException("Bad type: " + value);
    }
    double doubleValue() {
      // Integral values narrower than long go through intValue.
      if (value instanceof Long) {
        return ((Long)value).longValue();
      }
      if (value instanceof Float) {
        return ((Float)value).floatValue();
      }
      if (value instanceof Double) {
        return ((Double)value).doubleValue();
      }
      return intValue();
    }
    float floatValue() {
      // A Long or Double is converted with Java's float conversion, which can round away low
      // digits.
      if (value instanceof Long) {
        return ((Long)value).longValue();
      }
      if (value instanceof Float) {
        return ((Float)value).floatValue();
      }
      if (value instanceof Double) {
        return (float)((Double)value).doubleValue();
      }
      return intValue();
    }
    public Expr getFoldedExpr() {
      return this;
    }
    Insn getInstructions(Insn tail, ClassFile cf, boolean nullChecking) {
      if (value == null) {
        tail = tail.append(Insn.create(1));    // aconst_null
        return tail;
      }
      ConstantPool pool = cf.pool();
      if (value instanceof String) {
        tail = tail.append(Insn.create(18, pool.addString((String)value)));    // ldc
        return tail;
      }
      if (value instanceof Class) {
        tail = tail.append(Insn.create(18,
            pool.addClass(Utilities.getClassVMName((Class)value))));          // ldc
        return tail;
      }
      // Primitive literals pick a constant-loading sequence by type. boolean, byte, char, short
      // and int all become int constants; true pushes 1.
      Class type = getResultType();
      if (type == float.class) {
        return tail.append(InsnUtils.floatConstant(((Float)value).floatValue(), pool));
      }
      if (type == double.class) {
        return tail.append(InsnUtils.doubleConstant(((Double)value).doubleValue(), pool));
      }
      if (type == long.class) {
        return tail.append(InsnUtils.longConstant(((Long)value).longValue(), pool));
      }
      int intVal;
      if (type == boolean.class) {
        intVal = ((Boolean)value).booleanValue() ? 1 : 0;
      }
      else if (type == byte.class) {
        intVal = ((Byte)value).byteValue();
      }
      else if (type == char.class) {
        intVal = ((Character)value).charValue();
      }
      else if (type == short.class) {
        intVal = ((Short)value).shortValue();
      }
      else if (type == int.class) {
        intVal = ((Integer)value).intValue();
      }
      else {
        error("Can't have a literal value of type " + type);
        // error throws, so this assignment exists only so the compiler sees intVal set.
        intVal = 0;
      }
      return tail.append(InsnUtils.integerConstant(intVal, pool));
    }
    public Class getResultType() {
      // The null literal has no type and returns null, which the type checks in this class treat
      // as the null type. A Class value reports that class itself as its type.
      if (value == null) {
        return null;
      }
      if (value instanceof String) {
        return stringClass != null ? stringClass :
            (stringClass = classForName("java.lang.String"));
      }
      if (value instanceof Class) {
        return (Class)value;
      }
      if (value instanceof Boolean) {
        return boolean.class;
      }
      if (value instanceof Byte) {
        return byte.class;
      }
      if (value instanceof Character) {
        return char.class;
      }
      if (value instanceof Short) {
        return short.class;
      }
      if (value instanceof Integer) {
        return int.class;
      }
      if (value instanceof Long) {
        return long.class;
      }
      if (value instanceof Float) {
        return float.class;
      }
      if (value instanceof Double) {
        return double.class;
      }
      throw new FatalInternalException("Bad type: " + value);
    }
       // Returns a string that is acceptable as an index string value. The
       // literal must be a String or a primitive.
    String indexStringValue() {
      // Example values: 'a' gives 'a' in single quotes, "x" gives "x" in double quotes, and 12
      // gives 12. These strings are joined into method arguments of index paths.
      if (!(value instanceof String)) {
        if (!getResultType().isPrimitive()) {
          throw new FatalInternalException("Bad type: " + getResultType());
        }
      }
      if (value instanceof Character) {
        return "'" + value.toString() + "'";
      }
      if (value instanceof String) {
        return '\"' + value.toString() + '\"';
      }
      return value.toString();
    }
    int intValue() {
      // Wider values are narrowed by Java casts: Double 3.9 gives 3 and Float -2.7 gives -2.
      // Boolean and String values throw.
      if (value instanceof Byte) {
        return ((Byte)value).byteValue();
      }
      if (value instanceof Character) {
        return ((Character)value).charValue();
      }
      if (value instanceof Short) {
        return ((Short)value).shortValue();
      }
      if (value instanceof Integer) {
        return ((Integer)value).intValue();
      }
      if (value instanceof Long) {
        return (int)((Long)value).longValue();
      }
      if (value instanceof Float) {
        return (int)((Float)value).floatValue();
      }
      if (value instanceof Double) {
        return (int)((Double)value).doubleValue();
      }
      throw new FatalInternalException("Bad type: " + getResultType());
    }
    final boolean isInvariant() {
      return true;
    }
    long longValue() {
      // Floating values truncate toward zero, so Double 2.9 gives 2. Narrower integral values go
      // through intValue.
      if (value instanceof Long) {
        return ((Long)value).longValue();
      }
      if (value instanceof Float) {
        return (long)((Float)value).floatValue();
      }
      if (value instanceof Double) {
        return (long)((Double)value).doubleValue();
      }
      return intValue();
    }
    Expr notOpt(boolean applyNot) {
      // Negating a boolean literal builds the opposite literal, not a complement node.
      if (!(value instanceof Boolean)) {
        badNotOptCall();
      }
      if (applyNot) {
        return new Literal(pos, new Boolean(!booleanValue()));
      }
      return this;
    }
       // Does not yield a node. This method's only purpose is for debugging.
    void print(PrintWriter writer, int indentation) {
      writer.println(indentedString(indentation, "") + toPrintString());
    }
    String stringValue() {
      // The null literal gives null; other non-String values throw.
      if (value instanceof String) {
        return (String)value;
      }
      if (value == null) {
        return null;
      }
      throw new FatalInternalException("Bad type: " + getResultType());
    }
    String toPrintString() {
      return "{" + decoratedValueString() + "}";
    }
    public String toString() {
      return identityToString() +
             ": value=" + decoratedValueString() +
             ", " + super.toString();
    }
  }
  /**
   * A dotted name as parsed, before it is known whether its parts are variables, fields, classes
   * or a method. The resolveTo methods turn it into real nodes, and its other Expr methods throw
   * because an unresolved Name must not stay in the tree.
   */
  public class Name extends Expr {
    Lvalue root;
    /**
     * Identifiers in source order. Resolution removes the parts it uses from the front, and
     * removes the method name from the end.
     */
    Vector members = new Vector(5);
    public Name(int pos, String first) {
      super(pos);
      members.addElement(first);
    }
    /**
     * Continues a name from an already built Lvalue; the position comes from that root, or is
     * UNKNOWN_POS when there is none.
     */
    public Name(Lvalue lvalueRoot, String rest) {
      super(lvalueRoot != null ? ((Expr)lvalueRoot).pos : UNKNOWN_POS);
      root = lvalueRoot;
      if (rest != null) {
        members.addElement(rest);
      }
    }
       // Severs the shortest prefix of members that names a class and returns
       // the Class. Returns null and does not modify members if no class
       // can be found in this way.
    private Class extractMemberPrefixClass(boolean errorIfNotFound) {
      int i;
      String className = null;
      Class startClass = null;
      // Tries longer and longer prefixes but never the whole list, so at least one member remains
      // to select. Example: [p, q, C, f] tries p, p.q, then p.q.C; if p.q.C is found, members 0 to
      // 2 are removed, leaving [f].
      for (i = 0; i < members.size() - 1; i++) {
        className = className == null ? (String)members.elementAt(i) :
                        className + "." +
                        (String)members.elementAt(i);
        startClass = classForNameDefaultingPackage(className);
        if (startClass != null) {
          break;
        }
      }
      if (errorIfNotFound) {
        if (startClass == null) {
          Object identifier = className == null ? members.elementAt(0) :
                                                  className;
          // With a single member the loop does not run, so the message names that member.
          error("the identifier " + quote(identifier) +
                " could not be resolved to a public field, " +
                "package or class name.");
        }
        if (members.size() == i + 1) {
          error("Expected a field identifier, not the class identifier: " +
                className);
        }
      }
      if (startClass != null) {
        // The prefix that named the class, indexes i down to 0, is removed.
        for (int j = i; j >= 0; j--) {
          members.removeElementAt(j);
        }
      }
      return startClass;
    }
    public Expr getFoldedExpr() {
      // A Name must be resolved before folding; reaching this method is an internal error.
      throw new FatalInternalException("Name.getFoldedExpr() was called");
    }
       // Returns the argument list as written in an index string, or null
       // if an argument is not a literal.
    private String getIndexArgsString(Vector args) {
      String result = "";
      // An empty argument list gives "()" so a no-argument method still ends its index path
      // segment with parentheses.
      if (args.size() == 0) {
        return "()";
      }
      for (int i = 0; i < args.size(); i++) {
        Expr e = (Expr)args.elementAt(i);
           // Can only handle literals at this point.
        if (!(e instanceof Literal)) {
          return null;
        }
        Literal l = (Literal)e;
        result += "," + l.indexStringValue();
      }
      // The leading comma of the first argument is cut off, so (3, "x") gives (3,"x") with no
      // spaces.
      return "(" + result.substring(1, result.length()) + ")";
    }
    Insn getInstructions(Insn tail, ClassFile cf, boolean nullChecking) {
      throw new FatalInternalException("Name.getInstructions() was called");
    }
    public Class getResultType() {
      throw new FatalInternalException("Name.getResultType() was called");
    }
    boolean isInvariant() {
      throw new FatalInternalException("Name.isInvariant() was called");
    }
    void print(PrintWriter writer, int indentation) {
      throw new FatalInternalException("Name.print() was called");
    }
       // Resolves the first member as a free variable, a field of this, or a
       // class prefix with a static field, and builds the chain of field
       // selections. Sets the index string when the root has one.
    public Expr resolveToField() {
      // The first identifier is tried as a free variable, then as a public field of the element
      // type (an implicit this), then as a class prefix followed by a static field, which must
      // resolve or error is raised.
      if (root == null) {
        String rootVarName = (String)members.firstElement();
        Class freeVarType = (Class)freeVariables.get(rootVarName);
        if (freeVarType == null) {
          try {
            // On success the first member is kept, so the loop below selects it from this.
            elementType.getField(rootVarName);
            root = new ThisRef(pos);
          } catch (NoSuchFieldException ex) {
            Class declaringClass = extractMemberPrefixClass(true);
            root = new FieldSelect(pos,
                                   declaringClass,
                                   (String)members.firstElement());
            members.removeElementAt(0);
          }
        }
        else {
          root = new FreeVariableRef(pos, rootVarName, freeVarType);
          members.removeElementAt(0);
        }
      }
      Lvalue result = root;
      // Example: dept.name, with dept a public field of the element, gives ThisRef, then
      // FieldSelect dept, then FieldSelect name. The index string this.dept.name is stored as
      // dept.name.
      for (int i = 0; i < members.size(); i++) {
        result = new FieldSelect(pos, result, (String)members.elementAt(i));
      }
      // Free variable roots return null here, and a static field root never had its index string
      // set, so those chains get no index string.
      String rootIndexString = root.getIndexString();
      if (rootIndexString != null) {
        for (int i = 0; i < members.size(); i++) {
          rootIndexString += "." + (String)members.elementAt(i);
        }
        result.setIndexString(rootIndexString);
      }
      return (Expr)result;
    }
       // Resolves the last member as a method invoked with args: on this if
       // there is no qualifier, as a static method if the qualifier names a
       // class, and otherwise on the value of the qualifying fields.
       // Sets the index string when possible.
    public MethodSelect resolveToMethod(java.util.Vector args) {
      // A missing argument list is treated as an empty one.
      if (args == null) {
        args = new java.util.Vector();
      }
      String lastMember = (String)members.lastElement();
      // Example: dept.size(3), when no class is named dept, resolves dept as a field of this,
      // builds the call on it and gets the index string dept.size(3).
      if (root == null) {
        if (members.size() == 1) {
          // A lone method name is called on this.
          root = new ThisRef(pos);
        }
        else {
          // This class lookup raises no error, so a failed lookup leaves members unchanged for
          // field resolution below.
          Class findClass = extractMemberPrefixClass(false);
          if (findClass != null) {
            if (members.size() == 1) {
              // Only the method name remains after the class prefix, so this is a static call such
              // as Math.abs(x), where Math is found through the java.lang default.
              return new MethodSelect(pos, findClass, lastMember, args);
            }
            // Otherwise the next identifier is a static field of the found class, and it becomes
            // the root.
            root = new FieldSelect(pos, findClass, (String)members.elementAt(0));
            members.removeElementAt(0);
          }
        }
      }
         // Remove the method name; the rest are fields.
      members.removeElementAt(members.size() - 1);
      // Remaining identifiers are fields. resolveToField turns them into a selection chain on
      // root, or resolves them from scratch when root is still null, and the chain becomes the
      // receiver.
      if (members.size() != 0) {
        root = (Lvalue)resolveToField();
      }
      MethodSelect result = new MethodSelect(pos, root, lastMember, args);
      String argsString = getIndexArgsString(args),
             rootIndexString = root.getIndexString();
         // If the root's indexString is null or the args list is invalid, then
         // result doesn't have an index string.
      if (argsString != null && rootIndexString != null) {
        // Both the root's index string and literal-only arguments are needed; the method name and
        // argument text are added to the root's path.
        rootIndexString += "." + lastMember;
        result.setIndexString(rootIndexString + argsString);
      }
      return result;
    }
       // Return the Class that this Name refers to.
    public Class resolveToType() {
      String className = (String)members.elementAt(0);
      // The whole name is joined and looked up as one class, with the element's package and then
      // java.lang tried for an undotted name.
      for (int i = 1; i < members.size(); i++) {
        className += "." + (String)members.elementAt(i);
      }
      Class result = classForNameDefaultingPackage(className);
      if (result == null) {
        error(pos, "Class not found: " + className);
      }
      return result;
    }
    public Name select(String field) {
      // Appends one identifier and returns this Name for chaining.
      members.addElement(field);
      return this;
    }
    String toPrintString() {
      throw new FatalInternalException("Name.toPrintString() was called");
    }
    public String toString() {
      return identityToString() +
             ": members=" + members +
             ", " + super.toString();
    }
  }
     // A cast of an operand to a type.
  public class Cast extends UnaryExpr implements Lvalue {
    /**
     * Type the operand is cast to, and the node's result type.
     */
    Class target;
    public Cast(int pos, Class type, Expr operand) {
      super(pos, operand);
      target = type;
      Class sourceClass = operand.getResultType();
      // canCast rejects impossible casts while parsing, such as boolean to int.
      if (!canCast(sourceClass, type)) {
        error("Bad cast from " + quote(sourceClass) + " to " + quote(type));
      }
    }
    public Expr getFoldedExpr() {
      op = op.getFoldedExpr();
      Class opType = op.getResultType();
         // A cast of the null type or to the operand's own type is dropped.
      if (opType == null || opType == target) {
        return op;
      }
      // A cast of a reference operand stays, so getInstructions emits a checkcast.
      if (!opType.isPrimitive()) {
        return this;
      }
         // Fold a cast of a primitive literal.
      if (op instanceof Literal) {
        // Example: (byte)300 becomes the byte literal 44 through intValue and a Java narrowing
        // cast, and (long)2.9 becomes 2L.
        Literal l = (Literal)op;
        if (target == byte.class) {
          return new Literal(pos, new Byte((byte)l.intValue()));
        }
        if (target == short.class) {
          return new Literal(pos, new Short((short)l.intValue()));
        }
        if (target == char.class) {
          return new Literal(pos, new Character((char)l.intValue()));
        }
        if (target == int.class) {
          return new Literal(pos, new Integer(l.intValue()));
        }
        if (target == long.class) {
          return new Literal(pos, new Long(l.longValue()));
        }
        if (target == float.class) {
          return new Literal(pos, new Float(l.floatValue()));
        }
        if (target == double.class) {
          return new Literal(pos, new Double(l.doubleValue()));
        }
      }
      return this;
    }
       // A cast never denotes an index.
    public IndexDescriptor getIndex(boolean ordered) {
      // A cast cannot name an index path, so an expression over a cast result is evaluated by
      // filtering.
      return null;
    }
    public String getIndexString() {
      return null;
    }
    Insn getInstructions(Insn tail, ClassFile cf, boolean nullChecking) {
      tail = op.getInstructions(tail, cf, nullChecking);
      if (!target.isPrimitive()) {
        return tail.append(Insn.create(192,
            cf.pool().addClass(Utilities.getClassVMName(target))));    // checkcast
      }
      else {
        // Sub-int types are reached through int: (short) of a double emits d2i then i2s, and
        // (long) of a byte emits i2l, because a byte is already an int on the stack.
        Class sourceClass = op.getResultType();
        if (target == sourceClass) {
          return tail;
        }
           // Cast to long.
        if (target == long.class) {
          if (sourceClass == float.class) {
            return tail.append(Insn.create(140));    // f2l
          }
          if (sourceClass == double.class) {
            return tail.append(Insn.create(143));    // d2l
          }
          tail = tail.append(Insn.create(133));      // i2l
        }
          // Cast to float.
        else if (target == float.class) {
          if (sourceClass == long.class) {
            return tail.append(Insn.create(137));    // l2f
          }
          if (sourceClass == double.class) {
            return tail.append(Insn.create(144));    // d2f
          }
          tail = tail.append(Insn.create(134));      // i2f
        }
          // Cast to double.
        else if (target == double.class) {
          if (sourceClass == long.class) {
            return tail.append(Insn.create(138));    // l2d
          }
          if (sourceClass == float.class) {
            return tail.append(Insn.create(141));    // f2d
          }
          tail = tail.append(Insn.create(135));      // i2d
        }
          // Cast to int and then to target type.
        else {
          if (sourceClass == long.class) {
            tail = tail.append(Insn.create(136));    // l2i
          }
          else if (sourceClass == float.class) {
            tail = tail.append(Insn.create(139));    // f2i
          }
          else if (sourceClass == double.class) {
            tail = tail.append(Insn.create(142));    // d2i
          }
        }
        // byte, short and char need a final narrowing; an int target stops after the conversion
        // above.
        if (target == byte.class) {
          return tail.append(Insn.create(145));      // i2b
        }
        else if (target == short.class) {
          return tail.append(Insn.create(147));      // i2s
        }
        else if (target == char.class) {
          return tail.append(Insn.create(146));      // i2c
        }
      }
      return tail;
    }
    public Class getResultType() {
      return target;
    }
    boolean isInvariant() {
      return op.isInvariant();
    }
       // Does not yield a node. This method's only purpose is for debugging.
    void print(PrintWriter writer, int indentation) {
      String self = toPrintString();
      // Splits into the cast type and the operand on separate lines when the one-line form exceeds
      // 80 columns.
      String indentedSelf = indentedString(indentation, self);
      if (indentedSelf.length() > 80) {
        writer.println(indentedString(indentation, "{"));
        writer.println(indentedString(indentation,
                                      "(" + target.getName() + ")"));
        op.print(writer, indentation + 1);
        writer.println(indentedString(indentation, "}"));
      }
      else {
        writer.println(indentedSelf);
      }
    }
       // A cast never denotes an index, so setting an index string is an
       // internal error.
    public void setIndexString(String indexString) {
      throw new FatalInternalException("setIndexString(): " +
                                       "invoked on a Cast expression");
    }
    String toPrintString() {
      return "{(" + target.getName() + ") " +
             op.toPrintString() +
             "}";
    }
    public String toString() {
      return identityToString() +
             ": target=" + target +
             ", " + super.toString();
    }
  }
  public class FreeVariableRef extends VariableRef {
    /**
     * Name of the field that holds the variable's value in the generated class.
     */
    final String name;
    final Class type;
    public FreeVariableRef(int pos, String name, Class type) {
      super(pos);
      this.name = name;
      this.type = type;
    }
    /**
     * Has no source position, so errors about this node show no caret.
     */
    public FreeVariableRef(String name, Class type) {
      super(UNKNOWN_POS);
      this.name = name;
      this.type = type;
    }
    public QueryEvalNode collOpt() {
      // A boolean free variable used as a whole predicate becomes a filter over the plain
      // collection. Its type is read again from freeVariables rather than from the stored type.
      Class resultType = (Class)freeVariables.get(name);
      if (resultType != boolean.class) {
        badCollOptCall();
      }
      return new FilterEvalNode(new CollectionEvalNode(), this);
    }
    public Expr getFoldedExpr() {
      return this;
    }
    public String getIndexString() {
      return null;
    }
    Insn getInstructions(Insn tail, ClassFile cf, boolean nullChecking) {
      // Free variables are fields of the generated class, read under the variable's name from the
      // object in local 0. That class must declare such a field with the matching signature.
      tail = tail.append(Insn.create(42));    // aload_0
      ConstantPool pool = cf.pool();
      String rootClass = cf.className().asString(),
             signature = Utilities.getClassSignature(type);
      ConstFieldRef c = pool.addFieldRef(rootClass,
                                         name,
                                         signature);
      tail = tail.append(Insn.create(180, c));    // getfield
      return tail;
    }
    public Class getResultType() {
      return type;
    }
    final boolean isInvariant() {
      // The value is the same for every element, so a comparison against it can use an index on
      // the other side.
      return true;
    }
    Expr notOpt(boolean applyNot) {
      // A negated boolean variable is wrapped in a logical complement.
      if (applyNot) {
        return new Unary(pos, LOGICAL_COMPLEMENT, this);
      }
      return this;
    }
       // Does not yield a node. This method's only purpose is for debugging.
    void print(PrintWriter writer, int indentation) {
      String self = toPrintString(),
             indentedSelf;
      indentedSelf = indentedString(indentation, self);
      writer.println(indentedSelf);
    }
    String toPrintString() {
      return "{Free Variable: " + type.getName() + " " + name + "}";
    }
    public String toString() {
      return identityToString() +
             ": type=" + type +
             ", name=" + name +
             ", " + super.toString();
    }
  }
     // A reference to this, super, an enclosing instance or a free
     // variable.
  abstract class VariableRef extends Expr implements Lvalue {
    VariableRef(int pos) {
      super(pos);
    }
       // There is no index.
    public IndexDescriptor getIndex(boolean ordered) {
      return null;
    }
    abstract public String getIndexString();
    /**
     * Setting a path on a variable is an internal error; only member selections store one.
     */
    public void setIndexString(String indexString) {
      throw new FatalInternalException("setIndexString(): invoked on a VariableRef");
    }
  }
  public class ThisRef extends VariableRef {
    public ThisRef(int pos) {
      super(pos);
    }
    public Expr getFoldedExpr() {
      return this;
    }
    public String getIndexString() {
      // "this" marks the root of an index path; MemberSelect.setIndexString strips it from the
      // full path.
      return "this";
    }
    Insn getInstructions(Insn tail, ClassFile cf, boolean nullChecking) {
      // Local 1 holds the current element in the generated method.
      return tail.append(Insn.create(43));    // aload_1
    }
    public Class getResultType() {
      return elementType;
    }
    final boolean isInvariant() {
      // The element itself varies, so anything computed from it is not invariant.
      return false;
    }
       // Does not yield a node. This method's only purpose is for debugging.
    void print(PrintWriter writer, int indentation) {
      writer.println(indentedString(indentation, toPrintString()));
    }
    public String toPrintString() {
      return "{this}";
    }
    public String toString() {
      return identityToString() +
             ": " + super.toString();
    }
  }
  public class SuperRef extends VariableRef {
    public SuperRef(int pos) {
      super(pos);
    }
    public Expr getFoldedExpr() {
      return this;
    }
    public String getIndexString() {
      // Shares the index root of this, since it refers to the same object.
      return "this";
    }
    Insn getInstructions(Insn tail, ClassFile cf, boolean nullChecking) {
      // Loads the same element as ThisRef; MethodSelect uses invokespecial for calls on it.
      return tail.append(Insn.create(43));    // aload_1
    }
    public Class getResultType() {
      // Resolves members against the element type's superclass.
      return elementType.getSuperclass();
    }
    final boolean isInvariant() {
      return false;
    }
       // Does not yield a node. This method's only purpose is for debugging.
    void print(PrintWriter writer, int indentation) {
      writer.println(indentedString(indentation, toPrintString()));
    }
    String toPrintString() {
      return "{super}";
    }
    public String toString() {
      return identityToString() +
             ": " + super.toString();
    }
  }
  public class DeclaringThisRef extends VariableRef {
    Class declaringClass;
    public DeclaringThisRef(int pos, Class declaringClass) {
      super(pos);
      this.declaringClass = declaringClass;
    }
    public Expr getFoldedExpr() {
      // Not implemented: TBD throws, so these nodes can be neither folded nor compiled.
      TBD("DeclaringThisRef.getFoldedExpr");
      return null;
    }
       // This type of index string is not supported yet, so there is no
       // meaningful answer to this method.
    public String getIndexString() {
      // Null keeps selections on it from getting an index path.
      return null;
    }
    Insn getInstructions(Insn tail, ClassFile cf, boolean nullChecking) {
      TBD("DeclaringThisRef.getInstructions not supported");
      return null;
    }
    public Class getResultType() {
      return declaringClass;
    }
    final boolean isInvariant() {
      return false;
    }
       // Does not yield a node. This method's only purpose is for debugging.
    void print(PrintWriter writer, int indentation) {
      writer.println(indentedString(indentation, toPrintString()));
    }
    public String toPrintString() {
      return "{" + declaringClass.getName() + ".this}";
    }
    public String toString() {
      return identityToString() +
             ": declaringClass=" + declaringClass +
             ", " + super.toString();
    }
  }
  public class Unary extends UnaryExpr {
    /**
     * The operand is promoted first, so byte, char and short operands are ints by the time of the
     * checks below.
     */
    byte genericUnaryOp; // UNARY_MINUS, LOGICAL_COMPLEMENT, BITWISE_COMPLEMENT.
    public Unary(int pos, byte genericUnaryOp, Expr operand) {
      super(pos, operand);
      this.genericUnaryOp = genericUnaryOp;
         // Byte, char and short operands are promoted to int.
      boolean foundError = true;
      op = unaryPromotion(op);
      // Allowed after promotion: ! on boolean, - and ~ on int or long, and - on float or double.
      // Anything else is an error that marks the operator and the operand.
      Class opType = op.getResultType();
      if (opType == boolean.class) {
        if (genericUnaryOp == LOGICAL_COMPLEMENT) {
          foundError = false;
        }
      }
      else if (opType == int.class || opType == long.class) {
        if (genericUnaryOp != LOGICAL_COMPLEMENT) {
          foundError = false;
        }
      }
      else if (opType == float.class || opType == double.class) {
        if (genericUnaryOp == UNARY_MINUS) {
          foundError = false;
        }
      }
      if (foundError) {
        error(new int[] {pos, op.pos}, "Illegal operand for operator");
      }
    }
       // Only a logical complement can be used as a filter.
    QueryEvalNode collOpt() {
      // Only a logical complement gives a boolean predicate; it is evaluated by filtering the
      // whole collection.
      if (genericUnaryOp != LOGICAL_COMPLEMENT) {
        badCollOptCall();
      }
      return new FilterEvalNode(new CollectionEvalNode(), this);
    }
    public Expr getFoldedExpr() {
      Expr result = this;
      // Examples: ~5 folds to -6, -(2L) folds to -2L, and !true folds to false. The folded literal
      // takes the operand's position.
      op = op.getFoldedExpr();
      Class opType = op.getResultType();
      if (op instanceof Literal) {
        Literal lOp = (Literal)op;
        Object opResult = null;
        switch (genericUnaryOp) {
          case BITWISE_COMPLEMENT:
              if (opType == int.class) {
                opResult = new Integer(~lOp.intValue());
              }
              else if (opType == long.class) {
                opResult = new Long(~lOp.longValue());
              }
              else {
                throw new FatalInternalException("Bad type: " + opType);
              }
              break;
          case LOGICAL_COMPLEMENT:
              opResult = new Boolean(!lOp.booleanValue());
              break;
          case UNARY_MINUS:
              if (opType == int.class) {
                opResult = new Integer(-lOp.intValue());
              }
              else if (opType == long.class) {
                opResult = new Long(-lOp.longValue());
              }
              else if (opType == float.class) {
                opResult = new Float(-lOp.floatValue());
              }
              else if (opType == double.class) {
                opResult = new Double(-lOp.doubleValue());
              }
              else {
                throw new FatalInternalException("Bad type: " + opType);
              }
              break;
          default :
              throw new FatalInternalException("Bad op: " + genericUnaryOp);
        }
        result = new Literal(op.pos, opResult);
      }
      return result;
    }
    Insn getInstructions(Insn tail, ClassFile cf, boolean nullChecking) {
      tail = op.getInstructions(tail, cf, nullChecking);
      // The result type is the operand's type, so the opcode follows it.
      Class genericType = getResultType();
        // Generate appropriate unary minus operator.
      if (genericUnaryOp == UNARY_MINUS) {
        if (genericType == byte.class ||
            genericType == short.class ||
            genericType == char.class ||
            genericType == int.class) {
          return tail.append(Insn.create(116));    // ineg
        }
        if (genericType == long.class) {
          return tail.append(Insn.create(117));    // lneg
        }
        if (genericType == float.class) {
          return tail.append(Insn.create(118));    // fneg
        }
        if (genericType == double.class) {
          return tail.append(Insn.create(119));    // dneg
        }
        throw new FatalInternalException("Bad UNARY_MINUS type: " + genericType);
      }
        // Generate code for logical complement. XOR the stack contents with 1.
      if (genericUnaryOp == LOGICAL_COMPLEMENT) {
        if (genericType == boolean.class) {
          // 1 xor 1 gives 0 and 0 xor 1 gives 1.
          tail = tail.append(Insn.create(4));      // iconst_1
          return tail.append(Insn.create(130));    // ixor
        }
        throw new FatalInternalException("Bad LOGICAL_COMPLEMENT type: " + genericType);
      }
        // Generate code to XOR the stack value with -1, the value that
        // gives a bit-wise complement on 2's complement machines.
      if (genericUnaryOp == BITWISE_COMPLEMENT) {
        if (genericType == byte.class ||
            genericType == short.class ||
            genericType == char.class ||
            genericType == int.class) {
          // x xor -1 equals ~x, so 5 gives -6.
          tail = tail.append(Insn.create(2));      // iconst_m1
          return tail.append(Insn.create(130));    // ixor
        }
        if (genericType == long.class) {
          // The long form needs a long -1 constant and lxor.
          tail = tail.append(InsnUtils.longConstant(-1L, cf.pool()));
          return tail.append(Insn.create(131));    // lxor
        }
        throw new FatalInternalException("Bad BITWISE_COMPLEMENT type: " +
                                         genericType);
      }
      throw new FatalInternalException("Bad op: " + genericUnaryOp);
    }
    public Class getResultType() {
      return op.getResultType();
    }
    boolean isInvariant() {
      return op.isInvariant();
    }
       // !!exp --> exp
    Expr notOpt(boolean applyNot) {
      Expr result;
      if (genericUnaryOp != LOGICAL_COMPLEMENT) {
        badNotOptCall();
      }
         // Negating a negation drops the operator.
      if (applyNot) {
        op.notOpt(false);
        result = op;
      }
         // Otherwise push the negation down into the operand.
      else {
        result = op.notOpt(true);
      }
      return result;
    }
       // Does not yield a node. This method's only purpose is for debugging.
    void print(PrintWriter writer, int indentation) {
      // Splits the operator and operand onto separate lines when the one-line form exceeds 80
      // columns.
      String self = toPrintString();
      String indentedSelf = indentedString(indentation, self);
      if (indentedSelf.length() > 80) {
        writer.println(indentedString(indentation, "{"));
        String indentedOp = indentedString(indentation, "");
        writer.print(indentedOp);
        switch (genericUnaryOp) {
          case UNARY_MINUS :
              writer.println("-");
              break;
          case BITWISE_COMPLEMENT :
              writer.println("~");
              break;
          case LOGICAL_COMPLEMENT :
              writer.println("!");
              break;
          default :
              throw new FatalInternalException("Bad op: " + genericUnaryOp);
        }
        op.print(writer, indentation + 1);
        writer.println(indentedString(indentation, "}"));
      }
      else {
        writer.println(indentedSelf);
      }
    }
    String toPrintString() {
      String result = "{";
      switch (genericUnaryOp) {
        case UNARY_MINUS :
            result += "-";
            break;
        case BITWISE_COMPLEMENT :
            result += "~";
            break;
        case LOGICAL_COMPLEMENT :
            result += "!";
            break;
        default :
            throw new FatalInternalException("Bad op: " + genericUnaryOp);
      }
      result += " " + op.toPrintString() + "}";
      return result;
    }
    public String toString() {
      String result = identityToString() + ": operator=";
      switch (genericUnaryOp) {
        case UNARY_MINUS :
            result += "-";
            break;
        case BITWISE_COMPLEMENT :
            result += "~";
            break;
        case LOGICAL_COMPLEMENT :
            result += "!";
            break;
        default :
            throw new FatalInternalException("Bad op: " + genericUnaryOp);
      }
      result += ", " + super.toString();
      return result;
    }
  }
  public class InstanceOf extends Expr {
    Expr op1;
    Class op2;
    public InstanceOf(int pos, Expr op1, Class op2) {
      super(pos);
      this.op1 = op1;
      this.op2 = op2;
      // A null-type left operand is allowed, since a cast from the null type to any class or
      // interface passes.
      Class leftExpressionType = op1.getResultType();
      if (leftExpressionType != null && leftExpressionType.isPrimitive()) {
        error(new int[] {op1.pos, pos},
              "First operand must be a reference type for instanceof");
      }
      if (op2.isPrimitive()) {
        error(pos, "Second operand must be a class name for instanceof");
      }
      // Fails when no value of the left type could be an instance of op2, such as a final class
      // that does not itself implement the tested interface.
      if (!canCast(leftExpressionType, op2)) {
        error(pos, "It is impossible for an expression of type '" +
              leftExpressionType +
              "' to be an instance of '" +
              op2 +
              "'");
      }
    }
    public QueryEvalNode collOpt() {
      // instanceof uses no index; it filters the whole collection.
      return new FilterEvalNode(new CollectionEvalNode(), this);
    }
    public Expr getFoldedExpr() {
      return this;
    }
    Insn getInstructions(Insn tail, ClassFile cf, boolean nullChecking) {
      tail = op1.getInstructions(tail, cf, nullChecking);
      ConstantPool pool = cf.pool();
      // The instanceof instruction leaves 1 or 0, and a null reference gives 0.
      return tail.append(Insn.create(193,
          pool.addClass(Utilities.getClassVMName(op2))));    // instanceof
    }
    public Class getResultType() {
      return boolean.class;
    }
    final boolean isInvariant() {
      // Depends only on the tested value, since the class operand is fixed.
      return op1.isInvariant();
    }
       // A negated instanceof is wrapped in a logical complement.
    Expr notOpt(boolean applyNot) {
      if (applyNot) {
        return new Unary(pos, LOGICAL_COMPLEMENT, this);
      }
      return this;
    }
       // Does not yield a node. This method's only purpose is for debugging.
    void print(PrintWriter writer, int indentation) {
      String self = toPrintString(),
             indentedSelf;
      indentedSelf = indentedString(indentation, self);
      if (indentedSelf.length() > 80) {
        writer.println(indentedString(indentation, "{"));
        op1.print(writer, indentation + 1);
        writer.println(indentedString(indentation, "instanceof"));
        writer.println(indentedString(indentation + 1,
                                      op2.getName()));
        writer.println(indentedString(indentation, "}"));
      }
      else {
        writer.println(indentedSelf);
      }
    }
    String toPrintString() {
      return "{" +
             op1.toPrintString() +
             " instanceof " +
             op2.getName() +
             "}";
    }
    public String toString() {
      return identityToString() +
             ": op1=" + op1.identityToString() +
             ", op2=" + op2.toString() +
             ", " + super.toString();
    }
  }
     // Renders an operator with an ordering relationship: <, >, <= or >=.
  public class Relational extends BinaryExpr {
    public Relational(int pos, byte genericOp, Expr op1, Expr op2) {
      super(pos, genericOp, op1, op2);
      // Starts as op1's type and is replaced below by the promoted type or String.
      operationType = op1.getResultType();
      Class op1Type, op2Type;
      switch (genericOp) {
        case LT :
        case GT :
        case LE :
        case GE :
            op1Type = op1.getResultType();
            op2Type = op2.getResultType();
            if (typesMismatched(op1Type, op2Type)) {
              error(new int [] {op1.pos, pos, op2.pos},
                    "Type mismatch in relational expression; operand types: " +
                    quote(op1Type) + " and " + quote(op2Type));
            }
            // Numeric operands are promoted, so int < long compares as long. Strings, or a string
            // against the null type, compare as String. Anything else, such as boolean, is an
            // error.
            if (isNumericType(op1Type)) {
              operationType = doBinaryNumericPromotions();
            }
               // If both ops are strings or one is a string and the other is
               // the null type or vice-versa...
            else if ((op1Type == (stringClass != null ? stringClass :
                                (stringClass = classForName("java.lang.String"))) &&
                      op2Type == (stringClass != null ? stringClass :
                                (stringClass = classForName("java.lang.String")))) ||
                     (op1Type ==(stringClass != null ? stringClass :
                                 (stringClass = classForName("java.lang.String"))) &&
                      op2Type == null) ||
                     (op1Type == null &&
                      op2Type == (stringClass != null ? stringClass :
                                 (stringClass = classForName("java.lang.String"))))) {
              operationType = stringClass != null ? stringClass :
                                (stringClass = classForName("java.lang.String"));
            }
            else {
              error(new int [] {op1.pos, pos, op2.pos},
                    "Operator cannot be applied to " +
                    quote(op1Type) + " value");
            }
            return;
        default:
            throw new FatalInternalException("Bad relational operator: " +
                                             genericOp);
      }
    }
       // Relational nodes may make use of indexes. If none found, then
       // this expression cannot be optimized.
    QueryEvalNode collOpt() {
      Expr invariant = null, indexed;
      // One side must be invariant, such as the literal in salary > 1000. The other side is asked
      // for an ordered index, since a range needs order. The operator code is passed as written,
      // with the indexed and invariant sides given separately.
      if (op1.isInvariant()) {
        invariant = op1;
      }
      else if (op2.isInvariant()) {
        invariant = op2;
      }
         // If neither half of the predicate is invariant then we cannot
         // do any optimizing other than filtering.
      if (invariant == null) {
        // Two varying sides, such as a < b with both fields of the element, can only be tested
        // element by element.
        QueryEvalNode source = new CollectionEvalNode();
        QueryEvalNode result = new FilterEvalNode(source, this);
        return result;
      }
      else {
        indexed = op1 == invariant ? op2 : op1;
        IndexDescriptor index = indexed.getIndex(true);
        if (index != null) {
          QueryEvalNode result =
              new IndexFilterEvalNode(elementType,
                                      index.elementClass(),
                                      index.pathString(),
                                      indexed,
                                      invariant,
                                      genericOp);
          return result;
        }
      }
         // No index was found. Revert to filtering the whole collection.
      QueryEvalNode source = new CollectionEvalNode();
      QueryEvalNode result = new FilterEvalNode(source, this);
      return result;
    }
       // Returns <0, =0 or >0 depending on whether s1 < s2, s1==s2, or s1>s2.
       // The null ("unknown") value is less than other strings.
    private int compareStrings(String op1, String op2) {
      if (op1 == null) {
        if (op2 == null) {
          return 0;
        }
        return -1;
      }
      if (op2 == null) {
        return 1;
      }
      return op1.compareTo(op2);
    }
    public Expr getFoldedExpr() {
      // Both sides are folded first, so a promotion Cast around a literal has become a plain
      // literal by now. With operationType from the constructor, 3 < 5L folds as longs to true.
      op1 = op1.getFoldedExpr();
      op2 = op2.getFoldedExpr();
      Expr result = this;
      if (op1 instanceof Literal && op2 instanceof Literal) {
        Literal l1 = (Literal)op1,
                l2 = (Literal)op2;
        boolean resultValue = false;
        if (operationType == int.class) {
          int v1 = l1.intValue(),
              v2 = l2.intValue();
          switch (genericOp) {
            case LT:
                resultValue = v1 < v2;
                break;
            case GT:
                resultValue = v1 > v2;
                break;
            case GE:
                resultValue = v1 >= v2;
                break;
            case LE:
                resultValue = v1 <= v2;
                break;
            default:
                throw new FatalInternalException("Bad op: " + genericOp);
          }
        }
        else if (operationType == long.class) {
          long v1 = l1.longValue(),
               v2 = l2.longValue();
          switch (genericOp) {
            case LT:
                resultValue = v1 < v2;
                break;
            case GT:
                resultValue = v1 > v2;
                break;
            case GE:
                resultValue = v1 >= v2;
                break;
            case LE:
                resultValue = v1 <= v2;
                break;
            default :
                throw new FatalInternalException("Bad op: " + genericOp);
          }
        }
        else if (operationType == float.class) {
          float v1 = l1.floatValue(),
                v2 = l2.floatValue();
          switch (genericOp) {
            case LT:
                resultValue = v1 < v2;
                break;
            case GT:
                resultValue = v1 > v2;
                break;
            case GE:
                resultValue = v1 >= v2;
                break;
            case LE:
                resultValue = v1 <= v2;
                break;
            default:
                throw new FatalInternalException("Bad op: " + genericOp);
          }
        }
        else if (operationType == double.class) {
          double v1 = l1.doubleValue(),
                 v2 = l2.doubleValue();
          switch (genericOp) {
            case LT:
                resultValue = v1 < v2;
                break;
            case GT:
                resultValue = v1 > v2;
                break;
            case GE:
                resultValue = v1 >= v2;
                break;
            case LE:
                resultValue = v1 <= v2;
                break;
            default:
                throw new FatalInternalException("Bad op: " + genericOp);
          }
        }
        else if (operationType ==(stringClass != null ? stringClass :
                                    (stringClass = classForName("java.lang.String")))) {
          // String literals compare through compareStrings, where null sorts lowest, so null < "a"
          // folds to true.
          String v1 = l1.stringValue(),
                 v2 = l2.stringValue();
          switch (genericOp) {
            case LT:
                resultValue = compareStrings(v1, v2) < 0;
                break;
            case GT:
                resultValue = compareStrings(v1, v2) > 0;
                break;
            case GE:
                resultValue = compareStrings(v1, v2) >= 0;
                break;
            case LE:
                resultValue = compareStrings(v1, v2) <= 0;
                break;
            default :
                throw new FatalInternalException("Bad op: " + genericOp);
          }
        }
        else {
          throw new FatalInternalException("Bad type: " + operationType);
        }
        // The folded literal takes op1's position.
        result = new Literal(op1.pos, new Boolean(resultValue));
      }
      return result;
    }
    Insn getInstructions(Insn tail, ClassFile cf, boolean nullChecking) {
      tail = op1.getInstructions(tail, cf, nullChecking);
      tail = op2.getInstructions(tail, cf, nullChecking);
      // flipResult true turns a taken branch into 1. For int-like types the if_icmp branch tests
      // the condition directly.
      boolean flipResult = true;
      int opcode;
      if (operationType == byte.class ||
          operationType == short.class ||
          operationType == char.class ||
          operationType == int.class) {
        if (genericOp == LT) {
          opcode = 161;    // if_icmplt
        }
        else if (genericOp == GT) {
          opcode = 163;    // if_icmpgt
        }
        else if (genericOp == LE) {
          opcode = 164;    // if_icmple
        }
        else if (genericOp == GE) {
          opcode = 162;    // if_icmpge
        }
        else {
          throw new FatalInternalException("Bad op: " + genericOp);
        }
      }
      else {
        // Other types first reduce to an int -1, 0 or 1. < and > branch on its sign as written,
        // while <= is computed as not (cmp > 0) and >= as not (cmp < 0), by branching on the
        // opposite sign with flipResult false.
        if (genericOp == LT) {
          opcode = 155;    // iflt
        }
        else if (genericOp == GT) {
          opcode = 157;    // ifgt
        }
        else if (genericOp == LE) {
          opcode = 157;    // ifgt
          flipResult = false;
        }
        else if (genericOp == GE) {
          opcode = 155;    // iflt
          flipResult = false;
        }
        else {
          throw new FatalInternalException("Bad op: " + genericOp);
        }
        if (operationType ==(stringClass != null ? stringClass :
                             (stringClass = classForName("java.lang.String")))) {
          return getStringInstructions(tail, cf, opcode, flipResult);
        }
        else {
          if (operationType == double.class) {
            tail = tail.append(Insn.create(151));    // dcmpg
          }
          else if (operationType == float.class) {
            tail = tail.append(Insn.create(149));    // fcmpg
          }
          else if (operationType == long.class) {
            tail = tail.append(Insn.create(148));    // lcmp
          }
          else {
            throw new FatalInternalException("Bad type: " + operationType);
          }
        }
      }
      tail = branchToBoolean(tail, opcode, flipResult);
      return tail;
    }
    public Class getResultType() {
      return boolean.class;
    }
       // Compares the two strings on the stack, ordering null before any
       // other string, and leaves an int whose sign gives the order. Then
       // branches on it like the numeric comparisons.
    private Insn getStringInstructions(Insn tail, ClassFile cf, int opcode, boolean flipResult) {
        InsnTarget haveOp2 = new InsnTarget();
        InsnTarget haveOp1Only = new InsnTarget();
        InsnTarget haveBoth = new InsnTarget();
        InsnTarget done = new InsnTarget();
        ConstantPool pool = cf.pool();
        // Stack trace with op1 below op2: dup2 copies both and ifnonnull takes the copy of op2. If
        // op2 is null, pop2 drops op2 and op1's copy, leaving op1 to test: 0 if it is null too, 1
        // if not. If op2 is set, ifnonnull on op1's copy leads to compareTo, or else both are
        // dropped and -1 is pushed.
        tail = tail.append(Insn.create(92));               // dup2
        tail = tail.append(Insn.create(199, haveOp2));     // ifnonnull
        tail = tail.append(Insn.create(88));               // pop2
        tail = tail.append(Insn.create(199, haveOp1Only)); // ifnonnull
        tail = tail.append(Insn.create(3));                // iconst_0: both null
        tail = tail.append(Insn.create(167, done));        // goto
        tail = tail.append(haveOp1Only);
        tail = tail.append(Insn.create(4));                // iconst_1
        tail = tail.append(Insn.create(167, done));        // goto
        tail = tail.append(haveOp2);
        tail = tail.append(Insn.create(199, haveBoth));    // ifnonnull
        tail = tail.append(Insn.create(88));               // pop2
        tail = tail.append(Insn.create(2));                // iconst_m1: op1 null
        tail = tail.append(Insn.create(167, done));        // goto
        tail = tail.append(haveBoth);
        tail = tail.append(Insn.create(182,                // invokevirtual
                                       pool.addMethodRef("java/lang/String",
                                                         "compareTo",
                                                         "(Ljava/lang/String;)I")));
        tail = tail.append(done);
        tail = branchToBoolean(tail, opcode, flipResult);
        return tail;
    }
    final boolean isInvariant() {
      return op1.isInvariant() && op2.isInvariant();
    }
       // !(a < b) --> a >= b, and likewise for the other operators.
    Expr notOpt(boolean applyNot) {
      Expr result;
      if (applyNot) {
        int complement = -1;
        switch (genericOp) {
          case GE:
              complement = LT;
              break;
          case LE:
              complement = GT;
              break;
          case GT:
              complement = LE;
              break;
          case LT:
              complement = GE;
              break;
          default:
              throw new FatalInternalException("Bad op: " + genericOp);
        }
        // The new node runs the type checks and promotions again on the same, already promoted
        // operands.
        result = new Relational(pos, (byte)complement, op1, op2);
      }
      else {
        result = this;
      }
      return result;
    }
    /**
     * The operator text as written in the query, used by the print methods.
     */
    String operatorImage() {
      switch (genericOp) {
        case GE :
            return ">=";
        case GT :
            return ">";
        case LE :
            return "<=";
        case LT :
            return "<";
        default :
            throw new FatalInternalException("Bad relational operator: " + genericOp);
      }
    }
  }
     // Renders an operator that yields a numeric or boolean type based on its
     // operands.
  public class Bitwise extends BinaryExpr {
       // genericOp must be AND, OR or XOR.
    public Bitwise(int pos, byte genericOp, Expr op1, Expr op2) {
      super(pos, genericOp, op1, op2);
      switch (genericOp) {
        case AND :
        case OR :
        case XOR :
            Class op1Type = op1.getResultType(),
                  op2Type = op2.getResultType();
            // Example: int & long is promoted to long, while true | false stays boolean and
            // evaluates both sides, unlike ||.
            if (typesMismatched(op1Type, op2Type)) {
              error(new int[] {op1.pos, pos, op2.pos},
                    "Types mismatched in bitwise operation; operand types: " +
                    quote(op1Type) + " and " + quote(op2Type));
            }
               // Types must be boolean or integral.
            if (op1Type != boolean.class && !isIntegralType(op1Type)) {
              error(op1.pos, "Operand must be a boolean or an integral type");
            }
               // Types must be boolean or integral.
            if (op2Type != boolean.class && !isIntegralType(op2Type)) {
              error(op2.pos, "Operand must be a boolean or an integral type");
            }
               // Integral operands are promoted.
            if (op1Type != boolean.class) {
              operationType = doBinaryNumericPromotions();
            }
               // Both types are boolean.
            else {
              operationType = boolean.class;
            }
            return;
        default :
            throw new FatalInternalException("Bad bitwise operator: " + genericOp);
      }
    }
       // A boolean bitwise expression is optimized as a comparison with true.
    public QueryEvalNode collOpt() {
      // A boolean bitwise expression used as a predicate is rewritten as expr == true so it goes
      // through Equality's plan.
      if (getResultType() != boolean.class) {
        badCollOptCall();
      }
      Expr equalityExpr = new Equality(pos,
                                       EQ,
                                       this,
                                       new Literal(pos, new Boolean(true)));
      return equalityExpr.collOpt();
    }
    public Expr getFoldedExpr() {
      Expr result = this;
      // Examples: 6 & 3 folds to 2, 6 ^ 3 to 5, and true ^ true to false. Promotion casts around
      // literals fold first.
      op1 = op1.getFoldedExpr();
      op2 = op2.getFoldedExpr();
      if (op1 instanceof Literal && op2 instanceof Literal) {
        Literal l1 = (Literal)op1,
                l2 = (Literal)op2;
        Object value = null;
        if (operationType == boolean.class) {
          boolean v1 = l1.booleanValue(),
                  v2 = l2.booleanValue(),
                  r = false;
          switch (genericOp) {
            case AND :
                r = v1 & v2;
                break;
            case OR :
                r = v1 | v2;
                break;
            case XOR :
                r = v1 ^ v2;
                break;
          }
          value = new Boolean(r);
        }
        else if (operationType == int.class) {
          int v1 = l1.intValue(),
              v2 = l2.intValue(),
              r = 0;
          switch (genericOp) {
            case AND :
                r = v1 & v2;
                break;
            case OR :
                r = v1 | v2;
                break;
            case XOR :
                r = v1 ^ v2;
                break;
          }
          value = new Integer(r);
        }
        else if (operationType == long.class) {
          long v1 = l1.longValue(),
               v2 = l2.longValue(),
               r = 0;
          switch (genericOp) {
            case AND :
                r = v1 & v2;
                break;
            case OR :
                r = v1 | v2;
                break;
            case XOR :
                r = v1 ^ v2;
                break;
          }
          value = new Long(r);
        }
        else {
          throw new FatalInternalException("Bad type: " + operationType);
        }
        result = new Literal(op1.pos, value);
      }
      return result;
    }
    Insn getInstructions(Insn tail, ClassFile cf, boolean nullChecking) {
      tail = op1.getInstructions(tail, cf, nullChecking);
      tail = op2.getInstructions(tail, cf, nullChecking);
      int opcode;
        // If we have either 2 ints or 2 booleans.
      if (operationType == boolean.class ||
          operationType == byte.class ||
          operationType == short.class ||
          operationType == char.class ||
          operationType == int.class) {
        if (genericOp == AND) {
          opcode = 126;    // iand
        }
        else if (genericOp == OR) {
          opcode = 128;    // ior
        }
        else if (genericOp == XOR) {
          opcode = 130;    // ixor
        }
        else {
          throw new FatalInternalException("Bad op: " + genericOp);
        }
      }
      else if (operationType == long.class) {
        if (genericOp == AND) {
          opcode = 127;    // land
        }
        else if (genericOp == OR) {
          opcode = 129;    // lor
        }
        else if (genericOp == XOR) {
          opcode = 131;    // lxor
        }
        else {
          throw new FatalInternalException("Bad op: " + genericOp);
        }
      }
      else {
        throw new FatalInternalException("Bad type: " + operationType);
      }
      // Booleans use the int instructions, since true and false are 1 and 0 on the stack.
      tail = tail.append(Insn.create(opcode));
      return tail;
    }
    public Class getResultType() {
      return operationType;
    }
    final boolean isInvariant() {
      return op1.isInvariant() && op2.isInvariant();
    }
       // Only a boolean bitwise expression can be negated; the negation is
       // wrapped in a logical complement.
    Expr notOpt(boolean applyNot) {
      // Only a boolean bitwise expression can be negated; the negation is a logical complement
      // around it.
      if (getResultType() != boolean.class) {
        badNotOptCall();
      }
      Expr result;
      if (applyNot) {
        Expr notNode = new Unary(pos, LOGICAL_COMPLEMENT, this);
        result = notNode;
      }
      else {
        result = this;
      }
      return result;
    }
    String operatorImage() {
      switch (genericOp) {
        case (AND) :
            return "&";
        case (OR) :
            return "|";
        case (XOR) :
            return "^";
      }
      throw new FatalInternalException("Bad op: " + genericOp);
    }
  }
  public class PatternMatch extends Expr {
    /**
     * The string to test; the pattern is applied to it by PatternMatcher.match.
     */
    Expr text;
    Expr pattern;
    public PatternMatch(int pos,
                        Expr text,
                        Expr pattern) {
      super(pos);
      this.text = text;
      this.pattern = pattern;
      // Text and pattern must each be a String or the null type.
      if (text.getResultType() != (stringClass != null ? stringClass :
                                  (stringClass = classForName("java.lang.String"))) &&
          text.getResultType() != null) {
        error(text.pos,
              "The operand to the '~~' operator that specified the text to " +
              "match was not a String.");
      }
      if (pattern.getResultType() != (stringClass != null ? stringClass :
                                     (stringClass = classForName("java.lang.String"))) &&
          pattern.getResultType() != null) {
        error(pattern.pos,
              "The pattern operand to the '~~' operator was not a String.");
      }
    }
    QueryEvalNode collOpt() {
      // An index is tried only when the pattern is invariant, such as name ~~ p with p a free
      // variable. The pattern is passed as the bound and MATCH_PATTERN as the operator.
      if (pattern.isInvariant()) {
        IndexDescriptor textIndex = text.getIndex(true);
        if (textIndex != null) {
          QueryEvalNode result =
              new IndexFilterEvalNode(elementType,
                                      textIndex.elementClass(),
                                      textIndex.pathString(),
                                      text,
                                      pattern,
                                      MATCH_PATTERN);
          return result;
        }
      }
      QueryEvalNode source = new CollectionEvalNode();
      QueryEvalNode result = new FilterEvalNode(source, this);
      return result;
    }
    public Expr getFoldedExpr() {
      text = text.getFoldedExpr();
      pattern = pattern.getFoldedExpr();
      // A literal pattern is checked now. With a literal text too, the match is computed into a
      // boolean literal. Otherwise the pattern is parsed only to report syntax errors early, with
      // the caret at pattern.pos plus the offset the parser reports.
      if (pattern instanceof Literal) {
        try {
          String regex = ((Literal)pattern).stringValue();
          if (text instanceof Literal) {
            PatternMatcher matcher = new PatternMatcher(regex);
            Expr lit = new Literal(pos, new Boolean(matcher.match(((Literal)text).stringValue())));
            return lit;
          }
          PatternMatcher.parse(regex);
        } catch (InvalidPatternException ex) {
          error(pattern.pos + ex.errorOffset, ex.getMessage());
        }
      }
      return this;
    }
    Insn getInstructions(Insn tail, ClassFile cf, boolean nullChecking) {
      Insn tail1 = null;
      ConstantPool pool = cf.pool();
      // An invariant pattern gets one matcher per generated object, stored in a private field,
      // created on first evaluation and reused after that. A varying pattern builds a new matcher
      // on each evaluation.
      if (pattern.isInvariant()) {
           // Come up with a name for a field that is not already used.
        int largest = 0;
        Vector fields = cf.fields();
        for (int i = 0, size = fields.size(); i < size; i++) {
          ClassField f = (ClassField)fields.elementAt(i);
          String fName = f.name().asString();
          if (fName.startsWith("patternMatcher")) {
            try {
              int appendix = Integer.parseInt(fName.substring("patternMatcher".length()));
              if (appendix >= largest) {
                largest = appendix + 1;
              }
            } catch (NumberFormatException ex) {
            }
          }
        }
        String fieldName = "patternMatcher" + largest;
        String fieldSignature = "Lcom/zenvenix/util/query/PatternMatcher;";
        cf.addField(new ClassField(ACC_PRIVATE,    // private
                                   pool.addUtf8(fieldName),
                                   pool.addUtf8(fieldSignature),
                                   new AttributeVector()));
        ConstFieldRef fieldRef = pool.addFieldRef(cf.className().asString(),
                                                  fieldName,
                                                  fieldSignature);
           // The matcher is created on first use and kept in the field.
        tail1 = tail.append(Insn.create(42));                    // aload_0
        // Stack trace: the cached matcher is loaded. If it is null, this, a new matcher and its
        // copy are pushed, the pattern string follows, the constructor consumes the copy and the
        // string, and putfield stores the matcher into this. The field is then read again, so the
        // matcher is on the stack on both paths.
        tail1 = tail1.append(Insn.create(180, fieldRef));        // getfield
        InsnTarget noCreate = new InsnTarget();
        tail1 = tail1.append(Insn.create(199, noCreate));        // ifnonnull
        tail1 = tail1.append(Insn.create(42));                   // aload_0
        tail1 = tail1.append(Insn.create(187,                    // new
            pool.addClass("com/zenvenix/util/query/PatternMatcher")));
        tail1 = tail1.append(Insn.create(89));                   // dup
        tail1 = pattern.getInstructions(tail1, cf, nullChecking);
        ConstMethodRef methodRef = pool.addMethodRef("com/zenvenix/util/query/PatternMatcher",
                                                     "<init>",
                                                     "(Ljava/lang/String;)V");
        tail1 = tail1.append(Insn.create(183,                    // invokespecial
                                         methodRef));
        tail1 = tail1.append(Insn.create(181, fieldRef));        // putfield
        tail1 = tail1.append(noCreate);
        tail1 = tail1.append(Insn.create(42));                   // aload_0
        tail1 = tail1.append(Insn.create(180, fieldRef));        // getfield
      }
      else {
        tail1 = tail.append(Insn.create(187,                     // new
            pool.addClass("com/zenvenix/util/query/PatternMatcher")));
        tail1 = tail1.append(Insn.create(89));                   // dup
        tail1 = pattern.getInstructions(tail1, cf, nullChecking);
        ConstMethodRef methodRef = pool.addMethodRef("com/zenvenix/util/query/PatternMatcher",
                                                     "<init>",
                                                     "(Ljava/lang/String;)V");
        tail1 = tail1.append(Insn.create(183, methodRef));       // invokespecial
      }
      // The text is pushed last and match takes it as the argument, leaving the boolean result.
      tail1 = text.getInstructions(tail1, cf, nullChecking);
      ConstMethodRef matchMethodRef = pool.addMethodRef("com/zenvenix/util/query/PatternMatcher",
                                                        "match",
                                                        "(Ljava/lang/String;)Z");
      tail1 = tail1.append(Insn.create(182, matchMethodRef));    // invokevirtual
      return tail1;
    }
    public Class getResultType() {
      return boolean.class;
    }
    boolean isInvariant() {
      // Invariant only when neither the text nor the pattern reads the element.
      return text.isInvariant() && pattern.isInvariant();
    }
    Expr notOpt(boolean applyNot) {
      if (applyNot) {
        return new Unary(pos, LOGICAL_COMPLEMENT, this);
      }
      return this;
    }
    void print(PrintWriter writer, int indentation) {
      // Splits text, operator and pattern onto separate lines when the one-line form exceeds 80
      // columns.
      String self    = toPrintString(),
             indentedSelf;
      indentedSelf = indentedString(indentation, self);
      if (indentedSelf.length() <= 80) {
        writer.println(indentedSelf);
      }
      else {
        writer.println(indentedString(indentation, "{"));
        text.print(writer, indentation + 1);
        writer.println(indentedString(indentation, "~~"));
        pattern.print(writer, indentation + 1);
        writer.println(indentedString(indentation, "}"));
      }
    }
    String toPrintString() {
      return "{" +
             text.toPrintString() +
             " ~~ " +
             pattern.toPrintString() +
             "}";
    }
    public String toString() {
      return identityToString() +
             ": text=" + text.identityToString() +
             ", pattern= " + pattern.identityToString();
    }
  }
     // The arguments are of the form <op1> <op> <op2>.
  public class Shift extends BinaryExpr {
       // genericOp must be in 17..19
    public Shift(int pos, byte genericOp, Expr left, Expr right) {
      super(pos, genericOp, left, right);
      Class op1Type, op2Type;
      switch (genericOp) {
        case LEFT_SHIFT :
        case RIGHT_SHIFT :
        case RIGHT_UNSIGNED_SHIFT :
            op1Type = left.getResultType();
            op2Type = right.getResultType();
            if (!isIntegralType(op1Type)) {
              error(left.pos, "Operand must be an integral type");
            }
            if (!isIntegralType(op2Type)) {
              error(right.pos, "Operand must be an integral type");
            }
            // Each side is promoted on its own, and the result type comes from the left side: long
            // << int is long, and int << long is int.
            op1 = unaryPromotion(left);
            op2 = unaryPromotion(right);
            operationType = op1.getResultType();
            return;
        default :
             throw new FatalInternalException("Bad shift operator: " + genericOp);
      }
    }
    public Expr getFoldedExpr() {
      Expr result = this;
      op1 = op1.getFoldedExpr();
      op2 = op2.getFoldedExpr();
      if (op1 instanceof Literal && op2 instanceof Literal) {
        op1.getResultType();
        Class op2Type = op2.getResultType();
        Literal l1 = (Literal)op1,
              l2 = (Literal)op2;
        // The distance is read as an int or a long and then cast to int. Java uses its low 5 bits
        // for an int shift and 6 for a long shift, so 1 << 33 folds to 2.
        long rhsValue;
        if (op2Type == int.class) {
          rhsValue = l2.intValue();
        }
        else {
          rhsValue = l2.longValue();
        }
        if (operationType == int.class) {
          int leftValue = l1.intValue();
          switch (genericOp) {
            case LEFT_SHIFT :
                result = new Literal(op1.pos, new Integer(leftValue << (int)rhsValue));
                break;
            case RIGHT_SHIFT :
                result = new Literal(op1.pos, new Integer(leftValue >> (int)rhsValue));
                break;
            case RIGHT_UNSIGNED_SHIFT :
                result = new Literal(op1.pos, new Integer(leftValue >>> (int)rhsValue));
          }
        }
        else if (operationType == long.class) {
          long leftValue = l1.longValue();
          switch (genericOp) {
            case LEFT_SHIFT :
                result = new Literal(op1.pos, new Long(leftValue << (int)rhsValue));
                break;
              case RIGHT_SHIFT :
                result = new Literal(op1.pos, new Long(leftValue >> (int)rhsValue));
                break;
              case RIGHT_UNSIGNED_SHIFT :
                result = new Literal(op1.pos, new Long(leftValue >>> (int)rhsValue));
          }
        }
        else {
          throw new FatalInternalException("Bad type: " + operationType);
        }
      }
      return result;
    }
    Insn getInstructions(Insn tail, ClassFile cf, boolean nullChecking) {
      tail = op1.getInstructions(tail, cf, nullChecking);
      tail = op2.getInstructions(tail, cf, nullChecking);
      // Every shift instruction takes an int distance, so a long distance is narrowed first.
      if (op2.getResultType() == long.class) {
        tail = tail.append(Insn.create(136));    // l2i
      }
      int opcode = 0;
      // The opcode follows the left operand's type; the distance is already an int on the stack.
      if (operationType == byte.class ||
          operationType == short.class ||
          operationType == char.class ||
          operationType == int.class) {
        switch (genericOp) {
          case LEFT_SHIFT:
              opcode = 120;    // ishl
              break;
          case RIGHT_SHIFT:
              opcode = 122;    // ishr
              break;
          case RIGHT_UNSIGNED_SHIFT:
              opcode = 124;    // iushr
              break;
        }
      }
      else if (operationType == long.class) {
        switch (genericOp) {
          case LEFT_SHIFT :
              opcode = 121;    // lshl
              break;
          case RIGHT_SHIFT :
              opcode = 123;    // lshr
              break;
          case RIGHT_UNSIGNED_SHIFT :
              opcode = 125;    // lushr
              break;
        }
      }
      else {
        throw new FatalInternalException("Bad type: " + operationType);
      }
      tail = tail.append(Insn.create(opcode));
      return tail;
    }
      public Class getResultType() {
        return operationType;
      }
    final boolean isInvariant() {
      return op1.isInvariant() && op2.isInvariant();
    }
    String operatorImage() {
      switch (genericOp) {
        case (LEFT_SHIFT) :
            return "<<";
        case (RIGHT_SHIFT) :
            return ">>";
        case (RIGHT_UNSIGNED_SHIFT) :
            return ">>>";
      }
      // Unknown codes give null; the constructor admits only the three shift codes.
      return null;
    }
  }
     // Renders the arithmetic operators *, /, %, + and -. The + operator
     // also concatenates strings.
  public class Arithmetic extends BinaryExpr {
       //  genericOp must be in the set 12..16.
    public Arithmetic(int pos, byte genericOp, Expr op1, Expr op2) {
      super(pos, genericOp, op1, op2);
      operationType = op1.getResultType();
      Class op1Type;
      op1Type = op1.getResultType();
      Class op2Type;
      op2Type = op2.getResultType();
      switch (genericOp) {
        case MUL :
        case DIV :
        case REM :
        case ADD :
        case SUB :
            // For +, a String on either side allows any other operand type, such as "n" + true.
            // Without a String both sides must be numeric. The carets mark the offending operand
            // together with the operator.
            if (genericOp == ADD) {
              if (!isNumericType(op1Type) &&
                   op1Type != (stringClass != null ? stringClass :
                               (stringClass = classForName("java.lang.String"))) &&
                   op2Type != (stringClass != null ? stringClass :
                               (stringClass = classForName("java.lang.String")))) {
                error(new int[] {op1.pos, pos},
                      "Type must be numeric or String for this operator");
              }
              else if (!isNumericType(op2Type) &&
                        op1Type != (stringClass != null ? stringClass :
                                    (stringClass = classForName("java.lang.String"))) &&
                        op2Type != (stringClass != null ? stringClass :
                                    (stringClass = classForName("java.lang.String")))) {
                error(new int[] {pos, op2.pos},
                      "Type must be numeric or String for this operator");
              }
            }
            else {
              if (!isNumericType(op1Type)) {
                error(new int[] {op1.pos, pos},
                      "Type must be numeric for this operator");
              }
              else if (!isNumericType(op2Type)) {
                error(new int[] {pos, op2.pos},
                      "Type must be numeric for this operator");
              }
            }
            // Concatenation keeps the operands' own types; the other cases get binary numeric
            // promotion, so int * double computes as double.
            if (op1Type != (stringClass != null ? stringClass :
                            (stringClass = classForName("java.lang.String"))) &&
                op2Type != (stringClass != null ? stringClass :
                            (stringClass = classForName("java.lang.String")))) {
              operationType = doBinaryNumericPromotions();
            }
            else {
              operationType = stringClass != null ? stringClass :
                              (stringClass = classForName("java.lang.String"));
            }
            return;
        default :
             throw new FatalInternalException("Bad arithmetic operator: " + genericOp);
      }
    }
    public Expr getFoldedExpr() {
      Expr result = this;
      op1 = op1.getFoldedExpr();
      op2 = op2.getFoldedExpr();
      if (op1 instanceof Literal && op2 instanceof Literal) {
        Literal l1 = (Literal)op1,
                l2 = (Literal)op2;
        Object value = null;
        // Folding uses Java arithmetic in operationType: 7 / 2 folds to 3 and 7 % -3 to 1. An int
        // or long literal divisor of zero throws ArithmeticException during folding.
        if (operationType == int.class) {
          int v1 = l1.intValue();
          int v2 = l2.intValue();
          int r = 0;
          switch (genericOp) {
            case MUL :
                r = v1 * v2;
                break;
            case DIV :
                r = v1 / v2;
                break;
            case REM :
                r = v1 % v2;
                break;
            case ADD :
                r = v1 + v2;
                break;
            case SUB :
                r = v1 - v2;
          }
          value = new Integer(r);
        }
        else if (operationType == long.class) {
          long v1 = l1.longValue();
          long v2 = l2.longValue();
          long r = 0;
          switch (genericOp) {
            case MUL :
                r = v1 * v2;
                break;
            case DIV :
                r = v1 / v2;
                break;
            case REM :
                r = v1 % v2;
                break;
            case ADD :
                r = v1 + v2;
                break;
            case SUB :
                r = v1 - v2;
          }
          value = new Long(r);
        }
        else if (operationType == float.class) {
          float v1 = l1.floatValue();
          float v2 = l2.floatValue();
          float r = 0;
          switch (genericOp) {
            case MUL :
                r = v1 * v2;
                break;
            case DIV :
                r = v1 / v2;
                break;
            case REM :
                r = v1 % v2;
                break;
            case ADD :
                r = v1 + v2;
                break;
            case SUB :
                r = v1 - v2;
          }
          value = new Float(r);
        }
        else if (operationType == double.class) {
          double v1 = l1.doubleValue();
          double v2 = l2.doubleValue();
          double r = 0;
          switch (genericOp) {
            case MUL :
                r = v1 * v2;
                break;
            case DIV :
                r = v1 / v2;
                break;
            case REM :
                r = v1 % v2;
                break;
            case ADD :
                r = v1 + v2;
                break;
            case SUB :
                r = v1 - v2;
          }
          value = new Double(r);
        }
        else if (operationType == (stringClass != null ? stringClass :
                                  (stringClass = classForName("java.lang.String")))) {
          if (l1.getResultType() == (stringClass != null ? stringClass :
                                     (stringClass = classForName("java.lang.String")))) {
            value = new String(l1.stringValue() + l2.value);
          }
          else {
            value = new String(String.valueOf(l1.value) + l2.stringValue());
          }
        }
        else {
          throw new FatalInternalException("Bad type: " + operationType);
        }
        result = new Literal(op1.pos, value);
      }
      return result;
    }
    Insn getInstructions(Insn tail, ClassFile cf, boolean nullChecking) {
      // String results take the StringBuffer path; the others push both operands and add one typed
      // instruction.
      if (operationType == (stringClass != null ? stringClass :
                           (stringClass = classForName("java.lang.String")))) {
        return getStringInstructions(tail, cf, nullChecking);
      }
      tail = op1.getInstructions(tail, cf, nullChecking);
      tail = op2.getInstructions(tail, cf, nullChecking);
      int opcode = 0;
      if (operationType == byte.class ||
          operationType == short.class ||
          operationType == char.class ||
          operationType == int.class) {
        switch (genericOp) {
          case MUL:
              opcode = 104;    // imul
              break;
          case DIV:
              opcode = 108;    // idiv
              break;
          case REM:
              opcode = 112;    // irem
              break;
          case ADD:
              opcode = 96;     // iadd
              break;
          case SUB:
              opcode = 100;    // isub
              break;
        }
      }
      else if (operationType == long.class) {
        switch (genericOp) {
          case MUL:
              opcode = 105;    // lmul
              break;
          case DIV:
              opcode = 109;    // ldiv
              break;
          case REM:
              opcode = 113;    // lrem
              break;
          case ADD:
              opcode = 97;     // ladd
              break;
          case SUB:
              opcode = 101;    // lsub
              break;
        }
      }
      else if (operationType == float.class) {
        switch (genericOp) {
          case MUL:
              opcode = 106;    // fmul
              break;
          case DIV:
              opcode = 110;    // fdiv
              break;
          case REM:
              opcode = 114;    // frem
              break;
          case ADD:
              opcode = 98;     // fadd
              break;
          case SUB:
              opcode = 102;    // fsub
              break;
        }
      }
      else if (operationType == double.class) {
        switch (genericOp) {
          case MUL:
              opcode = 107;    // dmul
              break;
          case DIV:
              opcode = 111;    // ddiv
              break;
          case REM:
              opcode = 115;    // drem
              break;
          case ADD:
              opcode = 99;     // dadd
              break;
          case SUB:
              opcode = 103;    // dsub
              break;
        }
      }
      else {
        throw new FatalInternalException("Bad type: " + operationType);
      }
      tail = tail.append(Insn.create(opcode));
      return tail;
    }
       // Returns the type the operation performed should be.
    public Class getResultType() {
      return operationType;
    }
       // Generates:
       //     new java/lang/StringBuffer
       //     dup
       //     op1
       //     invokestatic java/lang/String.valueOf(Ljava/lang/Object;)Ljava/lang/String;
       //     invokespecial java/lang/StringBuffer.<init>(Ljava/lang/String;)V
       //     op2
       //     invokevirtual java/lang/StringBuffer.append(Ljava/lang/String;)Ljava/lang/StringBuffer;
       //     invokevirtual java/lang/StringBuffer.toString()Ljava/lang/String;
    private Insn getStringInstructions(Insn tail, ClassFile cf, boolean nullChecking) {
      ConstantPool pool = cf.pool();
      // The buffer starts from String.valueOf(op1) and then String.valueOf(op2) is appended,
      // each valueOf chosen by the operand's type.
      tail = tail.append(Insn.create(187, pool.addClass("java/lang/StringBuffer")));    // new
      tail = tail.append(Insn.create(89));    // dup
      tail = op1.getInstructions(tail, cf, nullChecking);
      // op1's String.valueOf runs before the buffer constructor, which then consumes the new
      // object's copy and that string.
      tail = tail.append(Insn.create(184, valueOf(pool, op1.getResultType())));    // invokestatic
      ConstMethodRef init = 
          pool.addMethodRef("java/lang/StringBuffer",
                            "<init>",
                            "(Ljava/lang/String;)V" );
      tail = tail.append(Insn.create(183, init));             // invokespecial
      tail = op2.getInstructions(tail, cf, nullChecking);
      tail = tail.append(Insn.create(184, valueOf(pool, op2.getResultType())));    // invokestatic
      ConstMethodRef append =
          pool.addMethodRef("java/lang/StringBuffer",
                            "append",
                            "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
      tail = tail.append(Insn.create(182, append));           // invokevirtual
      ConstMethodRef toString =
          pool.addMethodRef("java/lang/StringBuffer",
                            "toString",
                            "()Ljava/lang/String;");
      tail = tail.append(Insn.create(182, toString));         // invokevirtual
      return tail;
    }
    private ConstMethodRef valueOf(ConstantPool pool, Class type) {
      String arg = type == boolean.class ? "Z" : type == char.class ? "C" : type == long.class ? "J"
          : type == float.class ? "F" : type == double.class ? "D" : type != null && type.isPrimitive() ? "I"
          : "Ljava/lang/Object;";
      return pool.addMethodRef("java/lang/String", "valueOf", "(" + arg + ")Ljava/lang/String;");
    }
    final boolean isInvariant() {
      return op1.isInvariant() && op2.isInvariant();
    }
    String operatorImage() {
      switch (genericOp) {
        case MUL:
            return "*";
        case DIV:
            return "/";
        case REM:
            return "%";
        case ADD:
            return "+";
        case SUB:
            return "-";
      }
      return null;
    }
  }
     // Renders the equality operators == and !=.
  public class Equality extends BinaryExpr {
    public Equality(int pos, byte genericOp, Expr op1, Expr op2) {
      super(pos, genericOp, op1, op2);
      if (genericOp != EQ && genericOp != NE) {
        throw new FatalInternalException("Bad equality operator: " + genericOp);
      }
      Class leftOperandType = null,
            rightOperandType = null;
      leftOperandType = op1.getResultType();
      rightOperandType = op2.getResultType();
      if (typesMismatched(leftOperandType, rightOperandType)) {
        error(new int[] {op1.pos, pos, op2.pos},
              "Type mismatch in equality expression; operand types: " +
              quote(leftOperandType) + " and " + quote(rightOperandType));
      }
      // boolean operands compare as boolean, numbers are promoted, strings or a string with null
      // compare as String, and other references fall to Object. Those are compared by identity, so
      // two Integer fields compare as references.
      if (leftOperandType == boolean.class) {
        operationType = boolean.class;
      }
      else if (isNumericType(leftOperandType)) {
        operationType = doBinaryNumericPromotions();
      }
         // If both ops are strings or one is a string and the other is
         // null or vice versa...
      else if ((leftOperandType ==(stringClass != null ? stringClass :
                                   (stringClass = classForName("java.lang.String"))) &&
                rightOperandType ==(stringClass != null ? stringClass :
                                   (stringClass = classForName("java.lang.String")))) ||
               (leftOperandType ==(stringClass != null ? stringClass :
                                   (stringClass = classForName("java.lang.String"))) &&
                rightOperandType == null) ||
               (leftOperandType == null &&
               rightOperandType == (stringClass != null ? stringClass :
                                   (stringClass = classForName("java.lang.String"))))) {
        operationType = stringClass != null ? stringClass :
                        (stringClass = classForName("java.lang.String"));
      }
      else {
        operationType = objectClass != null ? objectClass :
                        (objectClass = classForName("java.lang.Object"));
      }
    }
    QueryEvalNode collOpt() {
      // Equality needs no order, so an unordered index also serves. Otherwise the plan follows
      // Relational.collOpt, and != is passed through with its own code.
      Expr invariant = null,
           indexPath;
      if (op1.isInvariant()) {
        invariant = op1;
      }
      else if (op2.isInvariant()) {
        invariant = op2;
      }
         // If neither half of the predicate is invariant then we cannot
         // do any optimizing other than filtering.
      if (invariant == null) {
        QueryEvalNode source = new CollectionEvalNode();
        QueryEvalNode result = new FilterEvalNode(source, this);
        return result;
      }
      indexPath = op1 == invariant ? op2 : op1;
      IndexDescriptor index = indexPath.getIndex(false);
      if (index != null) {
        QueryEvalNode result =
            new IndexFilterEvalNode(elementType,
                                    index.elementClass(),
                                    index.pathString(),
                                    indexPath,
                                    invariant,
                                    genericOp);
        return result;
      }
         // No index was found. Revert to filtering the whole collection.
      QueryEvalNode source = new CollectionEvalNode();
      QueryEvalNode result = new FilterEvalNode(source, this);
      return result;
    }
    public Expr getFoldedExpr() {
      op1 = op1.getFoldedExpr();
      op2 = op2.getFoldedExpr();
      Expr result = this;
      if (op1 instanceof Literal && op2 instanceof Literal) {
        Literal l1 = (Literal)op1,
                l2 = (Literal)op2;
        boolean resultValue;
        if (operationType == boolean.class) {
          resultValue = l1.booleanValue() == l2.booleanValue();
        }
        else if (operationType == int.class) {
          resultValue = l1.intValue() == l2.intValue();
        }
        else if (operationType == long.class) {
          resultValue = l1.longValue() == l2.longValue();
        }
        else if (operationType == float.class) {
          resultValue = l1.floatValue() == l2.floatValue();
        }
        else if (operationType == double.class) {
          resultValue = l1.doubleValue() == l2.doubleValue();
        }
        else if (operationType ==(stringClass != null ? stringClass :
                                  (stringClass = classForName("java.lang.String")))) {
          // For strings, a null first literal matches only a null second one; otherwise equals is
          // used, so "a" == null folds to false.
          if (l1.getResultType() == null) {
            resultValue = l2.getResultType() == null;
          }
          else {
            resultValue = l1.stringValue().equals(l2.stringValue());
          }
        }
        else if (operationType.isPrimitive()) {
          throw new FatalInternalException("Bad type: " + operationType);
        }
        else {
          // Other reference literals, such as Class values, compare by identity.
          resultValue = l1.value == l2.value;
        }
        // NE reuses the equality computation and negates it.
        if (genericOp == NE) {
          resultValue = !resultValue;
        }
        result = new Literal(op1.pos, new Boolean(resultValue));
      }
      return result;
    }
    Insn getInstructions(Insn tail, ClassFile cf, boolean nullChecking) {
      tail = op1.getInstructions(tail, cf, nullChecking);
      tail = op2.getInstructions(tail, cf, nullChecking);
      int opcode;
      if (genericOp != EQ && genericOp != NE) {
        throw new FatalInternalException("Bad op: " + genericOp);
      }
      if (operationType ==(stringClass != null ? stringClass :
                           (stringClass = classForName("java.lang.String")))) {
        return getStringInstructions(tail, cf);
      }
      if (operationType == boolean.class ||
          operationType == byte.class ||
          operationType == short.class ||
          operationType == char.class ||
          operationType == int.class) {
        opcode = genericOp == EQ ? 159 : 160;    // if_icmpeq : if_icmpne
      }
      else if (!operationType.isPrimitive()) {
        opcode = genericOp == EQ ? 165 : 166;    // if_acmpeq : if_acmpne
      }
      else {
        // long, float and double first reduce to an int -1, 0 or 1, and ifeq or ifne tests it
        // against zero.
        if (operationType == double.class) {
          tail = tail.append(Insn.create(151));  // dcmpg
        }
        else if (operationType == float.class) {
          tail = tail.append(Insn.create(149));  // fcmpg
        }
        else if (operationType == long.class) {
          tail = tail.append(Insn.create(148));  // lcmp
        }
        else {
          throw new FatalInternalException("Unknown operation type: " + operationType);
        }
        opcode = genericOp == EQ ? 153 : 154;    // ifeq : ifne
      }
      tail = branchToBoolean(tail, opcode, true);
      return tail;
    }
       // The result of this expression is always a boolean.
    public Class getResultType() {
      return  boolean.class;
    }
       // If the first string is null, compares the references; otherwise
       // calls String.equals().
    private Insn getStringInstructions(Insn tail, ClassFile cf) {
      InsnTarget op1NotNull = new InsnTarget(),
                 done = new InsnTarget();
      ConstantPool pool = cf.pool();
      // Stack trace with op1 below op2: dup2 and pop leave a copy of op1 on top for ifnonnull. For
      // a null op1 the two references are compared, so the result is true only if op2 is null too.
      // Otherwise op1.equals(op2) runs, and for != its result is flipped by xor with 1.
      tail = tail.append(Insn.create(92));                // dup2
      tail = tail.append(Insn.create(87));                // pop
      tail = tail.append(Insn.create(199, op1NotNull));   // ifnonnull
      tail = branchToBoolean(tail, genericOp == EQ ? 165 : 166, true);    // if_acmpeq : if_acmpne
      tail = tail.append(Insn.create(167, done));         // goto
      tail = tail.append(op1NotNull);
      tail = tail.append(Insn.create(182,                 // invokevirtual
                                     pool.addMethodRef("java/lang/String",
                                                       "equals",
                                                       "(Ljava/lang/Object;)Z")));
      if (genericOp == NE) {
        tail = tail.append(Insn.create(4));               // iconst_1
        tail = tail.append(Insn.create(130));             // ixor
      }
      tail = tail.append(done);
      return tail;
    }
    final boolean isInvariant() {
      return op1.isInvariant() && op2.isInvariant();
    }
       // !(a == b) --> a != b, !(a != b) --> a == b
    Expr notOpt(boolean applyNot) {
      if (applyNot) {
        int complement = -1;
        switch (genericOp) {
          case EQ :
              complement = NE;
              break;
          case NE :
              complement = EQ;
              break;
          default:
              throw new FatalInternalException("Bad op: " + genericOp);
        }
        // The new node runs the type checks and promotions again on the same operands.
        return new Equality(pos, (byte)complement, op1, op2);
      }
      return this;
    }
    String operatorImage() {
      switch (genericOp) {
        case EQ :
            return "==";
        case NE :
            return "!=";
      }
      throw new FatalInternalException("Bad op: " + genericOp);
    }
  }
     // Represents an operator that renders either the minimum or the maximum
     // of its 2 arguments.
  public class MinOrMax extends BinaryExpr {
       // genericOp may be only MIN or MAX.
    public MinOrMax(int pos, byte genericOp, Expr op1, Expr op2) {
      super(pos, genericOp, op1, op2);
      if (genericOp != MIN && genericOp != MAX) {
        throw new FatalInternalException("Bad op: " + genericOp);
      }
      Class op1Type, op2Type;
      op1Type = op1.getResultType();
      op2Type = op2.getResultType();
      // Strings, or a string with the null type, select the string helpers. Other operand types
      // must match and be numeric and are promoted, so min(int, long) works in long.
      if (op1Type == (stringClass != null ? stringClass :
                     (stringClass = classForName("java.lang.String"))) &&
          op2Type ==(stringClass != null ? stringClass :
                     (stringClass = classForName("java.lang.String"))) ||
          (op1Type ==(stringClass != null ? stringClass :
                      (stringClass = classForName("java.lang.String"))) &&
           op2Type == null) ||
          (op1Type == null &&
           op2Type ==(stringClass != null ? stringClass :
                      (stringClass = classForName("java.lang.String"))))) {
        operationType = stringClass != null ? stringClass :
                        (stringClass = classForName("java.lang.String"));
      }
      else if (typesMismatched(op1Type, op2Type)) {
        error(new int[] {op1.pos, pos, op2.pos},
              "Types mismatched in this operation; operand types: " +
              quote(op1Type) + " and " + quote(op2Type));
      }
      else if (isNumericType(op1Type) ||
               op1Type ==(stringClass != null ? stringClass :
                          (stringClass = classForName("java.lang.String")))) {
        operationType = doBinaryNumericPromotions();
      }
      else {
        error(new int[] {op1.pos, pos},
              "Type must be numeric or String for this operator");
      }
    }
    public Expr getFoldedExpr() {
      // The types are read before folding, and only two int operands fold: min(3, 7) folds to 3,
      // while min(3L, 7L) stays a node.
      Class op1Type = op1.getResultType(),
            op2Type = op2.getResultType();
      op1 = op1.getFoldedExpr();
      op2 = op2.getFoldedExpr();
      Expr result = this;
      if (op1 instanceof Literal && op2 instanceof Literal) {
        Literal l1 = (Literal)op1,
                l2 = (Literal)op2;
        if (op1Type == int.class && op2Type == int.class) {
          int int1 = l1.intValue();
          int int2 = l2.intValue();
          result = new Literal(pos,
                               new
                               Integer(genericOp == MIN ? int1 < int2 ? int1 : int2 :
                                                          int1 > int2 ? int1 : int2));
        }
      }
      return result;
    }
    Insn getInstructions(Insn tail, ClassFile cf, boolean nullChecking) {
      tail = op1.getInstructions(tail, cf, nullChecking);
      tail = op2.getInstructions(tail, cf, nullChecking);
      ConstantPool pool = cf.pool();
      // String min and max call this class's static minString and maxString from generated code,
      // so those methods must keep the names and signatures used here.
      if (operationType == (stringClass != null ? stringClass :
                           (stringClass = classForName("java.lang.String")))) {
        ConstMethodRef r = pool.addMethodRef("com/zenvenix/util/query/QPT",
                                             genericOp == MIN ? "minString" : "maxString",
                                             "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
          tail = tail.append(Insn.create(184, r));    // invokestatic
      }
      else {
        String signature;
        // byte, short and char values are ints on the stack and use the int overload of Math.min
        // or Math.max.
        if (operationType == byte.class ||
            operationType == short.class ||
            operationType == char.class ||
            operationType == int.class) {
          signature = "(II)I";
        }
        else if (operationType == long.class) {
          signature = "(JJ)J";
        }
        else if (operationType == float.class) {
          signature = "(FF)F";
        }
        else if (operationType == double.class) {
          signature = "(DD)D";
        }
        else {
          throw new FatalInternalException("Bad type: " + operationType);
        }
        ConstMethodRef r = pool.addMethodRef("java/lang/Math",
                                             genericOp == MIN ? "min" : "max",
                                             signature);
        tail = tail.append(Insn.create(184, r));      // invokestatic
      }
      return tail;
    }
    public Class getResultType() {
      return operationType;
    }
    final boolean isInvariant() {
      return op1.isInvariant() && op2.isInvariant();
    }
    String operatorImage() {
      // The operator prints as a name, since min and max have no symbol.
      return genericOp == MIN ? "min" : "max";
    }
  }
}
