/*
 * Callback that LoginFragment invokes on its host activity after saving credentials.
 */
package io.solnevo.app;

public interface OnComplete {
    void onComplete();
}
