/*
 * Single-method callback that a caller invokes to signal that some work has finished, with no
 * result passed.
 */
package de.dalnolio.smaccloud.helper;

public interface CompletionCallback {
    void onComplete();
}
