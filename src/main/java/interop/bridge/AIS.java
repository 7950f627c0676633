package interop.bridge;

import java.io.InputStream;

/**
 * Every stream operation is native. The handle is fixed at construction and never changes.
 */
public final class AIS extends InputStream {
	// Native handle; the field name is fixed by the native library.
	private final long s;
	public AIS(long handle) {
		s = handle;
	}

	@Override
	public native int available();
	@Override
	public native void close();
	@Override
	public native void mark(int readlimit);
	@Override
	public native boolean markSupported();
	@Override
	public native int read();
	@Override
	public native int read(byte[] b, int off, int len);
	@Override
	public native void reset();
	@Override
	public native long skip(long n);
}
