package ws.cysano.im.JucoreAdp.CbImplement.androidPay;

public class CommonRestVerifyPurchaseDataRespone {
}
