package com.zenvenix.imp;

/**
 * This interface is an addition to IPersistentHooks
 * to give class writers more control over caching 
 * the contents of a class. By default, a persistent class 
 * is cached as an immutable and the contents are lazily 
 * initialized. A class writer can override the default by 
 * implementing the postInitializeContentsFromCache hook.
 * The hook will be called immediately after the contents
 * of the class have been initialized. Additionally, a 
 * user can further control the size of the cached contents 
 * using preFlushContentsToCache hook method.
 */

public  interface IPersistentCacheHooks {

    /**
     * Called immediately after the contents of the 
     * object have been initialized. This hook method
     * should be implemented if the user wants to 
     * control what contents of the object will be cached. 
     * If this method is implemented, then the object will 
     * not be informed that it is immutable.
     * 
     * Attempting to modify the object 
     * if this method is implemented will result in undefined
     * behavior.
     * @see preFlushContentsToCache for more information on
     * further control of cached contents
     */
    void postInitializeContentsFromCache();
    
    /**
     * Called immediately before the contents of the 
     * object are cached. This hook method should be
     * implemented if the user wants to control what contents
     * of the object will be cached. 
     * @see postInitializeContentsFromCache()
     */
    void preFlushContentsToCache(); 

}
