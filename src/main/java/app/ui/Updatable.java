package app.ui;

/**
 * A GPS source that LocationProvider2 tells when it closes.
 */
public interface Updatable {
    void update();
}
