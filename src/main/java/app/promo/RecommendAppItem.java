package app.promo;

import java.io.Serializable;

/**
 * Data for one promoted app row. fileName is given without ".apk", because DownloadHelper appends
 * it.
 */
public class RecommendAppItem implements Serializable {
	
	public int iconResId;
	public String name;
	public String description;
	public String fileName;
	public String url;
}
