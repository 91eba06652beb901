package com.zenvenix.imp.pro;

import java.io.DataOutputStream;

/** 
 * A DataOutputStream extended to expose the underlying byte array.
 */ 
public class ByteArrayDataOutputStream extends DataOutputStream {
	private ByteArrayOutputStream byteStream;
	
	/**
	 * Create a new ByteArrayDataOutputStream
	 */
	public ByteArrayDataOutputStream(int approxSize) {
		super(new ByteArrayOutputStream(approxSize));
		// Keeps a typed reference to the underlying stream so its internal buffer can be reached.
		byteStream = (ByteArrayOutputStream) out;
	}

	/**
	 * Return the byte array associated with the stream.
	 * You may only assume that the first "written" bytes of the byte array
	 * are valid, where "written" is the current value of the inherited instance
	 * variable written.
	 */
	public byte[] getBytes() {
		// This is the internal buffer, not a copy; it may be longer than the data and is replaced
		// when the stream grows.
		return byteStream.getBytes();
	}
	
	/**
	 * Reset the stream such that 0 bytes have been written.
	 */
	public void reset() {
		byteStream.reset();
		// inherited from DataOutputStream
		written = 0;
	}
	
	static class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {
		ByteArrayOutputStream(int approxSize) {
			super(approxSize);
		}
		
		// gives direct access to this stream's internal buffer
		final byte[] getBytes() {
			return buf;
		}
	}
}
