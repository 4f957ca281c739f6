package app.banner;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner Item Data Class
 */
public class BannerItem {
    /**
     * This is unboxed when bound, so it must be set before the item reaches the adapter.
     */
    public Integer imageResId;  // drawable resource ID

    public static List<BannerItem> createEmptyList() {
        return new ArrayList<>();
    }
}
