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
		* @param elementType
		*            The class of the indexed objects.
		* @param path
		*            The name of the field.
		*/

	 public void addIndex(Class elementType, String path);
	 /**
		* Add an index on a field of the specified class,
		* specifying whether the index to be added is ordered and allows
		* duplicates.
		* 
		* @param elementType
		*            The class of the indexed objects.
		* @param path
		*            The name of the field.
		* @param ordered
		*            If <CODE>true</CODE>, the index is an ordered index;
		*            the index is unordered otherwise.
		* @param duplicates
		*            If <CODE>true</CODE>, the index allows duplicate keys;
		*            duplicates are not allowed otherwise.
		*/

	 public void addIndex(Class elementType, String path, boolean ordered,
				boolean duplicates);
	 /**
		* Add an index on a field of the specified class, with a Placement
		* for the index.
		* 
		* @param elementType
		*            The class of the indexed objects.
		* @param pathString
		*            The name of the field.
		* @param ordered
		*            If <CODE>true</CODE>, the index is an ordered index.
		* @param duplicates
		*            If <CODE>true</CODE>, the index allows duplicate keys.
		* @param placement
		*            The Placement value for the index.
		*/

	 public void addIndex(Class elementType, String pathString, boolean ordered,
				boolean duplicates, Placement placement);
	 /**
		* Put an object in the index on the specified field.
		* 
		* @param elementType
		*            The class of the indexed objects.
		* @param path
		*            The name of the indexed field.
		* @param obj
		*            The object to put in the index.
		*/

	 public void addToIndex(Class elementType, String path,
				Object obj);
	 /**
		* Put an object in the collection's indexes.
		* 
		* @param obj
		*            The object to be added.
		*/

	 public void addToIndex(Object obj);
	 /**
		* Drop an index.
		* 
		* @param  elementType
		*         The class of the indexed objects.
		* @param  path
		*         The name of the field.
		*/

	 public boolean dropIndex(Class elementType, String path);
	 /**
		* Get an index map for a particular field.
		* 
		* @param  elementType
		*         The class of the indexed objects.
		* @param  path
		*         The name of the field.
		* @param  ordered
		*         <CODE>true</CODE> if only an ordered index may be returned;
		*         <CODE>false</CODE> otherwise.
		*
		* @return
		*         The index map.
		*/

	 public IndexMap getIndex(Class elementType, String path,
				boolean ordered);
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
		* @param  elementType
		*         The class of the indexed objects.
		* @param  path
		*         The name of the field.
		* @param  ordered
		*         <CODE>true</CODE> if only an ordered index may be returned;
		*         <CODE>false</CODE> otherwise.
		*
		* @return
		*         The index map.
		*/

	 public IndexMap getSuperIndex(Class elementType, String path,
				boolean ordered);
	 /**
		* Test whether an index exists for a particular field.
		*/
	 public boolean hasIndex(Class elementType, String path, boolean ordered);
	 /**
		* Remove an object from the index on the specified field.
		*/
	 public void removeFromIndex(Class elementType, String path,
				Object obj);

	 /**
		* Remove an object from the collection's indexes.
		* 
		* @param obj
		*            The object to remove.
		*/

	 public void removeFromIndex(Object obj);
	 /**
		* Move an object within the index on the specified field
		* from its old key value to its new one.
		*/
	 public void updateIndex(Class elementType, String path,
				Object oldKey, Object newKey, Object obj);
}
