package com.zenvenix.util.query;

import com.zenvenix.FatalApplicationException;
import com.zenvenix.Session;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.IndexDescriptorSet;
import com.zenvenix.util.IndexedCollection;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;

/**
  * This class represents queries that you can evaluate against collections of objects.
  * Each query consists of a query expression string, a class describing the type of object being queried,
  * and optional free variables whose values are supplied as bindings when the query is evaluated.
  * A query can return sets, single objects and iterators over objects in the collection that match the query criteria.
  * <p>
  * The query is compiled into a class of its own class loader, so the element type and the
  * fields and methods the query expression names must be public; a non-public element type
  * gives {@link IllegalAccessError} when the query is first evaluated.
  *
  * <H2>Query Optimization</H2>
  *
  * A query can be optimized for a set of indexes.
  * If the query has not been optimized explicitly, it is optimized for the indexes of the
  * collection it is first evaluated against, and reoptimized when evaluated against a
  * collection that lacks the indexes it requires.
  * A query optimized explicitly with {@link #optimize(IndexDescriptorSet)} throws
  * {@link QueryIndexMismatchException} when evaluated against a collection that lacks
  * the indexes it requires.
  *
  * @see     Query#getDesirableIndexes()
  * @see     Query#getElementType()
  * @see     Query#isOptimized()
  * @see     Query#optimize(IndexDescriptorSet)
  * @see     com.zenvenix.util.query.Query#pick(Collection, FreeVariableBindings)
  * @see     Query#select(Collection, FreeVariableBindings)
  * @see     com.zenvenix.util.query.Query#iterator(Collection, FreeVariableBindings)
  */


public class Query
{
  
  private QPT qpt;
  private QPT.Expr node;
  private QueryEvalTree tree;
  
  private boolean optimized;
  
  private int indexLookups;
  private int nonIndexLookups;
  
  
  /**
   * The static block below always overwrites this value. isPSE ends up true only when QPT cannot
   * be loaded, and then every constructor throws FatalApplicationException.
   */
  private static boolean isPSE = true;

  
  static {
    isPSE = false;
    try {
      Class.forName("com.zenvenix.util.query.QPT");
    } catch (ClassNotFoundException e) {
      isPSE = true;
    }
  }


  /**
    * Constructs a query with the same element type, query expression
    * and free variables as another query.
    * The new query is not optimized.
    */


  public
  Query(Query q)
  {
    // Only type, expression and free variables are copied. A fresh QPT is built, with no tree and
    // optimized false.
    initialize(q.qpt.elementType, q.qpt.queryExpression,
      q.qpt.freeVariables);
  }



  /**
    * Constructs a query from a query expression. The query expression can refer to no free variables.
    *
    * <p>The constructor creates the query, but does not optimize it.
    * You can call the {@link #optimize(IndexDescriptorSet)} method explicitly to optimize the query.
    * If you do not optimize, the query is optimized for the indexes of the collection
    * it is first evaluated against.
    * 
    * @param elementType
    *             The expected type of the objects being queried.
    * @param queryExpression
    *             A string specifying the query.
    * @exception FatalApplicationException
    *             Thrown when queries are not available.
    */

  public
  Query(Class elementType, String queryExpression)
  {
    initialize(elementType, queryExpression, null);
  }

  /**
    * Constructs a query from a query expression and a set of free variable declarations.
    *
    * <p>The constructor creates the query, but does not optimize it.
    * You can call the {@link #optimize(IndexDescriptorSet)} method explicitly to optimize the query.
    * If you do not optimize, the query is optimized for the indexes of the collection
    * it is first evaluated against.
    *
    * @param elementType
    *             The expected type of the objects being queried.
    * @param queryExpression
    *             A string specifying the query.
    * @param freeVariables
    *             A {@link FreeVariables FreeVariables} object containing free variable declarations.
    * @exception FatalApplicationException
    *             Thrown when queries are not available.
    */


  public
  Query(Class elementType, String queryExpression,
        FreeVariables freeVariables)
  {
    initialize(elementType, queryExpression, freeVariables);
  }


  /**
   * Synchronized because it reads and replaces tree, which optimize() also replaces under the same
   * lock.
   */
  private
  synchronized
  QueryEvalTree
  bind(Collection coll, FreeVariableBindings fvb)
  {
    /* Create a default set of free variable bindings. */
    if (fvb == null) {
      // Null bindings become an empty set, so queries without free variables need none.
      fvb = new FreeVariableBindings();
    }
    
    
    // The first evaluation optimizes for this collection's indexes. A collection that is not an
    // IndexedCollection supplies null.
    if (tree == null) {
      /* If there is no tree, create one and optimize it. */
      tree = new QueryEvalTree(qpt,
        qpt.optimize(getIndexes(coll)));
    } else {
      /* Tree exists. Reoptimize it if the collection lacks the required indexes. */
      IndexDescriptorSet requiredIndexes = qpt.getRequiredIndexes();
      IndexDescriptorSet presentIndexes = getIndexes(coll);
      // Reoptimization happens only when the query needs indexes and this collection lacks some of
      // them. Extra indexes on the collection keep the existing tree.
      if (requiredIndexes != null
        && requiredIndexes.size() > 0
        && (presentIndexes == null || !presentIndexes.isSupersetOf(requiredIndexes)))

      {
        /* A query optimized explicitly is not reoptimized. */
        if (optimized) {
          // An explicitly optimized query is never reoptimized; a mismatch is an error instead.
          throw new QueryIndexMismatchException(
            "This query was optimized for indexes that are not present on the specified collection.");
        }
        // The old tree is replaced, so later evaluation against the earlier collection may
        // reoptimize again.
        tree = new QueryEvalTree(qpt, qpt.optimize(presentIndexes));
      }
    }
    maybePrintIndexInfo();
    
    // The returned tree's lookup counters are added to this query's totals by the caller after
    // evaluation.
    return tree.bind(fvb, coll);
  }

  static int
  debugLevel()
  {
    // The current session's property takes precedence. Without a session, the default is 0. A
    // non-numeric value makes parseInt throw NumberFormatException.
    ObjectManager om = (ObjectManager) Session.getCurrent();
    if (om != null) {
      String dlProp = om.getProperty("com.zenvenix.queryDebugLevel", null);
      return dlProp == null? 0 : Integer.parseInt(dlProp);
    } else {
      return Utilities.getProperty(null, "com.zenvenix.queryDebugLevel", 0);
    }
  }

  /**
    * Returns the number of index lookups and nonindex lookups resulting from
    * queries performed using this query object.
    *
    * @return
    * A Properties object with the keys:
    *
    * <dl>
    *   <dt>com.zenvenix.indexLookups<dd>The number of index lookups.
    *   <dt>com.zenvenix.nonIndexLookups<dd>The number of nonindex lookups.
    * </dl>
    *
    * @param reset
    *             If <code>true</code>, reset both counters.
    *
    */

  public Properties getCounters(boolean reset)
  {
    Properties result = new Properties();
    
    result.put("com.zenvenix.indexLookups", Integer.toString(indexLookups));
    result.put("com.zenvenix.nonIndexLookups", Integer.toString(nonIndexLookups));
    
    // The snapshot is taken before the reset, so the returned values are the pre-reset counts.
    if (reset) {
      indexLookups = 0;
      nonIndexLookups = 0;
    }
    
    return result;
  }

  /**
    * Retrieves desirable indices for the query.
    *
    * @return
    *             A {@link IndexDescriptorSet index set} containing the
    *             indexes that are desirable for this query.
    */

  public IndexDescriptorSet getDesirableIndexes()
  {
    return qpt.getDesirableIndexes();
  }

  /**
    * Gets the object type of the elements being queried.
    *
    * @return
    *             The class object of the element type for the query.
    */

  public Class getElementType()
  {
    return qpt.elementType;
  }

  /**
   * Null means no indexes, both for optimizing and for the superset check in bind.
   */
  private static IndexDescriptorSet getIndexes(Collection coll)
  {
    if (coll instanceof IndexedCollection) {
      IndexedCollection iColl = (IndexedCollection) coll;
      return iColl.getIndexes();
    } else {
      return null;
    }
  }

  /**
    * Gets the query expression for this query.
    *
    * @return
    *             A string containing the expression for this query.
*/

  public String getQueryExpression()
  {
    return qpt.queryExpression;
  }

  /**
    * Retrieves required indices of the query.
    *
    * @return
    *             A {@link IndexDescriptorSet index set} containing the
    *             indexes that are required for this query.
    */

  public IndexDescriptorSet getRequiredIndexes()
  {
    return qpt.getRequiredIndexes();
  }


  private void initialize(Class et, String qe,
    FreeVariables freeVariables)
  {
    // Checked first, so no QPT is constructed when queries are unavailable.
    if (isPSE) {
      throw new FatalApplicationException(
        "\ncom.zenvenix.util.query.Query not available.");
    }

    if (et == null)
      Utilities.throwNullArgumentException(
        "Query", "Query", "elementType");
    if (qe == null)
      Utilities.throwNullArgumentException(
        "Query", "Query", "queryExpression");

    
    tree = null;
    qpt = new QPT(et, qe, freeVariables, QPT.QUERY_TREE);
    optimized = false;
  }

  /**
    * Indicates whether the query has been optimized explicitly.
    *
    * @return
    *             Returns <code>true</code> if {@link #optimize(IndexDescriptorSet)}
    *             has been called on this query. Returns <code>false</code> otherwise.
    */

  public boolean
  isOptimized()
  {
    return optimized;
  }



  /**
    * Returns an iterator over the objects in <code>coll</code> that satisfy this query.
    *
    * @param   coll
    *			The objects to be queried.
    * @return  An iterator over elements of this collection satisfying this expression.
    * @exception QueryIndexMismatchException
    *            Thrown when the query was optimized explicitly for indexes
    *            that are not present on the collection.
    */


  public Iterator
  iterator(Collection coll)
  {
    return iterator(coll, null);
  }


  /**
    * @param   coll
    *			The objects to be queried.
    * @param   fvb
    *			The free variable bindings.
    * @return  An iterator over elements of this collection satisfying this expression.
    */


  public Iterator
  iterator(Collection coll, FreeVariableBindings fvb)
  {
    if (coll == null)
      Utilities.throwNullArgumentException("Query", "iterator", "coll");

    
    QueryEvalTree t = bind(coll, fvb);
    
    Iterator iter = t.iterator();


    indexLookups += t.indexLookups;
    nonIndexLookups += t.nonIndexLookups;
    return iter;
  }

  private void
  maybePrintIndexInfo()
  {
    // Index lists are printed only at debug level 1 or higher.
    if (debugLevel() < 1) return;

    {
      System.err.println("\nQuery debugging -- required indexes:");
      IndexDescriptorSet indices = qpt.getRequiredIndexes();
      if (!indices.isEmpty()) {
        Iterator it = indices.iterator();
        while (it.hasNext()) {
          System.err.println("  " + it.next());
        }
      } else {
        System.err.println("  None");
      }
    }

    {

      System.err.println("\nQuery debugging -- desirable indexes:");
      IndexDescriptorSet indices = qpt.getDesirableIndexes();
      if (!indices.isEmpty()) {
        Iterator it = indices.iterator();
        while (it.hasNext()) {
          System.err.println("  " + it.next());
        }
      } else {
        System.err.println("  None");
      }
    }
  }



  /**
    * Optimizes this query for the specified set of indexes.
    * After this, evaluating the query against a collection that lacks
    * the indexes the query requires throws {@link QueryIndexMismatchException}.
    *
    * @param indexes
    *             A set of indexes on which this query is optimized.
*/

  
  public synchronized void
  optimize(IndexDescriptorSet indexes)
  {
    // Replaces any tree built implicitly. optimized stays true from here on, which turns index
    // mismatches in bind into exceptions.
    tree = new QueryEvalTree(qpt, qpt.optimize(indexes));
    optimized = true;
  }

  /**
    * Picks one element from a collection of objects that satisfies this query.
    * @param   coll
    *			The objects to be queried.
    *
    * @return
    *			An object satisfying the query.
    * @exception NoSuchElementException
    *			Thrown when no object in the given collection
    *			satisfies the query.
    * @exception QueryIndexMismatchException
    *			Thrown when the query was optimized explicitly for indexes
    *			that are not present on the collection.

*/

  public Object
  pick(Collection coll)
  {
    return pick(coll, null);
  }


  /**
    * @param   coll
    *			The objects to be queried.
    * @param   fvb
    *			The free variable bindings.
    * @return
    *			An object satisfying the query.
    *
    */


  public Object
  pick(Collection coll, FreeVariableBindings fvb)
  {
    if (coll == null)
      Utilities.throwNullArgumentException("Query", "pick", "coll");

    
    QueryEvalTree t = bind(coll, fvb);
    
    /* Why does exception need to be caught?
       Because then indexLookups and nonIndexLookups
       can be added correctly. */
    Object result = null;
    NoSuchElementException ex = null;
    try {
      result = t.pick();
    } catch (NoSuchElementException e) {
      ex = e;
    }

    // Counters are added whether or not pick found an element.
    indexLookups += t.indexLookups;
    nonIndexLookups += t.nonIndexLookups;

    if (ex == null) {
      return result;
    } else {
      throw ex;
    }
  }



  /**
    * Returns the set of objects from a collection that satisfy this query.
    *
    * @param   coll
    *			A collection of objects being queried.
    *
    * @return A <code>Set</code> containing all elements of this collection satisfying the expression.
    * @exception QueryIndexMismatchException
    *			Thrown when the query was optimized explicitly for indexes
    *			that are not present on the collection.
*/


  public Set
  select(Collection coll)
  {
    return select(coll, null);
  }


  /**
    * @param   coll
    *			A collection of objects being queried.
    * @param   fvb
    *			The free variable bindings.
    * @return
    *			A <code>Set</code> containing all elements of this collection satisfying the expression.
    *
    */

  public Set
  select(Collection coll, FreeVariableBindings fvb)
  {
    if (coll == null)
      Utilities.throwNullArgumentException("Query", "select", "coll");

    
    QueryEvalTree t = bind(coll, fvb);
    
    Set set = t.getSet();
    
    indexLookups += t.indexLookups;
    nonIndexLookups += t.nonIndexLookups;
    return set;
  }
  
}
