package core.app.module.logic.chat.sticker;

import app.chat.background.FileUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The stickers of the downloaded pack, one page per zip (Aa1-1.bin to Aa1-8.bin), each page the
 * sticker file names in zip order.
 */
public class StickerManager {
    public static StickerManager instance;

    public List<List<String>> pages = new ArrayList<List<String>>();

    public StickerManager() {
        for (int i = 1; i <= FileUtil.STICKER_ZIP_COUNT; i++) {
            List<String> page = FileUtil.stickerNames(i);
            if (!page.isEmpty()) {
                pages.add(page);
            }
        }
    }

    /** read again while no page is found, so a pack downloaded later shows up */
    public static synchronized StickerManager getInstance() {
        if (instance == null || instance.pages.isEmpty()) {
            instance = new StickerManager();
        }
        return instance;
    }
}
