/*
 * Holds one value in a final field so it can be passed around as a single object.
 */
package cn.quasabex.mobile;

public final class ValueHolder {
	public final Object value;
	public ValueHolder(Object value) {
		this.value = value;
	}
}
