package com.zenvenix.imp;

import com.zenvenix.util.BitSet;

import java.util.NoSuchElementException;

/**
 * Enumerates the object references in a segment, optionally
 * restricted to objects of a given type.
 **/
public class SegmentObjectReferenceEnumeration
{
  // segment to enumerate
  private Segment segment;
  // amount to advance at each call to nextElement
  private int refSize;
  // buffer to hold retrieved object references
  private byte[] buffer;
  // current position in buffer
  private int position;
  // length of data in buffer
  private int length;
  // ObjectReference from which we will get more objects
  private MutatingObjRef last   = null;

  // Type-specific information for enumerating 
  // objects of a particular type (ofType)
  private BitSet AFTs = null;
  private int[] sizes  = null;
  private Class ofType = null;
  private boolean isUserDefinedType;
  private boolean hasAdvanced;
  private int schemaClassCount;
  static Class stringClass;

  public SegmentObjectReferenceEnumeration( Segment seg )
  {
    this( seg, null );
  }

  public SegmentObjectReferenceEnumeration( Segment seg, Class ofType )
  {
    // getDatabase throws if the database is closed, so no enumeration can be built on a closed
    // database.
    Database db = (Database)seg.getDatabase();
    this.segment = seg;
     
    if (ofType != null)
    {
      this.ofType = ofType;
      this.isUserDefinedType = Utilities.isUserDefinedType( ofType );
      AFTs = seg.om.schemaManager.getAFTSubClasses( ofType, db );
      schemaClassCount = db.serverGetSchemaClassCount();
      // Arrays and String get no per-type size table; the String class is loaded once and cached.
      if (!ofType.isArray() && ofType != (stringClass!=null?stringClass:(stringClass=classForName("java.lang.String"))))
      {
	sizes = seg.om.schemaManager.getAFTSizes( AFTs );
      }
    }

    refSize  = seg.om.objectAccess.referenceSize;
    buffer   = new byte[ seg.serverGetObjectsBufferSize() * refSize ];
    position = -refSize; // Initially, makes position+refSize==0
    hasAdvanced = false;
  }

  private void advance()
  {
    // If classes were added to the schema since the last fetch, widen the AFT set so new
    // subclasses of ofType are also returned.
    if (ofType!=null && isUserDefinedType)
    {
      Database db = (Database)segment.getDatabase();
      int serverSchemaClassCount = db.serverGetSchemaClassCount();
      if (schemaClassCount != serverSchemaClassCount)
      {
	segment.om.schemaManager.extendAFTSubClasses( ofType, AFTs, db );
	schemaClassCount = serverSchemaClassCount;
	if (!ofType.isArray() && ofType != (stringClass!=null?stringClass:(stringClass=classForName("java.lang.String"))))
	{
	  sizes = segment.om.schemaManager.getAFTSizes( AFTs );
	}
      }
    }

    position += refSize;
    if (position >= length)
    {
      int count;
      if (ofType==null)
      {
	// last is the hint for where the server resumes; it is null before the first element.
	count = segment.serverGetObjects( buffer, last );
      }
      else
      {
	count = segment.serverGetObjects( buffer, last,
					  AFTs, sizes, ofType.isArray() );
      }
      if (count == 0)
      {
	// Once buffer is null the enumeration stays finished and hasMoreElements always returns false.
	buffer = null; // mark end of enumeration
      }
      else
      {
	// For example, count 3 with refSize 4 gives 12 bytes of valid data.
	length = count * refSize;
	position = 0;
      }
    }
  }

  /**
   * Loads the named class, turning a missing class into a NoClassDefFoundError.
   **/

  static Class classForName( String arg )
  {
    try
    {
      return Class.forName( arg );
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }

  /**
   * Returns true if there are more objects in this enumeration.
   * @return true if there are more objects, otherwise false
   */
  public boolean hasMoreElements()
  {
    // The first fetch is deferred until elements are asked for, so the constructor makes no object
    // fetch on the server.
    if (!hasAdvanced)
    {
      advance();
      hasAdvanced = true;
    }
    return buffer != null;
  }

  /**
   * Returns object reference of the next object in the segment.
   * @return the object reference of the next object in the enumeration
   */
  public ObjectReference nextElement()
  {
    if (!hasMoreElements())
    {
      throw new NoSuchElementException( "No more objects." );
    }
    // Read the reference at the current position before advance moves position or refills the
    // buffer. It also becomes the resume hint for the next fetch.
    last = segment.om.objRefFactory.createMutating( buffer, position );
    // Advancing here means the next hasMoreElements only checks whether the buffer is null.
    advance();
    return last;
  }
}
