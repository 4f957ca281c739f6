package ws.cysano.im.JucoreAdp.Crypto;

import ws.cysano.im.JucoreAdp.Types.DataStructs.JuData;

public interface ICrypto {
	public byte[] JuAES128DecryptEx(byte[] pData, byte[] pKey);
	public byte[] JuAES128EncryptEx(byte[] pData, byte[] pKey);
	public String MD5String(String pData);
	public JuData Ju_AES128Decrypt(JuData pData, byte[] pKey);
	public JuData Ju_AES128Encrypt(JuData pData, byte[] pKey);
}
