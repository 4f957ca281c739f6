package app.refresh;

/**
 * Refreshable Interface
 */
public interface Refreshable {

    /**
     * Takes nothing and returns nothing, so each implementer decides what reloading means.
     */
    void refresh();
}
