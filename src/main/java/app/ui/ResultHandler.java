/*
 * Callback that receives a destination filter and an int of flags.
 */
package app.ui;

public interface ResultHandler {
    void onResult(LocationFilter destination, int flags);
}
