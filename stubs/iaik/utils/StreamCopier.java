// Stand-in for iaik.utils.StreamCopier (commercial crypto toolkit, not served):
// copies one stream to another.
package iaik.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies everything from an input stream to an output stream.
 */
public final class StreamCopier {
    private final InputStream in;
    private final OutputStream out;

    public StreamCopier(InputStream in, OutputStream out) {
	this.in = in;
	this.out = out;
    }

    /** Copies until the end of the input, then flushes the output. */
    public void copyStream() throws IOException {
	in.transferTo(out);
	out.flush();
    }
}
