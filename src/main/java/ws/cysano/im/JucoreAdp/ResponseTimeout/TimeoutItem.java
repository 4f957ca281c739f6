package ws.cysano.im.JucoreAdp.ResponseTimeout;

public class TimeoutItem {
}
