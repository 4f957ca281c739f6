package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class ActivatePaswordCmd {
}
