package com.zenvenix.util.query;

import com.zenvenix.util.CharIterator;
import com.zenvenix.util.IndexIterator;
import com.zenvenix.util.IndexMap;
import com.zenvenix.util.OSHashSet;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

/**
This QueryEvalNode implements a retrieval of the contents of 
an indexed collection. The contents typically are filtered according
to keyed ranges or discrete values of the index; there may be any
number of ranges specified. Other predicates may optionally be 
evaluated at the discretion of the node in order to further
filter the contents.

@see QueryEvalNode
@see QPT
 */
//////////////////////////////////////////////////////////////////////////////

public final
class IndexFilterEvalNode extends QueryEvalNode {
  //////////////////////////////////////////////////////////////////////////////

  static final String UNBOUND_HIGH =
    new String("[UNBOUND_HIGH]");     // for instance equality comparison

  /**
   * Both sentinels are built with new String, so they are distinct objects from any equal literal
   * or key and are recognised only by identity. compareKeys ranks UNBOUND_LOW below and
   * UNBOUND_HIGH above every key. A real key spelled the same way is compared as an ordinary
   * string.
   */
  static final String UNBOUND_LOW =
    new String("[UNBOUND_LOW]");

  /** The type contained in the index.
   */
  private Class elementType;

  /** The path of the indexed field.
   */
  private String indexPath;

  /** The operand expression whose value is the index key.
    */
  private QPT.Expr indexOperand;

  /** The key ranges: UnboundRange objects before binding,
   BoundRange objects after binding.
   */
  Vector ranges = new Vector();

  /** The index that will be seeked when this node is executed.
   */
  IndexMap index;

  /** The index of the method that extracts the key from an element.
   */
  private int fieldIndex = -1;

  /** The generated methods used to evaluate the key field,
   the range boundaries and the predicates.
   */
  Methods methods;

  /** The query parse tree that the range expressions belong to.
   */
  QPT qpt;

  /** Count of index lookups, for statistics reporting.
   */
  int lookups;

  //////////////////////////////////////////////////////////////////////////////

  static Class stringClass;
  /**
   * These Class objects are loaded on first use and cached; a concurrent first use at worst stores
   * the same Class object twice.
   */
  static Class patternMatcherClass;
  static Class indexFilterEvalNodeClass;

  //////////////////////////////////////////////////////////////////////////////

  /**
    This private constructor produces a bound from an unbound IndexFilterEvalNode.
    Performs the binding pursuant to the spec on {@link #bindInternal}.
    */
  private IndexFilterEvalNode( IndexFilterEvalNode unboundNode
                             , FreeVariableBindings bindings
                             , Collection collection
                             , Methods methods
                             )
    {
      minSize = 0;
      maxSize = collection.size();
      elementType = unboundNode.elementType;
      indexPath = unboundNode.indexPath;
      // Binding needs an IndexedCollection; any other collection, like a missing index, is a fatal
      // internal error.
      if (!(collection instanceof com.zenvenix.util.IndexedCollection))
      { throw new com.zenvenix.FatalInternalException("Collection is not indexed"); }
      Class t = stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"));
      boolean forceUseIndex = elementType.isPrimitive() || elementType == t;
      index = ((com.zenvenix.util.IndexedCollection) collection).getSuperIndex (elementType, indexPath, forceUseIndex);
      if (index == null) { throw new com.zenvenix.FatalInternalException("Index not found"); }

      // fieldIndex and the range indices were assigned by computeMethodsInternal for this same
      // methods object, so computing the methods must precede binding.
      fieldIndex = unboundNode.fieldIndex;
      this.methods = methods;
      this.qpt = unboundNode.qpt;

      // Each UnboundRange is evaluated into a BoundRange of this node, turning its expressions
      // into concrete key values.
      Enumeration e = unboundNode.ranges.elements();
      while (e.hasMoreElements())
      { UnboundRange unboundRange = (UnboundRange) e.nextElement();
        ranges.addElement (unboundRange.bind (this));
      }

      // Sort the ranges by their low key, using a bubble sort.

      int size = ranges.size();
      // NodeIterator depends on ranges ordered by ascending low key. It stops testing at the first
      // range whose low is above the current key, and it re-seeks to the first remaining range's
      // low. Bubble sort is stable, and compareTo puts an inclusive low before an exclusive one,
      // e.g. [> 5, > 2, >= 5] sorts to [> 2, >= 5, > 5].
      for (int i = 0; i < size - 1; i++)
      { for (int k = size - 1; k > i; k--)
        { BoundRange r1 = (BoundRange) ranges.elementAt (k);
          BoundRange r0 = (BoundRange) ranges.elementAt (k - 1);
          if (r1.compareTo (r0) < 0)
          { ranges.setElementAt (r1, k - 1);
            ranges.setElementAt (r0, k);
        } }
      }
    }

  //////////////////////////////////////////////////////////////////////////////

  /**
    Create a QueryNode representing one term in a Boolean filter expression.
    The term asserts that {@code operand.compare(comparand)} is true;
    in other words, the left-hand operand of the compare
    is {@code operand} and the right-hand operand of the compare
    is {@code comparand}. We create the ranges representing the
    set of index keys satisfying the given term.
   */
  public
  IndexFilterEvalNode( Class operandType
                     , Class elementType
                     , String indexPath
                     , QPT.Expr indexOperand
                     , QPT.Expr comparand
                     , byte operation)
    { super();
      this.elementType = elementType;
      this.indexPath = indexPath;
      this.indexOperand = indexOperand;
      this.qpt = comparand.qpt();
      // Operation NE becomes two ranges, keys below the comparand and keys above it. Their union
      // excludes only keys equal to it.
      if (operation == QPT.NE)
      { ranges.addElement (new UnboundRange (comparand, QPT.LT));
        ranges.addElement (new UnboundRange (comparand, QPT.GT));
      }
      else
      { ranges.addElement (new UnboundRange (comparand, operation));
      }

      // The instanceof predicate is added after the ranges exist, because retainAll(QPT.Expr)
      // attaches it to each range already in the vector; with no ranges it would have no effect.
      if (!elementType.equals(operandType))
      {
        // The indexed type differs from the operand type: keep only
        // the elements that are instances of the operand type.

        QPT.Expr instanceOfOperandType =
          qpt.new
            InstanceOf
              (indexOperand.pos,
               qpt.new ThisRef(indexOperand.pos),
               operandType
              );

        retainAll (instanceOfOperandType);
      }
    }

  //////////////////////////////////////////////////////////////////////////////

  public void addAll (IndexFilterEvalNode filter)
    {
      // Both nodes must be METHODS_NOT_COMPUTED, the state every range-editing method here requires.
      assertState (METHODS_NOT_COMPUTED);
      filter.assertState (METHODS_NOT_COMPUTED);
      if (filter.elementType != elementType ||
          !filter.indexPath.equals (indexPath))
          { throw new com.zenvenix.FatalInternalException ("Node uses different index"); }
      // Union: the other node's range objects are appended as they are, not copied, so a later
      // retainAll on either node changes the ranges of both.
      Enumeration ranges = filter.ranges.elements();
      while (ranges.hasMoreElements()) this.ranges.addElement (ranges.nextElement());
    }

  //////////////////////////////////////////////////////////////////////////////

  protected
  QueryEvalNode
  bindInternal( FreeVariableBindings bindings
              , Collection collection
              , Methods methods
              )
    { return new IndexFilterEvalNode (                  // see constructor
                                      this              // pass this.fields, don't change
                                     ,bindings, collection     // these are bindInternal parms
                                     ,methods           // these are computed by computeMethods
                                     );
    }

    /**
     * ClassNotFoundException is rethrown as the unchecked NoClassDefFoundError, so the lazy class
     * caches can be filled inside expressions.
     */
    static Class
    loadClass (String theName) {
        try { return Class.forName(theName); }
        catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }

  //////////////////////////////////////////////////////////////////////////////

  protected
  void collectStatisticsInternal
      (QueryEvalTree tree)
    { tree.indexLookups += lookups;
    }

  //////////////////////////////////////////////////////////////////////////////

  static
  int compareKeys (Object a, Object b)
    { if (a == b || (a != null && a.equals (b))) return 0;
      else if (a == UNBOUND_LOW || b == UNBOUND_HIGH) return -1;
      else if (a == UNBOUND_HIGH || b == UNBOUND_LOW) return 1;
      else if (a == null)
      { if (b instanceof String) return -1;
        else throw new com.zenvenix.FatalInternalException ("Null in non-string query node");
      } else if (b == null)
      { if (a instanceof String) return 1;
        else throw new com.zenvenix.FatalInternalException ("Null in non-string query node");
      } else if (a instanceof String)
      { return ((String) a).compareTo ((String) b);
      } else if (a instanceof Integer)
      { int ai = ((Integer) a).intValue();
        // The second key must be the same wrapper type as the first; a mixed pair such as Integer
        // and Long fails the cast with ClassCastException.
        int bi = ((Integer) b).intValue();
        if (ai < bi) return -1;
        else if (ai > bi) return 1;
        else return 0;  /* a == b */
      } else if (a instanceof Long)
      { long al = ((Long) a).longValue();
        long bl = ((Long) b).longValue();
        if (al < bl) return -1;
        else if (al > bl) return 1;
        else return 0;  /* a == b */
      } else if (a instanceof Float)
      { float af = ((Float) a).floatValue();
        // When equals fails but neither < nor > holds, the result is 0, e.g. NaN against 3.0f, or
        // 0.0f against -0.0f; doubles behave the same way.
        float bf = ((Float) b).floatValue();
        if (af < bf) return -1;
        else if (af > bf) return 1;
        else return 0;  /* a == b */
      } else if (a instanceof Double)
      { double ad = ((Double) a).doubleValue();
        double bd = ((Double) b).doubleValue();
        if (ad < bd) return -1;
        else if (ad > bd) return 1;
        else return 0;  /* a == b */
      }
      // Unequal keys of any other type compare as greater in either argument order. Ordering and
      // empty-range tests are therefore meaningful only for String, Integer, Long, Float and
      // Double keys.
      return 1; // not equal and uncomparable
    }

  //////////////////////////////////////////////////////////////////////////////

  // See Node.computeMethods

  protected
  void computeMethodsInternal(MethodsGenerator generator) {

      // This node determines a key to use for getting at index values,
      // and a continuous range of index keys from which we'll get the
      // actual index values.  First get the getField() method for
      // extracting the index key.

      QPT.Expr getField;

      try {

        // The key extractor is a separate query tree rooted at elementType and following
        // indexPath, the same pair used to find the index.
        getField = (new QPT (elementType, indexPath, null, QPT.INDEX_TREE)).getRoot();
      }

      catch (QueryException e) {

        // A path that fails to parse here is treated as an internal error, not as a user query
        // error.
        throw new com.zenvenix.FatalInternalException (e.toString());
      }

      // getKey relies on this index; it stays -1 until this runs.
      fieldIndex = generator.addGetField (getField);

      // Finally get the methods for all the range bound expressions

      Enumeration e = ranges.elements();
      // Each range records the method indices of its bound, pattern and predicate expressions.
      // BoundRange reads them back, so this must run before bindInternal.
      while (e.hasMoreElements())
      { UnboundRange r = (UnboundRange) e.nextElement();
        r.computeMethods(generator);
      }
    }

  //////////////////////////////////////////////////////////////////////////////

  /**    Creates an {@code OSHashSet} of the contents matching
        {@code this} and return it.
         @see OSHashSet
        */
  protected
  Set computeSet() { Set result = new OSHashSet(1);
                     Iterator e = iterator (true);
                     while (e.hasNext()) result.add (e.next());
                     return result;
                   }

  //////////////////////////////////////////////////////////////////////////////

  /**
    Return true if the key of {@code element} is in one of the {@code ranges}
    and {@code element} is not rejected by that range's predicate.
   */
  protected
  boolean containsInternal (Object element)
    { if (!elementType.isInstance (element)) return false;
      // This needs a bound node, because getKey uses methods and fieldIndex.
      Object key;
      try { key = getKey (element); }
      catch (NullPointerException e) { return false; }
      ++lookups;
      // A key absent from the index (as for a null along the path, which the index never holds)
      // rules the value out before any range is evaluated. Otherwise, any one range accepting both
      // key and value is enough.
      if (!index.containsKey (key)) return false;
      Enumeration e = ranges.elements();
      while (e.hasMoreElements())
      { BoundRange r = (BoundRange) e.nextElement();
        if (r.contains (key, element)) return true;
      }
      return false;
    }

  //////////////////////////////////////////////////////////////////////////////

  protected void estimateSize() {}

  //////////////////////////////////////////////////////////////////////////////

  /**
    Return the index path.
   */
  String getIndexPath()
    { return indexPath; }

  //////////////////////////////////////////////////////////////////////////////

  private
  Object getKey (Object value)
    { return methods.getField (fieldIndex, value); }

  //////////////////////////////////////////////////////////////////////////////

  /**
    Returns a string greater than every string starting with the constant
    prefix of the given pattern (see {@link PatternMatcher#constantPrefix}).
    For case-insensitive patterns each prefix character is first replaced
    by the greater of its upper and lower case forms. Returns "" for a null
    pattern and {@code UNBOUND_HIGH} when no such string exists.
  */
  public static
  String getPatternUpperBound (String pattern)
    { if (pattern == null) return "";
      // For example, constant prefix "abc" gives "abd", which is above every string starting with
      // "abc".
      String prefix = com.zenvenix.util.query.PatternMatcher.constantPrefix (pattern);
      StringBuffer answer = new StringBuffer (prefix);
      for (int i = answer.length() - 1; i >= 0; --i)
      { char c = answer.charAt (i);
        if (c == '\uffff') answer.setLength (i);
        else
        { if (PatternMatcher.isCaseInsensitive (pattern))
          { int length = answer.length();
            for (int k = 0; k < length; ++k)
            { char ch = answer.charAt (k);
              char upper = Character.toUpperCase (ch);
              char lower = Character.toLowerCase (ch);
              c = upper > lower ? upper : lower;
              answer.setCharAt (k, c);
            }
          }
          answer.setCharAt (i, (char) (c + 1));
          return answer.toString();
        }
      }
      return UNBOUND_HIGH;
    }

  //////////////////////////////////////////////////////////////////////////////

         protected
         boolean hasFastContainsInternal()
           { return true; }

  //////////////////////////////////////////////////////////////////////////////

  protected
  Iterator iteratorInternal (boolean persistent)
    { return new NodeIterator(); }

  //////////////////////////////////////////////////////////////////////////////

  protected
  Object pickInternal()
    { ++lookups;
      // The direct get is used only for a single point range. It also requires either no predicate
      // or an index holding at most one value per key. With duplicates and a predicate, the one
      // value get returns might fail while another would pass, so the general pick runs instead.
      if (ranges.size() == 1)
      { BoundRange r = (BoundRange) ranges.firstElement();
        if (r.lowEqualsHigh() && r.compareKey (r.low) == 0 && (!r.hasPredicate() || !index.duplicates()))
          { Object result = index.get (r.low);
            // A missing key or a rejected value means nothing matches, which is reported as
            // NoSuchElementException.
            if (result == null || !r.containsValue (result)) throw new NoSuchElementException();
            return result;
          }
      }
      return super.pickInternal();
    }

  //////////////////////////////////////////////////////////////////////////////

  public
  void print (PrintWriter pw, int indent)
    { String pps = indentedString (indent, toPrintString());
      // The multi-line layout is used when the one-line form, indentation included, exceeds 80
      // characters.
      if (pps.length() > 80)
      { pw.println (indentedString (indent, "{index filter on " + elementType.getName() + "." + indexPath));
        pw.println (indentedString (indent, "for"));
        Enumeration e = ranges.elements();
        while (e.hasMoreElements())
         { ((PrintableNode) e.nextElement()).print (pw, indent + 1);
        }
        if (lookups != 0)
          pw.println (indentedString (indent, "lookups=" + lookups));
        pw.println (indentedString (indent, "}"));
      }
      else pw.println (pps);
    }

  //////////////////////////////////////////////////////////////////////////////

  /**
    Model an intersection operation
   */
  public
  void retainAll (IndexFilterEvalNode filter)
    { assertState (METHODS_NOT_COMPUTED);
      filter.assertState (METHODS_NOT_COMPUTED);
      if (filter.elementType != elementType ||
          !filter.indexPath.equals (indexPath))
       { throw new com.zenvenix.FatalInternalException ("Node uses different index"); }
      // An intersection of two unions of ranges is the union of all pairwise intersections, so 2
      // ranges here and 3 in filter give 6. Each pair works on a clone of this node's range,
      // leaving the originals unchanged. A filter with no ranges leaves none.
      Vector resultRanges = new Vector();
      Enumeration filterRanges = filter.ranges.elements();
      while (filterRanges.hasMoreElements())
      { UnboundRange filterRange = (UnboundRange) filterRanges.nextElement();
          Enumeration myRanges = ranges.elements();
          while (myRanges.hasMoreElements())
          { Object result = ((UnboundRange) myRanges.nextElement()).clone();
            ((UnboundRange) result).retainAll (filterRange);
            resultRanges.addElement (result);
          }
        }
        ranges = resultRanges;
    }

  //////////////////////////////////////////////////////////////////////////////

  /**
    Refine the query by adding a filter, indicated by {@code predicate}.
   */
  public
  void retainAll (QPT.Expr predicate)
    { assertState (METHODS_NOT_COMPUTED);
      // The predicate is ANDed into every range, since it must hold whichever range a value is
      // found through.
      Enumeration e = ranges.elements();
      while (e.hasMoreElements())
      { ((UnboundRange) e.nextElement()).retainAll (predicate);
      }
    }

  //////////////////////////////////////////////////////////////////////////////

  /**
    Intersect range with {x | x {@code operation} {@code bound}}.
   */
  public
  void retainAll (QPT.Expr bound, byte operation)
    { assertState (METHODS_NOT_COMPUTED);
      // Every range is narrowed by the same bound.
      Enumeration e = ranges.elements();
      while (e.hasMoreElements())
      { ((UnboundRange) e.nextElement()).retainAll (bound, operation);
      }
    }

  //////////////////////////////////////////////////////////////////////////////

  String toPrintString()
    { StringBuffer result = new StringBuffer();
      result.append ("{index filter on ");
      result.append (elementType.getName()).append(".").append(indexPath);
      result.append (" for ");
      String separator = "";
      Enumeration e = ranges.elements();
      while (e.hasMoreElements())
      { PrintableNode range = (PrintableNode) e.nextElement();
        result.append (separator).append (range.toPrintString());
        separator = ", ";
      }
      if (lookups != 0)
        result.append (", lookups=").append(lookups);
      result.append ("}");
      return result.toString();
    }

  //////////////////////////////////////////////////////////////////////////////

  final
  class UnboundRange extends PrintableNode implements Cloneable {

    // These define a range with optional predicates

    private QPT.Expr low;
    private QPT.Expr high;
    /**
     * low and high hold the tightest bounds; lowInclusive and highInclusive hold the tightest
     * inclusive ones, lowExclusive and highExclusive the tightest exclusive ones. A bound becomes
     * inclusive only if, once evaluated, the inclusive value equals the overall value and the
     * exclusive one does not. For example, x >= 5 with x > 7 gives low 7 and lowInclusive 5,
     * hence an exclusive 7; x >= 5 with x > 5 gives an exclusive 5.
     */
    private QPT.Expr lowInclusive;
    private QPT.Expr highInclusive;
    private QPT.Expr lowExclusive;
    private QPT.Expr highExclusive;
    QPT.Expr predicate;
    QPT.Expr pattern;

    // These are constructed by computeMethods ()

    int lowIndex            =-1;
    /**
     * Each index stays -1 while its expression is absent; BoundRange evaluates only indices >= 0.
     */
    int highIndex           =-1;
    int lowInclusiveIndex   =-1;
    int highInclusiveIndex  =-1;
    int lowExclusiveIndex   =-1;
    int highExclusiveIndex  =-1;
    int predicateIndex      =-1;
    int patternIndex        =-1;

    //////////////////////////////////////////////////////////////////////////////

    UnboundRange (QPT.Expr expr, byte operation)
      { switch (operation)
        { case QPT.GT:   // greater than
                low = lowExclusive = expr;
                break;
          case QPT.LT:   // less than
                high = highExclusive = expr;
                break;
          case QPT.GE:   // greater than or equal
                low = lowInclusive = expr;
                break;
          case QPT.LE:   // less than or equal
                high = highInclusive = expr;
                break;
          case QPT.EQ:   // equal
                low = lowInclusive =
                high = highInclusive = expr;
                break;
          case QPT.MATCH_PATTERN:  // pattern match
          { pattern = expr;

            // One parameter vector, holding the pattern, is shared by both bound methods below.
            Vector params = new Vector();
            params.addElement (expr);

            QPT.MethodSelect lowerBound =
                 qpt.new
                   MethodSelect
                     (QPT.UNKNOWN_POS,
                      patternMatcherClass == null ?
                        (patternMatcherClass = loadClass("com.zenvenix.util.query.PatternMatcher")) :
                        patternMatcherClass,
                      "constantPrefix",
                      params);

            low = lowerBound.getFoldedExpr ();

            lowInclusive = low;

            // highInclusive is left unset, so the prefix itself is included and the upper bound
            // from getPatternUpperBound is excluded.
            high = highExclusive =
             qpt.new
               MethodSelect
                (QPT.UNKNOWN_POS,
                 indexFilterEvalNodeClass == null ?
                   (indexFilterEvalNodeClass = loadClass("com.zenvenix.util.query.IndexFilterEvalNode")) :
                   indexFilterEvalNodeClass,
                "getPatternUpperBound",
                 params).getFoldedExpr ();
          break;
          }
          default: // Can't happen
            throw new com.zenvenix.FatalInternalException ("Bad operation: " + operation);
        }
      }

   //////////////////////////////////////////////////////////////////////////////

   /**
     Return a range of {@code node} containing the same constraints as {this}.
    */
   BoundRange bind (IndexFilterEvalNode node)
     { return node.new BoundRange (this); }

   //////////////////////////////////////////////////////////////////////////////

   public synchronized Object clone() { try { return super.clone(); }
                                        catch (CloneNotSupportedException e)
                                        { throw new com.zenvenix.FatalInternalException
                                                    ("Attempt to clone Methods failed"); }
                                      }

    //////////////////////////////////////////////////////////////////////////////

    // See Node.computeMethods

    void computeMethods (MethodsGenerator generator)
      { if (predicate           != null) predicateIndex     = generator.addPredicate (predicate);
        if (pattern             != null) patternIndex       = generator.addExpression (pattern);
        if (low                 != null) lowIndex           = generator.addExpression (low);
        if (lowInclusive        != null) lowInclusiveIndex  = generator.addExpression (lowInclusive);
        if (high                != null) highIndex          = generator.addExpression (high);
        if (highInclusive       != null) highInclusiveIndex = generator.addExpression (highInclusive);
        if (lowExclusive        != null) lowExclusiveIndex  = generator.addExpression (lowExclusive);
        if (highExclusive       != null) highExclusiveIndex = generator.addExpression (highExclusive);
      }

    //////////////////////////////////////////////////////////////////////////////

    private
    QPT.Expr createMax (QPT.Expr a, QPT.Expr b)
      { if (a == null) return b;
        else return qpt.new MinOrMax (QPT.UNKNOWN_POS, QPT.MAX, a, b).getFoldedExpr();
      }

    //////////////////////////////////////////////////////////////////////////////

    private
    QPT.Expr createMin (QPT.Expr a, QPT.Expr b)
      { if (a == null) return b;
        else return qpt.new MinOrMax (QPT.UNKNOWN_POS, QPT.MIN, a, b).getFoldedExpr();
      }

    //////////////////////////////////////////////////////////////////////////////

    public
    void print (PrintWriter pw, int indent)
      { String pps = indentedString (indent, toPrintString());
        if (pps.length() > 80)
        { pw.println (indentedString (indent, "{"));
          if (low != null)
          { pw.println (indentedString (indent, "> "));
            low.print (pw, indent + 1);
          }
          if (lowInclusive != null)
          { pw.println (indentedString (indent, ">= "));
            lowInclusive.print (pw, indent + 1);
          }
          if (high != null)
          { pw.println (indentedString (indent, "< "));
            high.print (pw, indent + 1);
          }
          if (highInclusive != null)
          { pw.println (indentedString (indent, "<= "));
            highInclusive.print (pw, indent + 1);
          }
          if (predicate != null)
          { pw.println (indentedString (indent, "where "));
            predicate.print (pw, indent + 1);
          }
          if (pattern != null)
          { pw.println (indentedString (indent, "matching "));
            pattern.print (pw, indent + 1);
          }
          pw.println (indentedString (indent, "}"));
        }
        else pw.println (pps);
      }

    //////////////////////////////////////////////////////////////////////////////

    /**
      Mimic an intersection of query nodes.
     */
    void retainAll (UnboundRange range)
      { if (range.low         != null) low         = createMax (low,         range.low);
        if (range.lowInclusive!= null) lowInclusive= createMax (lowInclusive,range.lowInclusive);
        if (range.high        != null) high        = createMin (high,        range.high);
        if (range.highInclusive!= null)highInclusive=createMin (highInclusive,range.highInclusive);
        if (range.lowExclusive!= null) lowExclusive= createMax (lowExclusive,range.lowExclusive);
        if (range.highExclusive!= null)highExclusive=createMin (highExclusive,range.highExclusive);
        if (range.predicate   != null) retainAll (range.predicate);
        if (range.pattern     != null) retainAllPattern (range.pattern);
      }

    //////////////////////////////////////////////////////////////////////////////

    /**
      Model the conjoining of {@code expr} with current predicates.
      */
    void retainAll (QPT.Expr expr)
      { if (predicate == null) predicate = expr;
        else
        { Vector vector = new Vector();
          vector.addElement (predicate);
          vector.addElement (expr);
          predicate = expr.qpt().new ConditionalAndOr
                        (QPT.UNKNOWN_POS, QPT.AND, vector);
        }
      }

    //////////////////////////////////////////////////////////////////////////////

    /**
      Intersect with {x | x {@code operation} {@code bound}}.
     */
    void retainAll (QPT.Expr bound, byte operation)
      { switch (operation)
        { case QPT.GT:   // greater than
            lowExclusive = createMax (lowExclusive, bound);
            low = createMax (low, bound);
            break;
          case QPT.LT:   // less than
            highExclusive = createMin (highExclusive, bound);
            high = createMin (high, bound);
            break;
          case QPT.GE:   // greater than or equal
            // An inclusive bound also updates low, so low stays the tightest of all lower bounds
            // and BoundRange can tell whether that bound is inclusive.
            lowInclusive = createMax (lowInclusive, bound);
            low = createMax (low, bound);
            break;
          case QPT.LE:   // less than or equal
            highInclusive = createMin (highInclusive, bound);
            high = createMin (high, bound);
            break;
          case QPT.MATCH_PATTERN:  // pattern match
            // The pattern is kept, or added as a predicate. Its constant prefix and upper bound
            // also narrow the key range, as in the constructor.
            retainAllPattern (bound);

            Vector params = new Vector ();
            params.addElement (bound);
            QPT.Expr boundPrefix =
                    qpt.new MethodSelect (QPT.UNKNOWN_POS,
                     patternMatcherClass == null ?
                     (patternMatcherClass = loadClass("com.zenvenix.util.query.PatternMatcher")) :
                     patternMatcherClass,
                    "constantPrefix", params);

            lowInclusive = createMax (lowInclusive, boundPrefix);
            low = createMax (low, boundPrefix);

            QPT.MethodSelect upper =
                    qpt.new MethodSelect (QPT.UNKNOWN_POS,
                     indexFilterEvalNodeClass == null ?
                     (indexFilterEvalNodeClass = loadClass("com.zenvenix.util.query.IndexFilterEvalNode")) :
                     indexFilterEvalNodeClass,
                    "getPatternUpperBound", params);
            highExclusive = createMin (highExclusive, upper);
            high = createMin (high, upper);
           break;
           default: // Can't happen
            throw new com.zenvenix.FatalInternalException ("Bad operation: " + operation);
        }
      }

    /**
     * Only the first pattern drives the matcher and scanning; any later pattern is checked per
     * value as a PatternMatch on the indexed operand.
     */
    void retainAllPattern (QPT.Expr pattern)
      { if (this.pattern == null) this.pattern = pattern;
        else
        { this.retainAll (pattern.qpt().new PatternMatch (QPT.UNKNOWN_POS
                                      ,IndexFilterEvalNode.this.indexOperand
                                      ,pattern));
        }
      }

    //////////////////////////////////////////////////////////////////////////////

    String toPrintString()
      { StringBuffer result = new StringBuffer();
        result.append ("{");
        String separator = "";
        if (low != null)
        { result.append ("> ").append (low);
          separator = ", ";
        }
        if (lowInclusive != null)
        { result.append (separator).append (">= ").append (lowInclusive);
          separator = ", ";
        }
        if (high != null)
        { result.append (separator).append ("< ").append (high);
          separator = ", ";
        }
        if (highInclusive != null)
        { result.append (separator).append ("<= ").append (highInclusive);
          separator = ", ";
        }
        if (predicate != null)
        { result.append (separator).append ("where ").append (predicate);
        }
        if (pattern != null)
        { result.append (separator).append ("matching ").append (pattern);
        }
        result.append ("}");
        return result.toString();
      }
  }

  //////////////////////////////////////////////////////////////////////////////

  /**
   * This class contains low and high bounds,
   * and an index into the predicate array of {@link IndexFilterEvalNode#methods}.
   See bindInternal for where this is created.
   */
  class BoundRange extends PrintableNode {
    /**
     * Until set from the unbound range, low and high are the sentinels, so an unregistered bound
     * is unbounded.
     */
    Object low = UNBOUND_LOW, high = UNBOUND_HIGH;
    private boolean includeLow, includeHigh;
    private QPT.Expr predicate;
    int predicateIndex;
    private QPT.Expr pattern;
    private PatternMatcher matcher;
    String substringToMatch;
    boolean caseInsensitive;

    BoundRange(UnboundRange unbound)
    {
        super();
        if (unbound.lowIndex >= 0) {
            low = methods.expression (unbound.lowIndex);
            if (unbound.lowInclusiveIndex >= 0) {
                Object l = methods.expression (unbound.lowInclusiveIndex);
                // This comparison is null-safe. Inclusivity holds only when the tightest bound
                // equals the tightest inclusive bound and not the tightest exclusive one.
                Object x = unbound.lowExclusiveIndex >= 0
                           ? methods.expression (unbound.lowExclusiveIndex) : UNBOUND_LOW;
                if ((low == null ? low == l : low.equals (l)) && !(low == null ? low == x : low.equals (x))) {
                    includeLow = true;
                }
            }
        }

        if (unbound.highIndex >= 0) {
            high = methods.expression (unbound.highIndex);
            if (unbound.highInclusiveIndex >= 0) {
                Object h = methods.expression (unbound.highInclusiveIndex);
                Object x = unbound.highExclusiveIndex >= 0
                           ? methods.expression (unbound.highExclusiveIndex) : UNBOUND_HIGH;
                if ((high == null ? high == h : high.equals (h)) && !(high == null ? high == x : high.equals (x))) {
                    includeHigh = true;
                }
            }
        }

        predicate = unbound.predicate;
        predicateIndex = unbound.predicateIndex;
        substringToMatch = null;

        // String pattern
        if (unbound.patternIndex >= 0) {

            this.pattern = unbound.pattern;
            matcher = new PatternMatcher
                ((String) methods.expression (unbound.patternIndex));

            // An empty constant prefix gives no lower bound
            if (low != null && low.equals (""))
            {
                low = UNBOUND_LOW;
                includeLow = false;
            }
            // Without an upper bound, a simple substring pattern can be scanned for
            if (high == UNBOUND_HIGH)
            { Object pattern = methods.expression (unbound.patternIndex);
              if (pattern instanceof String)
              { substringToMatch = PatternMatcher.simpleSubstring ((String) pattern);
                if (substringToMatch != null) caseInsensitive = PatternMatcher.isCaseInsensitive ((String) pattern);
                if (caseInsensitive) substringToMatch = substringToMatch.toLowerCase();
              }
            }
        }
    }

    /**
      Return -1 if the iterator's current key is below the range, 0 if
      it is in the range, and 1 if it is above the range.
      This ignores predicates.
     */
    int compareKey (IndexIterator indexKey)
      { if (low != UNBOUND_LOW)
         { int result = indexKey.compareKey (low);
           // A positive result is treated as the current key lying below low.
           if (result > 0) return -1;
           else if (result == 0 && !includeLow) return -1;
         }
         if (high != UNBOUND_HIGH)
         { int result = indexKey.compareKey (high);
           // Likewise, a negative result means the current key is above high.
           if (result < 0) return 1;
           else if (result == 0) return includeHigh ? 0 : 1;
         }
        return 0;
      }

    //////////////////////////////////////////////////////////////////////////////

    int compareKey (Object key)
      { int result = IndexFilterEvalNode.compareKeys (key, low);
        // Here compareKeys takes the key first, so the signs are the natural ones. Key 5 against >
        // 5 gives -1, and against >= 5 goes on to the high bound.
        if (result < 0) return -1;
        else if (result == 0 && !includeLow) return -1;
        result = IndexFilterEvalNode.compareKeys (key, high);
        if (result > 0) return 1;
        else if (result == 0) return includeHigh ? 0 : 1;
        else return 0;
      }

    //////////////////////////////////////////////////////////////////////////////

    int compareTo (BoundRange rb) {
        int result = IndexFilterEvalNode.compareKeys(low, rb.low);
        if (result != 0) {
            return result;
        }
        // among ranges with an equal low boundary,
        // the one including it comes first
        return includeLow == rb.includeLow ? 0
            : includeLow ? -1 : 1;
    }

    //////////////////////////////////////////////////////////////////////////////

    boolean contains (Object key, Object value) {
        // Checks run in this order: key bounds, then pattern, then the predicate on the value.
        // matchesPattern casts the key to String whenever a pattern exists.
        return compareKey(key) == 0 && matchesPattern(key) && containsValue(value);
    }

    //////////////////////////////////////////////////////////////////////////////

    /**
      Return true iff the range matches value or if it contains no predicate.
     */
    boolean containsValue (Object value)
        { return predicateIndex == -1 ? true : methods.predicate (predicateIndex, value); }

    //////////////////////////////////////////////////////////////////////////////

    boolean equalsLowKey (IndexIterator indexKey)
      { if (low == UNBOUND_LOW) return false;
        else return indexKey.compareKey (low) == 0;
      }

    //////////////////////////////////////////////////////////////////////////////

    boolean hasPredicate()
      { return predicateIndex != -1; }

    //////////////////////////////////////////////////////////////////////////////

    boolean isScannable()
      { return !Boolean.getBoolean("com.zenvenix.disablePatternMatchingOptimizations") &&
               substringToMatch != null && high == UNBOUND_HIGH;
      }

    //////////////////////////////////////////////////////////////////////////////

    boolean lowEqualsHigh()
      { return IndexFilterEvalNode.compareKeys (low, high) == 0; }

    //////////////////////////////////////////////////////////////////////////////

    boolean lowGreaterThanHigh()
      { return IndexFilterEvalNode.compareKeys (low, high) > 0; }

    //////////////////////////////////////////////////////////////////////////////

    boolean matchesPattern (IndexIterator indexKey)
      { if (matcher == null) return true;
        else
        { CharIterator chars = indexKey.currentStringKeyCharIterator();
          // A null string key never matches a pattern.
          if (chars.isNull()) return false;
          else return matcher.match (chars);
        }
      }

    //////////////////////////////////////////////////////////////////////////////

    boolean matchesPattern (Object key)
      { if (matcher == null) return true;
        else return matcher.match ((String) key);
      }

    //////////////////////////////////////////////////////////////////////////////

    public
    void print (PrintWriter pw, int indent)
      { String pps = indentedString (indent, toPrintString());
        if (pps.length() > 80)
        { pw.println (indentedString (indent, "{"));
          if (low != UNBOUND_LOW)
          { pw.println (indentedString (indent, (includeLow ? ">= " : "> ") + low));
          }
          if (high != UNBOUND_HIGH)
          { pw.println (indentedString (indent, (includeHigh ? "<= " : "< ") + high));
          }
          if (predicate != null)
          { pw.println (indentedString (indent, "where"));
            predicate.print (pw, indent + 1);

          }
          if (pattern != null)
          { pw.println (indentedString (indent, "matching"));
            pattern.print (pw, indent + 1);
          }
          pw.println (indentedString (indent, "}"));
        }
        else pw.println (pps);
      }

    //////////////////////////////////////////////////////////////////////////////

    boolean scanAdvance (IndexIterator indexIterator)
      { return indexIterator.advanceToSubstringMatch (substringToMatch, caseInsensitive); }

    //////////////////////////////////////////////////////////////////////////////

    String toPrintString()
      { StringBuffer result = new StringBuffer();
        result.append ("{");
        String separator = "";
        if (low != UNBOUND_LOW)
        { result.append (includeLow ? ">= " : "> ").append (low);
          separator = ", ";
        }
        if (high != UNBOUND_HIGH)
        { result.append (separator).append (includeHigh ? "<= " : "< ");
          result.append (high);
          separator = ", ";
        }
        if (predicate != null)
        { result.append (separator).append ("where ").append (predicate);
        }
        if (pattern != null)
        { result.append (separator).append ("matching ").append (pattern);
        }
        result.append ("}");
        return result.toString();
      }
  }

  //////////////////////////////////////////////////////////////////////////////

  /**    Iterates over the index values whose keys fall in one of the
         node's ranges and which pass that range's pattern and predicate.
        */
  public final
  class NodeIterator implements Iterator {

    /**
      The ranges still to be searched, sorted by low key.
     */

    private Vector ranges;

    /**
      The iterator over the index.
     */

    private IndexIterator indexIterator;

    /** The next object to be returned by this iterator, or this
      iterator itself if it has not been computed yet.
      */
    private Object next;

    //////////////////////////////////////////////////////////////////////////////

    /**
      Initialise the iterator.
      */
    NodeIterator() {
        super();
        // The iterator itself marks "not yet computed", so any object, including null, can be held
        // as the next element.
        next = NodeIterator.this;
        // This is a shallow copy: hasNext removes exhausted ranges from it without changing the
        // node's ranges, while the BoundRange objects stay shared.
        ranges = (Vector) IndexFilterEvalNode.this.ranges.clone();
        // At least one range is required. The index iterator starts at the lowest low key, or at
        // the start of the index when that low is unbounded.
        Object low = ((BoundRange) ranges.elementAt(0)).low;
        if (low == IndexFilterEvalNode.UNBOUND_LOW) {
            indexIterator = IndexFilterEvalNode.this.index.iterator();
        } else {
            indexIterator = IndexFilterEvalNode.this.index.iterator (low);
        }
    }

    //////////////////////////////////////////////////////////////////////////////

    /**    Returns {@code true} iff the iterator has a next object
            to return.
           @return {@code true} iff the iterator has a next object
            to return.
             */
    public boolean hasNext() {
        // A value found by an earlier hasNext is returned without moving the index iterator.
        if (next != NodeIterator.this) { return true; }

        while (indexIterator.hasNext() && !ranges.isEmpty()) {

            // Special case: if there is a single range to search
            // and it can be done with an index scan for a pattern
            // then scan ahead to the next substring match.
            if (ranges.size() == 1)
            { BoundRange range = (BoundRange) ranges.elementAt(0);
              // The scan applies only once a single range is left. isScannable also requires no
              // upper bound and the system property com.zenvenix.disablePatternMatchingOptimizations to
              // be unset. After a failed pattern or predicate the loop goes round again: its test
              // and the next scan start after the current entry.
              if (range.isScannable())
              { if (!range.scanAdvance (indexIterator)) return false;  // no more matches
                if (range.matchesPattern (indexIterator))
                { Object result = indexIterator.currentValue();
                  if (range.containsValue (result))
                  { next = result;
                    return true;
                  }
                }
                continue;
              }
            }

            // The iterator is advanced before each test, so each pass looks at a new entry.
            indexIterator.advance();

            // Every step counts as a lookup in the statistics.
            ++lookups;

            // Ranges that can no longer match are eliminated from
            // consideration. If no range is positioned at the current
            // key, the iterator is reset to the low key of the first
            // remaining range.

            boolean keepPosition = false;

            tests:
            for (int i = 0; i < ranges.size(); ++i) {            // ranges are sorted
                BoundRange range = (BoundRange) ranges.elementAt (i);

                // An empty range can never match.

                if (range.lowGreaterThanHigh()) {
                    // An empty range, such as > 7 together with < 3, can never match and is
                    // dropped.
                    ranges.removeElementAt(i);
                    --i;
                }

                else {
                  int compare = range.compareKey (indexIterator);

                  // If key is greater than high, eliminate the range.

                  if (compare > 0) {
                    // Removal shifts the next range into position i, hence the --i.
                    ranges.removeElementAt (i);
                    --i;                                    // recheck the range now at i
                  }

                  // If current key is less than the range's low, then
                  // stop testing.

                  else if (compare < 0) {
                    // The ranges are sorted, so every later range also starts above this key. If
                    // the key equals this range's excluded low, advancing from here reaches the
                    // range's first key, so no re-seek is needed.
                    if (range.equalsLowKey (indexIterator)) keepPosition = true;
                    break tests;
                  }

                  // If the key matches and the value passes the
                  // range's predicate, return it. Otherwise keep looking.

                  else {
                    if (range.matchesPattern (indexIterator)) {
                      Object result = indexIterator.currentValue();
                      if (range.containsValue (result))
                      { next = result;
                        return true;
                      }
                    }
                    // The key lies in this range but the pattern or predicate failed, so the
                    // position is kept and later ranges are still tried. A value in overlapping
                    // ranges is returned once, because the first accepting range returns it.
                    keepPosition = true;
                  }
                }
            }

            // No more segments => we're at the end of the iterator.

            if (ranges.size() == 0) { return false; }

            // Reached only when the current key lies below the first remaining range and not on
            // its low. The iterator re-seeks to that range's low, skipping the gap. With ranges
            // [1,3] and [10,20], key 4 drops the first range and seeks to 10. Because ranges are
            // sorted, this seek only moves forward.
            if (!keepPosition) {

                // Reset the iterator to at a segment's low edge

                BoundRange range = (BoundRange) ranges.elementAt(0);
                indexIterator = index.iterator (range.low);
            }
        }
        // The search ends when the index is exhausted or no ranges remain.
        return false;
    }

    //////////////////////////////////////////////////////////////////////////////

    /**    Returns the next object to be returned by the iterator.
           @return the next object to be returned by the iterator.
             */
    public Object next() {
        // hasNext computes and caches the value if needed.
        if (!hasNext()) {
            throw new NoSuchElementException ("No next element");
        }
        Object result = next;
        // Resetting to the marker makes the next hasNext search again.
        next = NodeIterator.this;
        return result;
    }

    //////////////////////////////////////////////////////////////////////////////

    /**    Throw an exception because iterators are read-only.
         @exception UnsupportedOperationException because iterators are read-only.
          */
    public void remove() {
        throw new UnsupportedOperationException ("The remove() method is not supported on this iterator.");
    }
  }

  //////////////////////////////////////////////////////////////////////////////

}
