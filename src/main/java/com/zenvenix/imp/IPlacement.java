/*
 * Reports a placement's database, segment and cluster numbers.
 */
package com.zenvenix.imp;

public interface IPlacement {

    int getJcppClusterId();
    
    int getJcppDatabaseId();
    
    int getJcppSegmentId();
}
