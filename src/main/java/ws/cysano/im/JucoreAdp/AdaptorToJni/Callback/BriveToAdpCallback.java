package ws.cysano.im.JucoreAdp.AdaptorToJni.Callback;

/**
 * Native callback adaptor of the virtual-number (BriveTo) part of the core, handed to the core
 * with the other adaptors in CreateJuClient. The BriveTo results themselves arrive through
 * ClientInstanceAdpCallback, which passes them to Jucore's BriveTo callback.
 */
public class BriveToAdpCallback {
}
