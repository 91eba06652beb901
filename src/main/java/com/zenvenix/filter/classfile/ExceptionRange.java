/*
 * One exception table row: start, end and handler are instruction targets whose positions are read
 * only when written, so CodeAttribute's layout must have run first. A null catch type writes index
 * 0.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** An entry of an exception table: a code range and its handler. */
public class ExceptionRange {
    private final InsnTarget start;
    private final InsnTarget end;
    private final InsnTarget handler;
    private final ConstClass catchType;

    /**
     * @param start The first instruction covered.
     * @param end The first instruction after the range.
     * @param handler The start of the handler.
     * @param catchType The exception class caught, or null for any.
     */
    public ExceptionRange(InsnTarget start, InsnTarget end, InsnTarget handler, ConstClass catchType) {
        this.start = start;
        this.end = end;
        this.handler = handler;
        this.catchType = catchType;
    }

    void write(DataOutputStream out) throws IOException {
        // The range covers start up to but not including end, as the parameter notes say.
        out.writeShort(start.position());
        out.writeShort(end.position());
        out.writeShort(handler.position());
        // Index 0 makes the handler catch every exception type.
        out.writeShort(catchType == null ? 0 : catchType.index);
    }

    public String toString() {
        // Shows offsets and the caught class name, or "any" when there is none.
        return start.offset + ".." + end.offset + " -> " + handler.offset + " " + (catchType == null ? "any" : catchType.toString());
    }
}
