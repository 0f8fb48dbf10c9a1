/*
 * Callback interface that delivers a single boolean outcome through onResult.
 */
package app.core;

public interface BooleanCallback {
    void onResult(boolean result);
}
