/*
 * Single callback that fragments register on their empty-list view.
 */
package j.a.a.k.i.callback;

public interface EmptyMonitor {
    void onAddContact();
}
