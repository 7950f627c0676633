/*
 * Plain mutable holder for one int, one long and one boolean.
 */
package interop.bridge;

public final class Value {
	public int i;
	public long j;
	public boolean z;
}
