/*
 * Exception for an inter-segment reference to an unexported object, built in two stages. The
 * second constructor records the unexported object and its reference. The first wraps such an
 * exception, copying its unexported object and adding the referencing object and reference, so the
 * message names both sides.
 */
package com.zenvenix;

import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectReference;

/**
 * The runtime has detected a reference from an object in one segment to an
 * object that has not been exported.
 */
public final class ObjectNotExportedException extends ObjectException
{
    private ObjectReference referencingObjRef;
    private ObjectReference unexportedObjRef;
    private Object referencingObject;
    private Object unexportedObject;

    public ObjectNotExportedException(Object obj,
                                      ObjectReference objRef,
                                      ObjectNotExportedException intExportedException)
    {
        // intExportedException must be non-null, because its unexportedObjRef is read while
        // building the message.
        super(makeMessage(objRef, intExportedException.unexportedObjRef));
        this.unexportedObject = intExportedException.unexportedObject;
        this.referencingObject = obj;
        this.referencingObjRef = objRef;
    }
    
    public ObjectNotExportedException(String msg, Object unexportedObj, ObjectReference unexportedObjRef)
    {
        super(msg);
        this.unexportedObject = unexportedObj;
        this.unexportedObjRef = unexportedObjRef;
    }

    public Object getReferencingObject()
    {
        return referencingObject;
    }

    public Object getUnexportedObject()
    {
        return unexportedObject;
    }

    /**
     * Both references are rendered with ObjRefUtils.typedOIDString, and the unexported one is
     * named first.
     */
    private static String makeMessage(ObjectReference referencingObjRef, ObjectReference unexportedObjRef)
    {
        return "Inter-segment reference to the unexported object \"" +
            ObjRefUtils.typedOIDString(unexportedObjRef) +
            "\" from the object \"" +
            ObjRefUtils.typedOIDString(referencingObjRef) +
            ".";
    }
}
