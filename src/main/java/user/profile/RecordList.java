package user.profile;

import android.content.Context;

import app.telvivex.db.KexinUserTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 表示一个文件（信息）列表
 *
 */
public class RecordList extends ArrayList<FileRecord> {
    private static final long serialVersionUID = 1L;

    public Context context;

    public RecordList(Context context) {
        this.context = context;
        // Loads from the database during construction, so the list is filled before first use.
        reload();
    }

    /**
     * 重新从本地数据库加载文件列表
     */
    public final void reload() {
        List<FileRecord> records = KexinUserTable.getAll(context);
        this.clear();
        this.addAll(records);
    }

    /**
     * Deletes the database row first, then the in-memory entry; the result is always true.
     */
    public boolean removeRecord(int recordId, Context context) {
        KexinUserTable.deleteById(recordId, context);
        removeLocal(recordId);
        return true;
    }

    /** removeRecord under the name the account cleanup uses: the record id is the user id. */
    public boolean deleteByUserId(int userId, Context context) {
        return removeRecord(userId, context);
    }

    /**
     * Removes a record by ID from the local list
     *
     * @param recordId ID of record to remove from the local list
     */
    public void removeLocal(int recordId) {
        for (int i = 0; i < this.size(); i++) {
            FileRecord record = this.get(i);
            if (record.recordId == recordId) {
                this.remove(record);
            }
        }
    }

    /**
     * 根据编号查找文件
     *
     * @param id 文件编号
     * @return 查找结果
     */
    public FileRecord findById(int id) {
        // Linear scan that returns the first record with this id, or null when none matches.
        Iterator<FileRecord> i = this.iterator();
        while (i.hasNext()) {
            FileRecord item = i.next();
            if (item.recordId == id) return item;
        }
        return null;
    }
}
