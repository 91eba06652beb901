package com.zenvenix.util;

import com.zenvenix.Cluster;
import com.zenvenix.Database;
import com.zenvenix.DatabaseSegmentEnumeration;
import com.zenvenix.ObjectNotPersistenceCapableException;
import com.zenvenix.ObjectNotPersistentException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Placement;
import com.zenvenix.Segment;
import com.zenvenix.imp.DatabaseObjectIterator;
import com.zenvenix.imp.Utilities;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

/**
  *  <b>DynamicExtent</b> is an implementation of the <b>Collection</b>
  *  interface that binds to any class.  It does this by maintaining a set of
  *  placements, which use the <b>hasMoreElements()</b> and <b>nextSegment()</b>
  *  methods to return objects.  These methods are called only in the context
  *  of the interface methods of <b>Collection</b>.
  *
  *  If more than one Placement is associated with a DynamicExtent object, the Placement set
  *  is kept in a logically pruned form.  Pruning occurs by removing any
  *  Placement that is contained in a second Placement.  Pruning is
  *  O(N<sup>2</sup>) where N is the number of initial placements.
  *
  *  The following example shows how you might use a DynamicExtent object:
  *
  *         <b>static</b> <b>public</b> <b>void</b> sensorExtentExample() {
  *            // compute station 1
  *            <b>int</b> count = 0;
  *            DynamicExtent de = <b>new</b> DynamicExtent(Cluster.of(Sensors.gStation[0]));
  *            <b>for</b> (Iterator it = de.iterator(); it.hasNext(); ) {
  *               Object o = it.next();
  *               <b>if</b> (o instanceof Site) {
  *                  ++count;
  *               }
  *            }
  *            System.out.println("number of Sites in station 0 = " + count);
  *
  *            // compute all stations
  *            SensorManagerDatabase db = Sensors.getDatabase();
  *            count = 0;
  *            Segment[] segs = db.segments();
  *            HashSet hs = new HashSet();
  *            <b>int</b> ssize = segs.length;
  *            <b>for</b> (<b>int</b> s=0; s<ssize; ++s) {
  *               hs.add(segs[s]);
  *            }
  *            de = <b>new</b> DynamicExtent(hs, Site.<b>class</b>);
  *            <b>for</b> (Iterator it = de.iterator(); it.hasNext(); ) {
  *               Object o = it.next();
  *               ++count;
  *            }
  *            System.out.println("number of Sites in all stations = " + count);
  *
  *         } // sensorExtentExample
  */
public class DynamicExtent implements Collection {

    /**
     * Set by the single-Placement constructors, or by checkPlacementSet when the constructor set
     * prunes to exactly one entry. getPlacement throws while it is null.
     */
    private Placement solePlacement;  // non null if only one Placement

    // if non null, set was used to construct dynamic extent
    private Set placementSetFromCtor = null;

    /**
     * The pruned working set, built on first use by checkPlacementSet. No entry in it is contained
     * in another entry.
     */
    private Set placementSet = null;

    /**
     * The type filter. Null means every object passes.
     */
    private Class ofType;

    /** Creates a DynamicExtent object constructed from the Placement
      * object passed to the constructor.
      */
    public DynamicExtent(Placement sole) {
        this(sole, null);
    }

    /** Creates a DynamicExtent object constructed from the Placement
      * object and class passed to the constructor.
      */
    public DynamicExtent(Placement sole, Class ofType) {
        solePlacement = sole;
        this.ofType = ofType;
    }

    /** Creates a DynamicExtent object constructed from the Set parameter,
      * which must be null or contain Placement objects.
      */
    public DynamicExtent(Set PlacementSet) {
        this(PlacementSet, null);
    }

    /** Creates a DynamicExtent object constructed from the Set or Class
      * parameter, which must be null or contain Placement object entries.
      */
    public DynamicExtent(Set placementSet, Class ofType) {
        this.placementSetFromCtor = placementSet;
        this.ofType = ofType;
    }

    /**
      * add not supported
      */
    public boolean add(Object arg) {
        throw new UnsupportedOperationException(
                "com.zenvenix.util.DynamicExtent.add() not implemented." );
    }
    /**
      * addAll not supported
      */
    public boolean addAll(Collection arg) {
        throw new UnsupportedOperationException(
                "com.zenvenix.util.DynamicExtent.addAll() not implemented." );
    }

    /**
     * Entries that are null or not a Placement are skipped without error, so a set holding only
     * such entries gives an empty extent.
     */
    private void addPlacementSet(Set placementSet) {
        Iterator it = placementSet.iterator();
        for (;it.hasNext(); ) {
            Object placement = it.next();
            if ((placement != null) && (placement instanceof Placement)) {
                prune((Placement)placement);
            }
        }
    } // addPlacementSet

    /**
     * Builds the pruned set on first use. placementSet is assigned before addPlacementSet runs
     * because prune calls the public containsPlacement, which calls back here. With the field
     * already set, that re-entry returns at once instead of recursing. The lock is reentrant, so
     * the nested call does not block.
     */
    private synchronized void checkPlacementSet() {
        if (placementSet == null) {
            placementSet = new HashSet();
            if (placementSetFromCtor == null) {
                if (solePlacement != null) {
                    placementSet.add(solePlacement);
                }
            } else {
                addPlacementSet(placementSetFromCtor);
                // Only a set that prunes to exactly one entry gets a sole placement. An empty
                // result or several entries leave solePlacement null.
                if (placementSet.size() == 1) {
                    solePlacement = (Placement)placementSet.iterator().next();
                }
            }
        } // if placementSet is null
    } // checkPlacementSet

    /**
      * clear not supported
      */
    public void clear() {
        throw new UnsupportedOperationException(
                "com.zenvenix.util.DynamicExtent.clear() not implemented." );
    }
    /**
      * contains returns <b>true</b> if the object input parameter belongs to
      * this DynamicExtent, which requires that it both pass the type filter,
      * and be contained in one of the placements.
      */
    public boolean contains(Object arg) {
        checkPlacementSet();
        if (arg == null) {
            Utilities.throwNullArgumentException("DynamicExtent","contains", "obj");
        }
        // Objects that are not persistent or not persistence-capable cannot belong to any
        // placement, so Cluster.of failing for them gives false rather than an error.
        try {
            if (passesTypeFilter(arg)) {
                return containsPlacement(Cluster.of(arg));
            }
            return false;
        } catch (ObjectNotPersistentException notpers) {
            return false;
        } catch (ObjectNotPersistenceCapableException notCap) {
            return false;
        }
    } // contains

    /**
      * containsAll returns <b>true</b> if and only if for every object in the input
      * parameter Collection <b>contains</b> returns <b>true</b>.
      */
    public boolean containsAll(Collection arg) {
        checkPlacementSet();
        // An empty argument collection gives true. The first element not contained stops the scan.
        for (Iterator it = arg.iterator(); it.hasNext();) {
            if (!contains(it.next())) {
                return false;
            }
        }
        return true;
    } // containsAll

    /** containsPlacement returns <b>true</b> if the Placement input parameter
      * is contained within one or more of the Placements referenced by this
      * DynamicExtent.
      */
    public boolean containsPlacement(Placement p) {
        checkPlacementSet();
        if (p == null) {
            Utilities.throwNullArgumentException("DynamicExtent","containsPlacement", "placement");
        }
        for (Iterator it = placementSet.iterator(); it.hasNext();) {
            if (containsPlacement((Placement)it.next(), p)) {
                return true;
            }
        }
        return false;
    } // containsPlacement

    /**
     * Containment by kind: a database contains its segments and, through them, their clusters. A
     * segment contains its clusters, and a cluster contains only itself. Two distinct placements
     * of the same class never contain each other, because only identity matches here.
     */
    private static boolean containsPlacement(Placement lh, Placement rh) {
        if (lh == rh) {
            return true;
        }
        if (lh.getClass().equals(rh.getClass())) { // not the same object but same class
            return false;
        }
        if (lh instanceof Database) {
            Database dab = (Database) lh;
            // A cluster is looked for in each segment, so the segment-to-cluster rule below
            // decides.
            if (rh instanceof Cluster) {
                for (DatabaseSegmentEnumeration segs = dab.getSegments();
                     segs.hasMoreElements();) {
                    if (containsPlacement(segs.nextSegment(), rh)) {
                        return true;
                    }
                }
                return false;
            } else {
                // rh is now not a cluster and not a database, and it is matched by equals against
                // the database's segments.
                for (DatabaseSegmentEnumeration segs = dab.getSegments();
                     segs.hasMoreElements();) {
                    if (segs.nextSegment().equals(rh)) {
                        return true;
                    }
                }
                return false;
            }
        } else if (lh instanceof Segment) {
            // A segment never contains a database. Any other rh is compared against this segment's
            // clusters.
            if (rh instanceof Database) {
                return false;
            }
                // must be cluster.
            for (Iterator it = ((Segment)lh).getClusters(); it.hasNext();) {
                if (it.next().equals(rh)) {
                        return true;
                }
            }
            return false;
        } else {
            // lh must be an instance of some other placement not supported
            // or lh is a cluster and rh was already checked for cluster.
            return false;
        }
    } // containsPlacement

    /**
      * returns the placement object if this extent consists of a single
      * placement; otherwise ObjectStoreException is thrown.
      */
    public Placement getPlacement() {
        checkPlacementSet();
        if (solePlacement == null) {
            throw new ObjectStoreException ("This DynamicExtent consists of more than Placement.");
        }
        return solePlacement;
    } // getPlacement

    /**
      * returns Placement Set as input by the user
      */
    public Set getPlacementSet() {
        return placementSetFromCtor;
    } // getPlacementSet

    /**
      * returns Placement Set after pruning.
      */
    public Set getPrunedPlacementSet() {
        checkPlacementSet();
        return placementSet;
    } // getPrunedPlacementSet

    /**
      * returns the type filter that was specified as an argument to the constructor.
      */
    public Class getType() {
        return ofType;
    } // getType

    /**
      * isEmpty returns <b>true</b> if the DynamicExtent has no elements.  It does
      * this by making one fetch attempt using the Iterator associated with this
      * DynamicExtent.
      */
    public boolean isEmpty() {
        checkPlacementSet();
        return !iterator().hasNext();
    }

    /**
      * Iterator() returns an Iterator object which iterates over the
      * objects contained in this Dynamic extent.
      */
    public Iterator iterator() {
        checkPlacementSet();
        return this.new DynamicExtentObjectIterator();
    }

    /**
     * Passes the type filter down to the placement's own object query. A database always goes
     * through DatabaseObjectIterator, which receives ofType even when it is null.
     */
    private Iterator iterator(Placement placement) {
        if (placement instanceof Segment) {
            if (ofType == null) {
                return ((Segment) placement).getObjects();
            } else {
                return ((Segment) placement).getObjects(ofType);
            }
        } else if (placement instanceof Cluster) {
            if (ofType == null) {
                return ((Cluster) placement).getObjects();
            } else {
                return ((Cluster) placement).getObjects(ofType);
            }
        } else if (placement instanceof Database) {
            return new DatabaseObjectIterator((com.zenvenix.imp.Database) placement, ofType);
        } else {
            // Not currently possible
            throw new ObjectStoreException("Placement not recognized.");
        }
    } // iterator

    private boolean passesTypeFilter (Object obj) {
        if (ofType == null) {
            return true;
        }
        // Null passes the filter here, although contains rejects a null argument before it gets
        // this far.
        if (obj == null) {        // passes any filter
            return true;
        }
        return ofType.isInstance(obj);
    } // passesTypeFilter

    /**
     * Keeps the set pruned. An addition already covered by a current entry is dropped, and current
     * entries covered by the addition are replaced by it. Example: adding segment S and then
     * database D holding S leaves {D}, and adding them in the reverse order also leaves {D}.
     */
    private void prune(Placement add) {
        if (containsPlacement(add)) {
            return;
        }

        // Removals are collected first and applied after the loop, so the set is not changed while
        // it is being iterated.
        Set toRemove = new HashSet();
        for (Iterator it = placementSet.iterator(); it.hasNext(); ) {
            Placement current = (Placement) it.next();
            if (containsPlacement(add, current)) {
                toRemove.add(current);
            }
        }
        placementSet.removeAll(toRemove);
        placementSet.add(add);
    } // prune

    /**
      * remove not supported
      */
    public boolean remove(Object arg) {
        throw new UnsupportedOperationException(
                "com.zenvenix.util.DynamicExtent.remove() not implemented." );
    }
    /**
      * removeAll not supported
      */
    public boolean removeAll(Collection arg) {
        throw new UnsupportedOperationException(
                "com.zenvenix.util.DynamicExtent.removeAll() not implemented." );
    }
    /**
      * retainAll not supported
      */
    public boolean retainAll(Collection arg) {
        throw new UnsupportedOperationException(
                "com.zenvenix.util.DynamicExtent.retainAll() not implemented." );
    }
    /**
      * size returns the number of elements in the DynamicExtent.
      */
    public int size() {
        // Counts by a full traversal, so each call costs one pass over every object in every
        // placement.
        checkPlacementSet();
        int nObjects = 0;
        for (Object o : this) {
            nObjects++;
        }
        return nObjects;
    }
    /**
      * The toArray() method returns an array of objects
      * in this Dynamic extent.
      */
    public Object[] toArray() {
        checkPlacementSet();
        Iterator it = this.iterator();
        // Objects are buffered because the count is unknown until iteration ends.
        Vector v = new Vector();
        while (it.hasNext()) {
            v.addElement(it.next());
        }
        int size = v.size();
        Object[] result = new Object[size];
        for (int i=0; i<size; ++i) {
            result[i] = v.elementAt(i);
        }
        return result;
    } // toArray

    /**
      * toArray() method returns an array of objects
      * in this Dynamic extent.  This will cause exceptions if the runtime
      * component type of the array is neither assignable to nor from the extent
      * type.
      */
    public Object[] toArray(Object[] typeArg) {
        checkPlacementSet();
        Class resultType = typeArg.getClass().getComponentType();
        if ((ofType != null) && !resultType.isAssignableFrom(ofType)
                && !ofType.isAssignableFrom(resultType)) {
            throw new ArrayStoreException("Invalid runtime type for allocation of the extent type.");
        }
        Object result = typeArg;
        // size() traverses once and the copy below traverses again, so the extent is read twice.
        int size = this.size();
        if (typeArg.length < size) {
                // allocate new array with runtime type of input array.
            result = Array.newInstance(typeArg.getClass().getComponentType(), size);
        }
        Iterator it = this.iterator();
        int i = 0;
        int resultLength = ((Object[])result).length;
        // Copying stops at the array length as well as at the end of iteration, so a second
        // traversal that yields more objects than the count cannot overrun the array.
        while (it.hasNext() && (i<resultLength)) {
            Object e = it.next();
            ((Object[])result)[i++] = e;
        }
        // When the array has room to spare, only the slot after the last element is set to null.
        // Later slots keep their old contents.
        if (i < resultLength) {
            ((Object[])result)[i] = null;
        }
        return (Object[]) result;
    } // toArray

    /**
      * DynamicExtentObjectIterator does not have a definition outside of this class.
      */
    class DynamicExtentObjectIterator implements Iterator {

        /**
         * Walks the pruned placements in turn, taking objects from one placement's iterator until
         * it is exhausted.
         */
        private Iterator placements = null;
        private Iterator currentIterator = null;
        private Object lastElement = null;

        /**
         * hasNext is computed lazily and cached until next() consumes an element, so repeated
         * hasNext calls do not advance the underlying iterators.
         */
        private boolean needToUpdateHasNext = true;
        private boolean hasNext = false;

        public DynamicExtentObjectIterator() {
            placements = getPrunedPlacementSet().iterator();
            needToUpdateHasNext = true;
        }


        private void checkHasNext() {
            if (needToUpdateHasNext) {
                updateHasNext();
            }
        } // checkHasNext

        /**  hasNext is described in the Collection interface.
              */
        public boolean hasNext() {
            checkHasNext();
            return hasNext;
        } // hasNext

        /**  next() is as described in Collection, returns an object.
                 If the next object has already been fetched it is
                 returned, otherwise a fetch is performed.
              */
        public Object next() {
            checkHasNext();
            if (!hasNext) {
                throw new NoSuchElementException(
                    "DynamicExtentIterator");
            }
            lastElement = (Object)currentIterator.next();
            needToUpdateHasNext = true;
            return lastElement;
        } // next

        /**
         * Skips placements that have no objects, recursing once per empty placement. If no
         * placements remain, currentIterator keeps its previous value, which is null or exhausted,
         * so updateHasNext reports no more elements.
         */
        private void refreshIterator () {
            if (placements.hasNext()) {
                Placement placement = (Placement) placements.next();
                currentIterator = iterator(placement);
                if (!currentIterator.hasNext()) {
                    refreshIterator();
                }
            }
        }

        /**
         * Causes the last element returned by next() to be removed
         */
        public void remove() {
            if (lastElement == null) {
                throw new IllegalStateException(
                    "DynamicExtentIterator");
            }
            DynamicExtent.this.remove(lastElement);
        }

        private void updateHasNext() {
            // The flag is cleared first, so hasNext is recomputed only after the next call to
            // next().
            needToUpdateHasNext = false;
            if (currentIterator == null) {
                refreshIterator();
                if (currentIterator == null) { // no more placements.
                    hasNext = false;
                    return;
                } // else continue on.
            }
            if (!currentIterator.hasNext()) {
                refreshIterator();
            }
            hasNext = currentIterator.hasNext();
        } // updateHasNext

    } // DynamicExtentObjectIterator class
} // DynamicExtent
