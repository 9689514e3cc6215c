/*
 * Single-method callback that takes a T and returns an R.
 */
package discovery.common;

public interface Delegate<T, R> {
	R invoke(T arg);
}
