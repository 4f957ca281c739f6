/*
 * Builds an indexed set of slots in blockMap, keyed by consecutive integers from 0; each BlockItem
 * wraps either a SyncEntry from BackupContentDao or a ChatFileTask. The methods here work on
 * blockMap rather than on the inherited list. The load methods replace the map, but only when
 * their source returns entries, so an empty or null result keeps the old contents. The restore
 * methods append tasks from MSGCloud.db after the current entries. save writes the SyncEntry items
 * back under a record id.
 */
package app.message.restore;

import android.content.Context;

import album.db.ExternalMsgDb;
import app.backup.db.BackupContentDao;
import app.backup.db.MsgCloudBclTable;
import app.backup.sync.LocalFileSync;
import app.backup.sync.MediaSyncManager;
import app.backup.sync.PictureCloudSync;
import app.backup.sync.PictureFileSync;
import app.backup.sync.RecordSyncHelper;
import app.backup.sync.VideoCloudManager;
import app.chat.db.ChatFileTask;
import app.config2.StoragePaths;
import app.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageBlockList extends ArrayList<SyncEntry> {
    private static final long serialVersionUID = 27157002063426014L;
    /**
     * getBlock and setBlock check indexes against the map size, so the keys must stay 0..size-1
     * with no gaps.
     */
    public HashMap<Integer, BlockItem> blockMap = null;
    /**
     * Set by the three methods that open MSGCloud.db: true when its msg_bcl table exists, false
     * otherwise.
     */
    public boolean cloudLoaded = false;

    public MessageBlockList() {
        blockMap = new HashMap<Integer, BlockItem>();
    }

    public BlockItem getBlock(int index) {
        BlockItem resultMsg = null;
        if (index >=0 && index < blockMap.size()) {
            resultMsg = blockMap.get(index);
        }
        return resultMsg;
    }

    public int getCount() {
        return blockMap.size();
    }

    /**
     * The map key is the list index while position holds the entry's id, so slot 2 may carry
     * position 57.
     */
    public final void loadFromList(ArrayList<SyncEntry> bcmList) {
        if (bcmList != null && !bcmList.isEmpty()) {
            blockMap.clear();

            for (int i = 0; i < bcmList.size(); i++) {
                SyncEntry data = bcmList.get(i);
                BlockItem item = new BlockItem();
                item.type = data.type;
                item.message = data;
                item.position = data.id;
                item.state = 0;
                this.blockMap.put(i, item);
            }
        }
    }

    /**
     * Fills the map the same way as loadFromList, from one category's entries in BackupContentDao.
     */
    public void loadFromDb(Context mContext, int data) {

        ArrayList<SyncEntry> bcmList = BackupContentDao.listByCategory(mContext, data);
        if (bcmList != null && !bcmList.isEmpty()) {
            blockMap.clear();

            for (int i = 0; i < bcmList.size(); i++) {
                SyncEntry bcm = bcmList.get(i);
                BlockItem item = new BlockItem();
                item.type = bcm.type;
                item.message = bcm;
                item.position = bcm.id;
                item.state = 0;
                this.blockMap.put(i, item);
            }
        }
    }


    /**
     * Flag values that loadDefault and loadAlternate pass to listByCategoryAndFlag.
     */
    private static final int FLAG_PRIMARY = 0;
    private static final int FLAG_SECONDARY = 1;
    public void loadDefault(Context mContext, int type) {
        ArrayList<SyncEntry> bcmList = BackupContentDao.listByCategoryAndFlag(mContext, type, FLAG_PRIMARY);
        loadFromList(bcmList);
    }

    public void loadAlternate(Context mContext, int type) {
        ArrayList<SyncEntry> bcmList = BackupContentDao.listByCategoryAndFlag(mContext, type, FLAG_SECONDARY);
        loadFromList(bcmList);
    }

    /**
     * Replaces the map with pending tasks. Each task gets type 10 and a null message, so save
     * skips them, and position is rowId cast to int.
     */
    public void loadExtraBlocks(Context mContext) {

        ArrayList<ChatFileTask> bclList = MsgCloudBclTable.queryPendingBcl();
        if (bclList != null && !bclList.isEmpty()) {
            blockMap.clear();

            for (int i = 0; i < bclList.size(); i++) {
                ChatFileTask bcl = bclList.get(i);
                BlockItem item = new BlockItem();
                item.type = 10;
                item.task = bcl;
                item.position = (int)bcl.rowId;
                item.state = 0;
                this.blockMap.put(i, item);
            }

        }

    }

    /**
     * restoreMode reads only unprocessed entries; otherwise all entries are read. Kept entries are
     * renumbered with a separate counter so keys stay contiguous: with entries of types 1, 7 and
     * 99, where the type 1 helper returns false, keys 0 and 1 hold types 1 and 7, and 99 is
     * dropped. Null entries are skipped.
     */
    public void filterBlocks(Context mContext, String keyHex, boolean hasCloud, boolean restoreMode) {
        ArrayList<SyncEntry> bcmList;
        if (restoreMode) {
            bcmList = BackupContentDao.listUnprocessed(mContext);
        } else {
            bcmList = BackupContentDao.listAll(mContext);
        }

        if (bcmList != null && !bcmList.isEmpty()) {
            blockMap.clear();

            int index = 0;
            for (int i = 0; i < bcmList.size(); i++) {
                boolean isRemove = false;
                SyncEntry bcm = bcmList.get(i);
                if (bcm == null) continue;

                if (hasCloud) {
                    // with hasCloud only type 7 entries are kept
                    if (bcm.type != 7) {
                        isRemove = true;
                    }
                } else {

                    // Reached only when hasCloud is false, so each helper receives false, and its
                    // boolean result decides whether the entry is dropped. Types 7 and 8 are
                    // always kept, and unlisted types are always dropped.
                    switch (bcm.type) {
                        case 1:
                            PictureCloudSync syncManager = new PictureCloudSync();
                            isRemove = syncManager.restoreFile(mContext, keyHex, bcm, hasCloud);
                            break;
                        case 2:
                            VideoCloudManager cloudMager = new VideoCloudManager();
                            isRemove = cloudMager.processItem(mContext, keyHex, bcm, hasCloud);
                            break;
                        case 3:

                            LocalFileSync syncManager1 = new LocalFileSync();
                            isRemove = syncManager1.isFileUpToDate(mContext, keyHex, bcm, hasCloud);
                            break;
                        case 6:
                            PictureFileSync syncManager6 = new PictureFileSync();
                            isRemove = syncManager6.syncFile(mContext, keyHex, bcm, hasCloud);
                            break;
                        case 4:
                        case 5:
                            RecordSyncHelper sHelper = new RecordSyncHelper();
                            isRemove = sHelper.checkRecordSync(mContext, keyHex, bcm, hasCloud);
                            break;
                        case 9:
                            MediaSyncManager syncManage9 = new MediaSyncManager();
                            isRemove = syncManage9.removeLocalFile(mContext, keyHex, bcm, hasCloud);
                            break;
                        case 7:
                        case 8:
                            break;
                        default:
                            isRemove = true;
                            break;
                    }
                }

                if (!isRemove) {
                    BlockItem item = new BlockItem();
                    item.type = bcm.type;
                    item.message = bcm;
                    item.position = bcm.id;
                    item.state = 0;
                    this.blockMap.put(index, item);
                    index++;
                }
            }

        }
    }


    /**
     * Without the msg_bcl table, blockMap is left untouched. Otherwise tasks are appended from the
     * current size, so after 5 loaded entries the first task lands at key 5. The map is not
     * cleared, so a second call appends the tasks again.
     */
    public void restoreCloudMsgBcl() {
        boolean isFileExist = ExternalMsgDb.hasTable(StoragePaths.MSG_CLOUD_DIR + "MSGCloud.db", "msg_bcl");
        if (!isFileExist) {
            Logger.logInfo("initRestoreCloudMsgBcl", "msg bcl not full");
            cloudLoaded = false;
            return;
        }

        cloudLoaded = true;

        String cloudDbPath = StoragePaths.MSG_CLOUD_DIR + "MSGCloud.db";
        ArrayList<ChatFileTask> bclList = ExternalMsgDb.getBclDataList(cloudDbPath);

        if (bclList != null && !bclList.isEmpty()) {

            int basePos = blockMap.size();

            for (int i = 0; i < bclList.size(); i++) {
                ChatFileTask bcl = bclList.get(i);
                BlockItem item = new BlockItem();
                item.type = 10;
                item.task = bcl;
                item.position = (int) bcl.rowId;
                item.state = 0;

                this.blockMap.put(basePos + i, item);
            }

        }

    }

    /**
     * Does the same as restoreCloudMsgBcl but appends the list from getFailedBclDataList.
     */
    public void restoreFailedCloudMsgBcl() {
        boolean isFileExist = ExternalMsgDb.hasTable(StoragePaths.MSG_CLOUD_DIR + "MSGCloud.db", "msg_bcl");
        if (!isFileExist) {
            Logger.logInfo("initRestoreFailedCloudMsgBcl", "failed msg bcl not full");
            cloudLoaded = false;
            return;
        }

        cloudLoaded = true;

        String cloudDbPath = StoragePaths.MSG_CLOUD_DIR + "MSGCloud.db";
        ArrayList<ChatFileTask> bclList = ExternalMsgDb.getFailedBclDataList(cloudDbPath);

        if (bclList != null && !bclList.isEmpty()) {
            int basePos = blockMap.size();

            for (int i = 0; i < bclList.size(); i++) {
                ChatFileTask bcl = bclList.get(i);
                BlockItem item = new BlockItem();
                item.type = 10;
                item.task = bcl;
                item.position = (int) bcl.rowId;
                item.state = 0;

                this.blockMap.put(basePos + i, item);
            }
        }
    }

    /**
     * Writes the file entries back to the backup content table under the given backup record
     * (CMCoreService, before BCL.db is zipped and uploaded).
     */
    public void save(Context mContext, int recordId) {
        // Task-only items have no SyncEntry and are skipped. Every other entry has its workType
        // set to recordId before updateOrInsert writes it by id, so the in-memory entries change
        // as well.
        for (BlockItem item : blockMap.values()) {
            if (item != null && item.message != null) {
                item.message.workType = recordId;
                BackupContentDao.updateOrInsert(mContext, item.message, item.message.id);
            }
        }
    }

    public void clearBlocks() {
        blockMap.clear();
    }

    /**
     * Only replaces an existing slot; an index at or past the size is ignored, so this cannot add
     * entries or leave gaps.
     */
    public void setBlock(int index, BlockItem item) {
        if (index >=0 && index < blockMap.size()) {
            blockMap.put(index, item);
        }
    }

    /**
     * Runs the same table check and cloudLoaded update as the restore methods, then resets the
     * downloaded status inside MSGCloud.db; blockMap is neither read nor changed.
     */
    public void resetCloudDownloadStatus() {
        boolean isFileExist = ExternalMsgDb.hasTable(StoragePaths.MSG_CLOUD_DIR + "MSGCloud.db", "msg_bcl");
        if (!isFileExist) {
            Logger.logInfo("updateRestoreCloudMsgBCLDownloadStatusNoDownload", "msg bcl not full");
            cloudLoaded = false;
            return;
        }

        cloudLoaded = true;

        String cloudDbPath = StoragePaths.MSG_CLOUD_DIR + "MSGCloud.db";
        ExternalMsgDb.resetBclDownloadedStatus(cloudDbPath);
    }
}
