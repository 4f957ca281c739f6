package ws.cysano.im.JucoreAdp.AdaptorToJni.Callback;

public class BriveToAdpCallback {
}
