/*
 * Callbacks for acting on, refreshing and clearing a contact item.
 */
package j.a.a.k.i.callback;

public interface ContactActionListener {
    void onItemAction();

    void onItemRefresh();

    void onItemClear();
}
