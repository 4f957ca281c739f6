/*
 * MD5 helpers over byte arrays, salted input and files, returning the raw digest, hex via
 * TextUtil, or signed-decimal text. md5 is the base that md5ToString, md5Salted and md5Hex call,
 * and the helpers return null when the digest cannot be produced.
 */
package app.crypto2;

import app.util.TextUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hasher {
	
	/**
	 * Reads the file in 1 KB chunks, closes the stream on both success and error, and returns the
	 * digest as hex via TextUtil. Returns null if the file is missing or reading fails.
	 */
	public String fileMd5(String fileName) {
		FileInputStream ins;
		try {
			ins = new FileInputStream(fileName);
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			return null;
		}

		try {
			MessageDigest mdde = MessageDigest.getInstance("MD5");  
			byte[] buffer = new byte[1024];  
			int len;  
			do {  
				len = ins.read(buffer);  
				if (len > 0) mdde.update(buffer, 0, len);  
			} while (len != -1);  
			ins.close();
			byte[] md5 = mdde.digest();
			if (md5 != null){
				return TextUtil.toHexString(md5);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			try { ins.close(); } catch (IOException e) { e.printStackTrace(); }
			return null;
		}
		try {
			ins.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	public String md5ToString(byte[] bytes) {
		byte[] md5 = md5(bytes);
		if (md5 != null) return bytesToDecimalString(md5);
		return null;
	}
	
	public byte[] md5(byte[] bytes) {
		try {
			MessageDigest mdde = MessageDigest.getInstance("MD5");  
			mdde.update(bytes);		
			return mdde.digest();
		}catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
		}
		return null;	
	}
	
	/**
	 * The salt is hashed first and its digest is fed after the data, giving MD5(bytes followed by
	 * MD5(salt)).
	 */
	public byte[] md5Salted(byte[] bytes, String salt) {
		try {
			byte[] saltMd5 = md5(salt.getBytes());
			MessageDigest mdde = MessageDigest.getInstance("MD5");  
			mdde.update(bytes);	
			mdde.update(saltMd5);
			return mdde.digest();
		}catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
		}
		return null;	
	}
	
	public String md5Hex(byte[] bytes) {
		byte[] md5 = md5(bytes);
		if (md5 != null) return TextUtil.toHexString(md5);
		return null;		
	}
	
	/**
	 * Appends each byte as a signed decimal with no separator, so 0xFF followed by 0x01 gives
	 * "-11", and the text length varies with the byte values.
	 */
	public final String bytesToDecimalString(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			sb.append(data[i]);
		}
		return sb.toString();
	} 

}
