/*
 * Plain data holder for one local media item: public fields for an int id, a file path, a
 * thumbnail path, an int flag and a type string. Only the id and path have accessors, and toString
 * prints all five fields.
 */
package app.localpic;

public class LocalPicBean {
	/** 文件id */
	public int imgId;

	/** 文件路径 */
	public String imgPath;
	
	//文件缩略图路径
	public String thumbnailsPath;  
	
	//标识
	public int flag;
	
	//文件类型
	public String type; 

	public int getImgId() {
		return imgId;
	}

	public String getImgPath() {
		return imgPath;
	}

	public void setImgId(int imgId) {
		this.imgId = imgId;
	}

	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}

	@Override
	public String toString() {
		return "LocalPicBean [imgId=" + imgId + ", imgPath=" + imgPath
				+ ", thumbnailsPath=" + thumbnailsPath + ", flag=" + flag
				+ ", type=" + type + "]";
	}

}
