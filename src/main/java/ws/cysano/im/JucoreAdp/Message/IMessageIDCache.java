package ws.cysano.im.JucoreAdp.Message;

public class IMessageIDCache {
}
