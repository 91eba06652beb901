package com.zenvenix.util;

import com.zenvenix.Placement;

/**
  * This interface describes the indexing functionality available in
  * ODI collections.
  */

public interface IndexedCollection extends java.util.Collection {

	 /**
		* Add an index on a field of the specified class.
		* 
		* @param base
		*            The class of the indexed objects.
		* @param fieldName
		*            The name of the field.
		*/

	 public void addIndex(Class base, String fieldName);
	 /**
		* Add an index on a field of the specified class,
		* specifying whether the index to be added is ordered and allows
		* duplicates.
		* 
		* @param base
		*            The class of the indexed objects.
		* @param fieldName
		*            The name of the field.
		* @param ordered
		*            If <CODE>true</CODE>, the index is an ordered index;
		*            the index is unordered otherwise.
		* @param duplicates
		*            If <CODE>true</CODE>, the index allows duplicate keys;
		*            duplicates are not allowed otherwise.
		*/

	 public void addIndex(Class base, String fieldName, boolean ordered,
				boolean duplicates);
	 /**
		* Add an index on a field of the specified class, with a Placement
		* for the index.
		* 
		* @param base
		*            The class of the indexed objects.
		* @param fieldName
		*            The name of the field.
		* @param ordered
		*            If <CODE>true</CODE>, the index is an ordered index.
		* @param duplicates
		*            If <CODE>true</CODE>, the index allows duplicate keys.
		* @param p
		*            The Placement value for the index.
		*/

	 public void addIndex(Class base, String fieldName, boolean ordered,
				boolean duplicates, Placement p);
	 /**
		* Put an object in the index on the specified field.
		* 
		* @param baseObjectClass
		*            The class of the indexed objects.
		* @param fieldName
		*            The name of the indexed field.
		* @param value
		*            The object to put in the index.
		*/

	 public void addToIndex(Class baseObjectClass, String fieldName,
				Object value);
	 /**
		* Put an object in the collection's indexes.
		* 
		* @param object
		*            The object to be added.
		*/

	 public void addToIndex(Object object);
	 /**
		* Drop an index.
		* 
		* @param  base
		*         The class of the indexed objects.
		* @param  fieldName
		*         The name of the field.
		*/

	 public boolean dropIndex(Class base, String fieldName);
	 /**
		* Get an index map for a particular field.
		* 
		* @param  base
		*         The class of the indexed objects.
		* @param  fieldName
		*         The name of the field.
		* @param  perspectiveIndependent
		*         <CODE>true</CODE> if the index does not depend on the current
		*         perspective; <CODE>false</CODE> otherwise.
		*
		* @return
		*         The index map.
		*/

	 public IndexMap getIndex(Class base, String fieldName,
				boolean perspectiveIndependent);
	 /**
		* Get the descriptors of the collection's indexes.
		*
		* @return
		*         The index descriptors.
		*/

	 public IndexDescriptorSet getIndexes();
	 /**
		* Get a superset index map for a particular field.
		* 
		* @param  base
		*         The class of the indexed objects.
		* @param  fieldName
		*         The name of the field.
		* @param  perspectiveIndependent
		*         <CODE>true</CODE> if the index does not depend on the current
		*         perspective; <CODE>false</CODE> otherwise.
		*
		* @return
		*         The index map.
		*/

	 public IndexMap getSuperIndex(Class base, String fieldName,
				boolean perspectiveIndependent);
	 /**
		* Test whether an index exists for a particular field.
		*/
	 public boolean hasIndex(Class base, String fieldName, boolean ordered);
	 /**
		* Remove an object from the index on the specified field.
		*/
	 public void removeFromIndex(Class baseObjectClass, String fieldName,
				Object o);

	 /**
		* Remove an object from the collection's indexes.
		* 
		* @param object
		*            The object to remove.
		*/

	 public void removeFromIndex(Object object);
	 /**
		* Move an object within the index on the specified field
		* from its old key value to its new one.
		*/
	 public void updateIndex(Class baseObjectClass, String fieldName,
				Object o, Object oldValue, Object newValue);
}
