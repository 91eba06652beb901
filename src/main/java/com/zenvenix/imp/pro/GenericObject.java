/*
 * Moves a generic object's raw bytes between memory and the server's object table. fetch reads rep
 * from the object's location, serverCreateFullObject allocates a new entry, gives objRef its id
 * and writes the bytes, and serverStore overwrites an existing entry in place. Each method passes
 * any IOException to the server's IOFailure.
 */
package com.zenvenix.imp.pro;

import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjectManager;

import java.io.IOException;

public final class GenericObject extends com.zenvenix.imp.GenericObject
{
	GenericObject(ObjectManager om)
	{
		super(om);
	}

	public void fetch()
	{
		Server sv = (Server)objectManager.sv;

        try
        {
            sv.objectTable.readObject(objRef.getLocation(), rep, length);
        }
        catch (IOException e)
        {
            sv.IOFailure(e);
        }
	}

	protected void serverCreateFullObject(int storeFlags)
	{
		Server sv = (Server)objectManager.sv;
		int AFTypeCode = objRef.getAFTypeCode();
		int oId;

        try
        {
            // The allocated id is both stored in objRef, keeping its placement, and used as the
            // write target, so a later serverStore through getLocation reaches the same entry.
            oId =
                sv.objectTable.allocateObject(length, AFTypeCode, storeFlags);

			((MutatingObjRef)objRef).setObjectId(objRef.getPlacement(), oId);

            sv.objectTable.writeObject(oId, AFTypeCode, rep, length, storeFlags);
        }
        catch (IOException e)
        {
            sv.IOFailure(e);
        }
	}

	public int serverStorageSize()
	{
		Server sv = (Server)objectManager.sv;
		int size = 0;

        try
        {
            // size stays 0 if the read fails and IOFailure returns instead of throwing.
            size = sv.objectTable.getObjectSize(objRef.getLocation());
		}
        catch (IOException e)
        {
            sv.IOFailure(e);
        }

	    return size;
	}

	protected void serverStore(int storeFlags)
	{
		Server sv = (Server)objectManager.sv;
		int AFTypeCode = objRef.getAFTypeCode();

        try
        {
            sv.objectTable.writeObject(objRef.getLocation(), AFTypeCode, rep,
				length, storeFlags);
        }
        catch (IOException e)
        {
            sv.IOFailure(e);
        }
	}
}
