/*
 * Encrypts a file into a framed container and decrypts it back, using the AES calls of a
 * CryptoManager with a 16-byte key given at construction. encryptFile splits the input into 64 KiB
 * plain blocks. It writes a little-endian block count, then for each block a little-endian length
 * and the encrypted bytes. decryptFile reads the same frames back through readInt and decrypts
 * each one. Both methods do nothing unless the constructor accepted the key, and both delete their
 * output file when a step fails after it was opened.
 */
package app.crypto;

import app.util.Logger;
import app.util.TextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCrypto {

	/**
	 * Static; holds the key of the last instance built with a valid key.
	 */
	public static byte[] key = new byte[16];

	// Key of this instance, used by both file methods.
	private byte[] mKey;
	
	/**
	 * Set only by the constructor: true when a 16-byte key was supplied. Both file methods check
	 * it first.
	 */
	public boolean bInit = false;

	/**
	 * A null or wrong-length key leaves the instance unusable and the static key unchanged. A
	 * valid key is copied both into the shared static array and into this instance's own clone,
	 * which the file methods use.
	 */
	public FileCrypto(byte[] tKey){
		if(tKey==null || tKey.length!=16){
			Logger.logError("PrivateDocCrypto", "key error!");
			bInit = false;
			return;
		}else{
			bInit = true;
			System.arraycopy(tKey, 0, key, 0, 16);
			mKey = tKey.clone();
		}
	}
	
	/**
	 * Plain block size of 65536 bytes. Every block but the last is exactly this long, and the last
	 * holds the remainder.
	 */
	private static final int CIRCLE_SIZE = 64*1024;
	
	/**
	 * Decrypts srcFile block by block into destFile; destFile is deleted when decryption fails.
	 * @return true on success; false on failure or when the key was not set.
	 */
	
	public boolean decryptFile(String srcFile, String destFile) {
		if(!bInit) return false;

		byte[] encryptedBuffer = null;
		if((TextUtil.isEmpty(srcFile) || TextUtil.isEmpty(destFile))){
			return false;
		}
		
		boolean isDecryptSuccess = true;
		FileInputStream is = null;
		FileOutputStream os = null;
		try{			
			is = new FileInputStream(new File(srcFile));
			os = new FileOutputStream(new File(destFile));
		
			int content_length = is.available();
			if(content_length < 0) return false;
			
			// The first four bytes give the number of frames. Each frame is then a four-byte
			// length followed by that many encrypted bytes.
			int circle_nums = readInt(is);
			int encrypted_size;
			CryptoManager cryptHelper = new CryptoManager();
			for(int i=0; i < circle_nums; i++){
				
				encrypted_size = readInt(is);

				// The buffer is reused only when one already exists and the frame length equals
				// CIRCLE_SIZE. Any other length gets a fresh buffer of exactly that size, so
				// aesDecryptWithKey receives only that frame's bytes.
				if(encryptedBuffer==null || encrypted_size!=CIRCLE_SIZE){
					encryptedBuffer = new byte[encrypted_size];
				}
				
				is.read(encryptedBuffer);
				byte[] decryptedData = null;
				if((decryptedData=cryptHelper.aesDecryptWithKey(encryptedBuffer, mKey))==null){
					isDecryptSuccess = false;
					break;
				}
				
				os.write(decryptedData);
			}
		}catch(Exception e){
			isDecryptSuccess= false;
			Logger.logDebug("Private Doc decrypt", e.getMessage());
		}finally{
			try {
				if(is!=null) is.close();
				if(os!=null) os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The output is removed only when it was opened, so a failure before opening leaves an
			// existing destFile untouched.
			if(!isDecryptSuccess && os!=null){
				File file = new File(destFile);
				if(file.exists()) file.delete();
			}
		}
		return isDecryptSuccess;
	}
	
	/**
	 * Encrypts inputFile into outFile as a block count followed by length-prefixed encrypted blocks.
	 * @return Byte length of encrypted content; 0: empty input; -1: encrypt failed or init failed.
	 */
	public int encryptFile(String inputFile, String outFile){
		if(!bInit) return -1;
		
		CryptoManager cryptHelper = new  CryptoManager();
		int encryptedContentLen = 0;
		boolean encryptFailed = false;
		byte[] plainBuffer = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(new File(inputFile));
			fos = new FileOutputStream(new File(outFile));
			int len = 0;
			
			// Empty input returns 0 here. By then the output file has already been created, and it
			// stays empty.
			if((len=fis.available())==0) return 0;
			
			// Ceiling division: for 150000 bytes, (150000 + 65535) / 65536 = 3 blocks.
			int circle_nums = (len + CIRCLE_SIZE -1) / CIRCLE_SIZE;
			int actual_read_len = 0;
			
			if(!writeInt(circle_nums, fos)) throw new IOException("write failed");
			byte[] encryptedBlock = null;
			// Every block except the last is read into the full 64 KiB buffer. A read that reports
			// end of stream skips that block without writing it. The last block is handled after
			// the loop with its exact size.
			for(int i=0; i < circle_nums - 1; i++){							
				if(plainBuffer==null) plainBuffer = new byte[CIRCLE_SIZE];
				actual_read_len=fis.read(plainBuffer, 0, plainBuffer.length);
				if(actual_read_len == -1) continue;
				
				encryptedBlock = cryptHelper.aesEncryptWithKey(plainBuffer, mKey);
				if(encryptedBlock != null){					
					encryptedContentLen += encryptedBlock.length;
					if(!writeInt(encryptedBlock.length, fos)) throw new IOException("write failed");
					fos.write(encryptedBlock);
				}else{
					encryptFailed = true;
					break;
				}
			}	
			
			if(!encryptFailed){					
				// Size of the last block: for 150000 bytes and 3 blocks it is 150000 - 2 * 65536 =
				// 18928. For exactly 65536 bytes it is a full block, and the 64 KiB buffer is
				// allocated here because the loop never ran.
				actual_read_len = len - (circle_nums - 1) * CIRCLE_SIZE;
				if(actual_read_len!= CIRCLE_SIZE){
					plainBuffer = new byte[actual_read_len];
				}else if(plainBuffer==null){
					plainBuffer = new byte[CIRCLE_SIZE];
				}
				fis.read(plainBuffer);
				encryptedBlock= cryptHelper.aesEncryptWithKey(plainBuffer, mKey);					
				if(encryptedBlock != null){				
					encryptedContentLen += encryptedBlock.length;
					if(!writeInt(encryptedBlock.length, fos)) throw new IOException("write failed");
					fos.write(encryptedBlock);
				}else
					encryptFailed = true;
			}
		} catch(Exception e){
			encryptFailed = true;
			Logger.logDebug("Private Doc encrypt", e.getMessage());
		}finally{
			try {
				if(fis!=null) fis.close();
				if(fos!=null) fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(encryptFailed){
				File file = new File(outFile);
				if(file.exists()) file.delete();
			}
		}
		// The success value counts only encrypted block bytes, not the four-byte count and length
		// headers.
		return encryptFailed ? -1 : encryptedContentLen;	
	}

	/**
	* 从流中读取一个int
	*
	* @param fis
	* @return the little-endian int read, or -1 on failure
	*/
	public final int readInt(FileInputStream fis) {
		if (fis == null)
		return -1;
		int value = -1;
		byte[] byteBuf = new byte[4];
		try {
			fis.read(byteBuf);
			// Assembles the value little-endian: bytes 0x10 0x00 0x01 0x00 give 0x00010010, that
			// is 65552.
			value = 0x000000FF & byteBuf[0];
			value = value | 0x0000FF00
				& (byteBuf[1] & 0x000000FF) << 8;
			value = value | 0x00FF0000
				& (byteBuf[2] & 0x000000FF) << 16;
			value = value | 0xFF000000
				& (byteBuf[3] & 0x000000FF) << 24;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}

	// Writes the int as four little-endian bytes.
	public final boolean writeInt(int value, FileOutputStream fos) {
		if (fos == null)
			return false;
		try {		
			// FileOutputStream.write(int) keeps only the low eight bits, so these four calls emit
			// the int low byte first, matching readInt. For example, 65552 is written as 0x10 0x00
			// 0x01 0x00.
			fos.write(value);
			fos.write(value >> 8);
			fos.write(value >> 16); 
			fos.write(value >> 24);
			
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}	
}
