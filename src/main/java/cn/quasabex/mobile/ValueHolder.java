/*
 * Holds one value in a final field so it can be passed around as a single object.
 */
package cn.quasabex.mobile;

public final class ValueHolder<T> {
	public final T value;
	public ValueHolder(T value) {
		this.value = value;
	}
}
