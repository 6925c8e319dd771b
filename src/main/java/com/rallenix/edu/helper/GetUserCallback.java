/*
 * Callback with one method that signals an awaited operation has finished.
 */
package com.rallenix.edu.helper;

public interface GetUserCallback {
    public abstract void done();
}
