/*
 * Callback for an operation's outcome, passed an exception slot and a result of type T.
 */
package io.solnevo.app;

public interface FutureCallback<T> {
	void onCompleted(Exception e, T result);
}
