/*
 * Exposes AES-128 encrypt and decrypt and MD5 hashing by forwarding byte arrays and strings to the
 * Jucore adapter API.
 */
package ws.cysano.im.JucoreAdp.Crypto;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuData;

public class Crypto implements ICrypto {

	@Override
	public byte[] JuAES128DecryptEx(byte[] pData, byte[] pKey) {
		// The array's own length is passed as the data length, so the whole of pData is processed.
		return Jucore.getInstance().getJucoreAdpApi().JuAES128DecryptEx(pData, pData.length, pKey);
	}

	@Override
	public byte[] JuAES128EncryptEx(byte[] pData, byte[] pKey) {
		return Jucore.getInstance().getJucoreAdpApi().JuAES128EncryptEx(pData, pData.length, pKey);
	}

	@Override
	public String MD5String(String pData) {
		// Null and empty strings both return "" without reaching the API.
		if(pData == null)
		{
			return "";
		}
		
		if(pData.length() == 0)
		{
			return "";
		}
		
		return Jucore.getInstance().getJucoreAdpApi().MD5String(pData);
	}

	@Override
	public JuData Ju_AES128Decrypt(JuData pData, byte[] pKey) {
		return null;
	}

	@Override
	public JuData Ju_AES128Encrypt(JuData pData, byte[] pKey) {
		return null;
	}

}
