package com.fenvotor.saltim.api;

/**
 * Told the result of an API call that ran in the background, once it has completed.
 */
public interface ApiAsyncTaskListener<T> {
    void onComplete(T result);
}
