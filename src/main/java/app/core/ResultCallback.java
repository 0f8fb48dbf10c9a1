package app.core;

/**
 * Async result hook. Implementations here treat a null success result as nothing to do.
 */
public interface ResultCallback {
    void onSuccess(String result);
    void onFailure(String error);
}
