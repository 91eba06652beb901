package com.zenvenix;

import com.zenvenix.imp.ObjectManager;

/**
 * FatalException represents a failure from which the ODI runtime cannot
 * recover.
 *
 * Constructing a FatalException terminates the current session, if any.
 */
public abstract class FatalException extends ObjectStoreException
{
    /**
     * Construct a FatalException.
     *
     * @param errmsg An error message describing the problem.
     */
    public FatalException(String errmsg)
    {
        // init runs before the superclass constructor, so the session is already terminated when
        // the exception object exists.
        super(init(errmsg));
    }

    /**
     * Initialize the exception.
     */
    private static String init(String errmsg)
    {
        // Failures during shutdown are folded into the message, so constructing this exception
        // never throws them.
        try
        {
            //
            // Terminate the current session, if any.
            //
            ObjectManager session = ((ObjectManager) Session.getCurrent());
            if (session != null)
                session.terminate(true /* immediate */);
            return errmsg;
        }
        catch (Exception e)
        {
            //
            // Report the shutdown failure along with the original message.
            //
            return errmsg + "\n" +
                "Got the following exception while attempting to shutdown:\n" +
                e.getMessage();
        }
    }
}
