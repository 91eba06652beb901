package com.zenvenix;

/**
 * Thrown when a ClassInfo is required, but can not be obtained.
 */
@SuppressWarnings("all")
public final class ClassNotRegisteredException extends SchemaException {
    /*************************** Private Data members **********************************/

    private String className;

    /**************************** Public Constructors **********************************/

    /**
     * Forms a new exception.
     *
     * @param theClass     the class that was needed by ObjectStore
     * @param errorMessage a comment as to why ObjectStore needed the class.
     */
    public ClassNotRegisteredException(Class theClass, String errorMessage) {
        // theClass must be non-null, because its name is read for the message.
        super("The class " + theClass.getName() + " was not registered with ObjectStore. " + errorMessage);

        className = theClass.getName();
    }

    /**
     * Forms a new exception.
     *
     * @param className the name of the class that was needed by ObjectStore
     */
    public ClassNotRegisteredException(String className) {
        // The message ends with the name only; the other constructor adds a reason.
        super("The class " + className + " was not registered with ObjectStore.");

        // Kept separately so callers can get the name without parsing the message.
        this.className = className;
    }

    /*************************** Public Instance Methods *********************************/

    /**
     * Gets the name of the class which is not registered.
     *
     * @return class name
     */
    public String getClassName() {
        return className;
    }
}
