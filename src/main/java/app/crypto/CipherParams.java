/*
 * Holds a start offset, an end offset and an int mode, with no logic.
 */
package app.crypto;

/**
 * 加、解密过程参数和状态
 * 
 */
public class CipherParams {
	// 加、解密的范围
	public long startOffset;
	public long endOffset;
	
	public int mode;

} // 结束：CipherParams
