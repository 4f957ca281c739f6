/*
 * Streams files through CryptoManager in 64 KB blocks and writes each result to an output file.
 * The split methods get a flag that is true only for the final block. A null result or an
 * exception marks failure, and the failing method deletes its output file after closing the
 * streams. encryptWithKeyFile writes an encrypted byte string to a fresh file, appends the
 * encrypted file body, and reports both sizes. The other helpers rebuild or create working
 * directories named in StoragePaths.
 */
package app.crypto;

import app.config2.StoragePaths;
import app.util.FileUtils;
import app.util.Logger;
import app.util.TextUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 大文件加解密
 * 
 */
public class LargeFileCrypto {
	private static final int SIZE_KB = 1024;
	private static final int BUFFER_SIZE = SIZE_KB * 64;	// 64kb

	/**
	 * 重新生成工作目录
	 */
	public static void prepareWorkDirs() {
		// 首先删除工作目录的上级目录
		String wDir = StoragePaths.workDir;
		if (new File(wDir).exists()) {
			// The whole parent of the work directory is deleted, siblings included, before only
			// the work directory is recreated.
			FileUtils.deleteDir(new File(wDir).getParentFile());
		}
		// 再生成工作目录
		new File(wDir).mkdirs();
	}
	
	/**
	 * 初始化目录
	 */
	public static void ensureDir() {
		String cDir = StoragePaths.cacheDir;
		// The condition holds only when nothing exists at the path, so an existing plain file
		// there is left alone.
		if (!(new File(cDir).exists() || new File(cDir).isDirectory())) {
			new File(cDir).mkdirs();
		}
	}
	
	/**
	 * 初始化目录
	 */
	public static void ensureDirs() {
		String cDir = StoragePaths.chunkDir;
		String tDir = StoragePaths.tempDir;
		if (new File(cDir).exists()) {
			// As in prepareWorkDirs, the chunk directory's parent is wiped before the chunk
			// directory is recreated; the temp directory is created only if missing.
			FileUtils.deleteDir(new File(cDir).getParentFile());
		}
		new File(cDir).mkdirs();
		if (!new File(tDir).exists()) {
			new File(tDir).mkdirs();
		}
	}
	
	/**
	 * 关流
	 */
	public static void closeStreams(BufferedInputStream bis, BufferedOutputStream bos) {
		// Each stream is closed in its own try, so a failure closing the input still lets the
		// output close.
		if (bis != null) {
			try {
				bis.close();
			} catch (IOException e) {
				Logger.logDebug("LargeFileCrypto", e.getMessage());
			}
		}
		if (bos != null) {
			try {
				bos.close();
			} catch (IOException e) {
				Logger.logDebug("LargeFileCrypto", e.getMessage());
			}
		}
	}

	/**
	 * 跳过开头 startOffset 字节，把文件其余部分分块处理后写入输出文件
	 * 
	 * @param srcFilePath
	 *            - 输入文件路径
	 * @param destFilePath
	 *            - 输出文件路径
	 * @param startOffset
	 *            - 开头跳过的字节数
	 * @return true - 处理成功
	 */
	public static boolean encryptFile(String srcFilePath, String destFilePath, int startOffset, long ownerId,
			long receiverId, int cipherType) {
		boolean failed = false;
		if (TextUtil.isEmpty(srcFilePath) || TextUtil.isEmpty(destFilePath)) {
			return false;
		}

		boolean success;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(new File(srcFilePath)));
			bos = new BufferedOutputStream(new FileOutputStream(new File(destFilePath)));
			// 文件总长
			int totalLength = bis.available();
			if (totalLength < startOffset) {
				return false;
			}

			// 跳过开头不处理的部分
			if (startOffset != 0) {
				bis.skip(startOffset);
			}
			
			// 处理部分的总长
			int encryptTotalLength = totalLength - startOffset;
			// 要切成的块数
			int segmentCount = (encryptTotalLength + BUFFER_SIZE - 1) / BUFFER_SIZE;
			CryptoManager crypto = new CryptoManager();
			int bytesLength;
			byte[] buffer = null;
			for (bytesLength = 0; bytesLength < segmentCount - 1; bytesLength++) {
				if (buffer == null) {
					buffer = new byte[BUFFER_SIZE];
				}
				bis.read(buffer);
				// Full blocks pass through splitAesDecrypt with the last-block flag false. A null
				// result stops the loop and marks failure.
				byte[] encryptedBytes = crypto.splitAesDecrypt(buffer, ownerId, receiverId, cipherType, false);
				if (encryptedBytes == null) {
					failed = true;
					break;
				}

				bos.write(encryptedBytes);
				bos.flush();
			}

			if (!failed) {
				int lastSegmentLength = encryptTotalLength - bytesLength * BUFFER_SIZE;
				// A last block of exactly 64 KB reuses the buffer. When nothing follows
				// startOffset, segmentCount is 0, the loop is skipped, and a zero-length final
				// block is still passed on.
				if (lastSegmentLength != BUFFER_SIZE) {
					buffer = new byte[lastSegmentLength];
				} else {
					if (buffer == null) {
						buffer = new byte[BUFFER_SIZE];
					}
				}
				bis.read(buffer);
				byte[] encryptedBytes = crypto.splitAesDecrypt(buffer, ownerId, receiverId, cipherType, true);
				if (encryptedBytes != null) {
					bos.write(encryptedBytes);
					bos.flush();
				} else {
					failed = true;
				}
			}
		} catch (Exception e) {
			failed = true;
			Logger.logDebug("LargeFileCrypto", e.getMessage());
		} finally {
			closeStreams(bis, bos);
			if (failed) {
				File file = new File(destFilePath);
				if (file.exists()) {
					file.delete();
				}
			}
		}

		success = !failed;
		return success;
	}

	public static void decryptFile(String srcPath, String destPath, int startOffset, long ownerId, long receiverId,
			int decryptMode) {
		// startOffset is the length of the leading block to decrypt, so a zero or negative value
		// returns without doing anything.
		if (TextUtil.isEmpty(srcPath) || TextUtil.isEmpty(destPath) || startOffset <= 0) {
			return;
		}

		boolean failed = false;
		CryptoManager crypto = new CryptoManager();
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;

		try {
			bis = new BufferedInputStream(new FileInputStream(new File(srcPath)));
			bos = new BufferedOutputStream(new FileOutputStream(new File(destPath)));

			// 判断输入文件长度是否大于加密数据偏移量
			if (bis.available() < startOffset) {
				return;
			}

			// Only the first startOffset bytes are read, and they are decrypted as one final
			// block. This matches the single final-block layout that writeEncryptedBytes writes.
			byte[] encrypted = new byte[startOffset];
			bis.read(encrypted);

			// 解密
			byte[] decrypted = crypto.splitAesDecrypt(encrypted, ownerId, receiverId, decryptMode, true);
			if (decrypted != null) {
				bos.write(decrypted);
				bos.flush();
			} else {
				failed = true;
			}
		} catch (Exception e) {
			failed = true;
			Logger.logError("LargeFileCrypto", e.getMessage());
		} finally {
			closeStreams(bis, bos);
			if (failed) {
				File file = new File(destPath);
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}
	
	/**
	 * 把输入文件分块加密后追加写入目标文件，返回写入的字节数，0 表示失败
	 */
	public static int encryptFileAppend(String keyFilePath, String mainFilePath, long ownerId, long receiverId, int cipherType) {
		CryptoManager crypto = new CryptoManager();
		byte[] buffer = null;
		boolean failure = true;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		int totalSize = 0;
		try {
			bis = new BufferedInputStream(new FileInputStream(new File(keyFilePath)));
			// Append mode keeps what the target already holds, such as the block written by
			// writeEncryptedBytes.
			bos = new BufferedOutputStream(new FileOutputStream(new File(mainFilePath), true)); // 追加模式
			
			// 输入文件总长
			int totalLength = bis.available();
			if (totalLength == 0) {
				// Returning here skips the deletion step below, so an empty input leaves the
				// target file in place while the result is 0.
				return 0;
			}
			
			// 要切成的块数
			int segmentCount = (totalLength + BUFFER_SIZE - 1) / BUFFER_SIZE;
			boolean segmentFailed = false;
			int i;
			// 除最后一块外逐块加密
			for (i=0; i<segmentCount - 1; i++) {
				if (buffer == null) {
					buffer = new byte[BUFFER_SIZE];
				}
				// A read that reaches end of file skips that block instead of encrypting it.
				if (bis.read(buffer, 0, buffer.length) == -1) {
					// 文件读完了
					continue;
				}
				
				byte[] encryptedBytes = crypto.splitAesEncrypt(buffer, ownerId, receiverId, cipherType, false);
				if (encryptedBytes == null) {
					segmentFailed = true;
					break;
				}
				
				totalSize += encryptedBytes.length;
				bos.write(encryptedBytes);
				bos.flush();
			}
			
			if (!segmentFailed) {
				int lastSegmentLength = totalLength - i*BUFFER_SIZE;
				if (lastSegmentLength != BUFFER_SIZE) {
					buffer = new byte[lastSegmentLength];
				} else {
					if (buffer == null) {
						buffer = new byte[BUFFER_SIZE];
					}
				}
				bis.read(buffer);
				byte[] encryptedBytes = crypto.splitAesEncrypt(buffer, ownerId, receiverId, cipherType, true);
				if (encryptedBytes != null) {
					totalSize += encryptedBytes.length;
					bos.write(encryptedBytes);
					bos.flush();
					// Success is recorded only after the last block is written; a null result
					// there leaves failure true.
					failure = false;
				}
			}
		} catch (Exception e) {
			failure = true;
			Logger.logDebug("LargeFileCrypto", e.getMessage());
		} finally {
			closeStreams(bis, bos);
		}

		// The whole target file is deleted, including bytes it held before this call.
		if (failure) {
			File file = new File(mainFilePath);
			if (file.exists()) {
				file.delete();
			}
		}
		
		// The count is the number of encrypted bytes written, which can differ from the input
		// length.
		return !failure ? totalSize : 0;
	}
	
	/**
	 * 先写入加密后的字节串，再追加加密后的文件体；sizes 返回两部分的长度
	 */
	public static boolean encryptWithKeyFile(String srcFilePath, String destFilePath, byte[] iv, long ownerId, 
			long receiverId, int cipherType, int[] sizes) {
		if (sizes == null || sizes.length != 2) {
			return false;
		}
		
		// The encrypted iv goes into a new or truncated file first, so sizes[0] is the offset
		// where the appended body begins.
		int ivSize = writeEncryptedBytes(destFilePath, iv, ownerId, receiverId, cipherType);
		if (ivSize == 0) {
			return false;
		} else {
			sizes[0] = ivSize;
		}
		
		int bodySize = encryptFileAppend(srcFilePath, destFilePath, ownerId, receiverId, cipherType);
		if (bodySize == 0) {
			// Both sizes are reset to 0. Depending on where encryptFileAppend stopped, the file
			// may remain or may already be deleted.
			sizes[0] = sizes[1] = 0;
			return false;
		} else {
			sizes[1] = bodySize;
		}
		
		return true;
	}
	
	/**
	 * 加密字节串并写入文件
	 */
	public static int writeEncryptedBytes(String destFilePath, byte[] bytes, long ownerId, long receiverId, int cipherType) {
		int totalSize = 0;
		// An empty path or null bytes return 0 without touching the file.
		if (TextUtil.isEmpty(destFilePath) || bytes == null) {
			return totalSize;
		}

		boolean failed = true;
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(new File(destFilePath)));
			CryptoManager crypto = new CryptoManager();
			// The whole array is encrypted as one final block, and the file is opened without
			// append, so earlier content is replaced.
			byte[] encryptedBytes = crypto.splitAesEncrypt(bytes, ownerId, receiverId, cipherType, true);
			if (encryptedBytes != null) {
				bos.write(encryptedBytes);
				bos.flush();
				totalSize = encryptedBytes.length;
				failed = false;
			}
		} catch (Exception e) {
			Logger.logDebug("LargeFileCrypto", e.getMessage());
		} finally {
			closeStreams(null, bos);
		}

		if (failed) {
			File file = new File(destFilePath);
			if (file.exists()) {
				file.delete();
			}
		}

		return totalSize;
	}
}
