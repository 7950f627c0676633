/*
 * Wraps a ParcelFileDescriptor as an AssetFileDescriptor that starts at offset 0 and carries a
 * native handle in s. Every overridden method is declared native, so offsets, lengths, streams,
 * extras and parceling are implemented natively instead of by the superclass.
 */
package interop.bridge;

import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class AFD extends AssetFileDescriptor {
	// Native handle; the field name is fixed by the native library.
	private final long s;
	/**
	 * Passes start offset 0 and the given length to the superclass.
	 */
	public AFD(ParcelFileDescriptor descriptor, long handle, long length) {
		super(descriptor, 0L, length);
		s = handle;
	}

	@Override
	public native void close();
	@Override
	public native FileInputStream createInputStream();
	@Override
	public native FileOutputStream createOutputStream();
	@Override
	public native int describeContents();
	@Override
	public native long getDeclaredLength();
	@Override
	public native Bundle getExtras();
	@Override
	public native FileDescriptor getFileDescriptor();
	@Override
	public native long getLength();
	@Override
	public native ParcelFileDescriptor getParcelFileDescriptor();
	@Override
	public native long getStartOffset();
	@Override
	public native String toString();
	@Override
	public native void writeToParcel(Parcel out, int flags);
}
