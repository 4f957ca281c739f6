/*
 * Callbacks for a text being selected and for a clear action.
 */
package app.drawer.callback;

public interface ActionListener {
    void onSelectText(String text);
    void onClearClick();
}
