/*
 * Holds public AFD and AIS fields beside a static native method.
 */
package interop.bridge;

public final class Loader {
	public AFD afd;
	public AIS ais;

	public static synchronized native void l(int param);
}
