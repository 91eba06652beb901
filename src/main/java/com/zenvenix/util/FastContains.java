package com.zenvenix.util;

/**
 * Marks a collection whose <CODE>contains</CODE> is a hash or tree lookup rather than a scan.
 * The query evaluator then tests membership with <CODE>contains</CODE> instead of iterating.
 */
public interface FastContains {
}
