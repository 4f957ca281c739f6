/*
 * Single no-argument callback for reporting that an import has finished.
 */
package j.a.a.k.i.callback;

public interface ImportListener {
    void onImportDone();
}
