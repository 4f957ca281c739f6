/*
 * Reads and writes photo and video entries in the albumdata table of the per-user SQLite database
 * that DatabaseManager.getUserDb returns for a user name, and joins those entries to the album
 * table for listing. Photo rows are matched on imageUrl, built from AlbumData.title, and video
 * rows on videoUrl, built from AlbumData.ownerName. Both paths go through PathUtil.toRelativePath
 * when written or looked up, and through PathUtil.toAbsolutePath when read back. Each method runs
 * one query, insert or update, then passes the database and any cursor to
 * DatabaseManager.closeCursor in a finally block. Failures are printed and come back as false, 0
 * or null, and the insert and update methods also report through AlbumData.type.
 */
package album.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.message.restore.CloudBlockData;
import app.message.restore.LocalBlockData;
import app.util.Logger;
import app.util.PathUtil;
import app.util.TextUtil;

import java.util.ArrayList;

import ws.cysano.im.model.albums.AlbumData;

public class AlbumDataDao {

    /**
     * Returns true when at least one albumdata row matches all four columns: aId against
     * data.photoCount, imageUrl against the relative form of data.title, albumType against
     * data.coverHeight and authorityId against data.flag. A null data or context, a null database
     * or any exception gives false. The context is only checked for null.
     */
    public static boolean existsAlbumData(AlbumData data, Context context,
                                          String userName) {
        boolean flag = false;
        if (data == null || context == null) {
            return flag;
        }

        SQLiteDatabase db = null;
        Cursor c = null;
        db = DatabaseManager.getInstance().getUserDb(userName);

        if (db == null) {
            return false;
        }
        try {
            StringBuffer where = new StringBuffer();
            where.append("aId").append(" " + " = ?").append(" and ");
            where.append("imageUrl").append(" " + " = ?").append(" and ");
            where.append("albumType").append(" " + " = ?").append(" and ");
            where.append("authorityId").append(" " + " = ? ");

            // Numbers are bound as decimal strings, in the same order as the placeholders built
            // above, so a new condition needs its value at the same position.
            String[] whereValue = new String[]{
                    "" + data.photoCount,
                    PathUtil.toRelativePath(data.title),
                    "" + data.coverHeight,
                    "" + data.flag,
            };
            c = db.query("albumdata", null, where.toString(), whereValue,
                    null, null, null);
            // Only the row count matters: any count above zero, for example 2 duplicate rows,
            // means the entry exists.
            int count = 0;
            if (c != null) {
                count = c.getCount();
            }
            if (count > 0) {
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, c);
        }

        return flag;
    }

    /**
     * Looks up a photo row by imageUrl, albumType and authorityId, without aId, and returns the
     * aId of the first row the cursor yields. There is no order clause, so SQLite decides which of
     * several matching rows comes first. A result of 0 covers no match, null input, a null
     * database and a caught exception, and it looks the same as a stored aId of 0.
     */
    public static int getAlbumDataId(AlbumData data, Context context, String userName) {
        int id = 0;
        if (data == null || context == null) {
            return id;
        }

        SQLiteDatabase db = null;
        Cursor c = null;
        db = DatabaseManager.getInstance().getUserDb(userName);

        if (db == null) {
            return id;
        }
        try {
            StringBuffer where = new StringBuffer();
            where.append("imageUrl").append(" " + " = ?").append(" and ");
            where.append("albumType").append(" " + " = ?").append(" and ");
            where.append("authorityId").append(" " + " = ? ");

            String[] whereValue;
            whereValue = new String[]{
                    PathUtil.toRelativePath(data.title),
                    "" + data.coverHeight,
                    "" + data.flag,
            };

            c = db.query("albumdata", null, where.toString(), whereValue,
                    null, null, null);
            if (c != null) {
                int colunmnAId = c.getColumnIndex("aId");
                if (c.moveToNext()) {
                    id = c.getInt(colunmnAId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, c);
        }
        return id;
    }

    /**
     * Video version of existsAlbumData. Besides aId, videoUrl (the relative form of
     * data.ownerName), albumType and authorityId, the row must also have videoTime equal to time
     * and field3 equal to thumbnail. Under SQL rules a NULL column never equals a bound value, so
     * a row stored without field3 is never found here.
     */
    public static boolean existsVideoData(AlbumData data, Context context,
                                          String userName, String time, String thumbnail) {
        boolean flag = false;
        if (data == null || context == null) {
            return flag;
        }

        SQLiteDatabase db = null;
        Cursor c = null;
        db = DatabaseManager.getInstance().getUserDb(userName);

        if (db == null) {
            return false;
        }
        try {
            StringBuffer where = new StringBuffer();
            where.append("aId").append(" " + " = ?").append(" and ");
            where.append("videoUrl").append(" " + " = ?").append(" and ");
            where.append("albumType").append(" " + " = ?").append(" and ");
            where.append("authorityId").append(" " + " = ?").append(" and ");
            where.append("videoTime").append(" " + " = ?").append(" and ");
            where.append("field3").append(" " + " = ? ");

            String[] whereValue = new String[]{
                    "" + data.photoCount,
                    PathUtil.toRelativePath(data.ownerName),
                    "" + data.coverHeight,
                    "" + data.flag,
                    time,
                    thumbnail,
            };
            c = db.query("albumdata", null, where.toString(), whereValue,
                    null, null, null);
            int count = 0;
            if (c != null) {
                count = c.getCount();
            }
            if (count > 0) {
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, c);
        }

        return flag;
    }

    /**
     * Returns the aId of the first row whose videoUrl, albumType and authorityId match. No match
     * or a failure gives 0, as in getAlbumDataId.
     */
    public static int getVideoDataId(AlbumData data, Context context, String userName) {
        int id = 0;
        if (data == null || context == null) {
            return id;
        }

        SQLiteDatabase db = null;
        Cursor c = null;
        db = DatabaseManager.getInstance().getUserDb(userName);

        if (db == null) {
            return id;
        }
        try {
            StringBuffer where = new StringBuffer();
            where.append("videoUrl").append(" " + " = ?").append(" and ");
            where.append("albumType").append(" " + " = ?").append(" and ");
            where.append("authorityId").append(" " + " = ? ");

            String[] whereValue;
            whereValue = new String[]{
                    PathUtil.toRelativePath(data.ownerName),
                    "" + data.coverHeight,
                    "" + data.flag,
            };

            c = db.query("albumdata", null, where.toString(), whereValue,
                    null, null, null);
            if (c != null) {
                int colunmnAId = c.getColumnIndex("aId");
                if (c.moveToNext()) {
                    id = c.getInt(colunmnAId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, c);
        }
        return id;
    }

    /**
     * Lists photo entries of albums whose albumType equals type, with one LocalBlockData per
     * matching albumdata row, ordered by the album's orderId. The backupState condition is on the
     * joined table, so an album with no albumdata row drops out and the left join acts like an
     * inner join. Returns null for an empty user name, a null database, or an exception before the
     * list is created. No matching rows give an empty list.
     */
    public static ArrayList<LocalBlockData> queryAlbumsWithData(String type, int backupState, String userName) {
        if (TextUtil.isEmpty(userName)) {
            return null;
        }
        SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(userName);

        LocalBlockData ad = null;

        if (db == null) {
            return null;
        }

        Cursor c = null;
        ArrayList<LocalBlockData> albumList = null;
        try {
            String sql = "select al._id,al.orderId,al.albumName,al.albumType,al.defaultFlag,"
                    + "alb.imageUrl,alb.authorityId from album al left join albumdata alb "
                    + "on alb.aId = al._id where al.albumType = ? and alb.backupState = ? "
                    + "order by al.orderId";

            c = db.rawQuery(sql, new String[]{type, "" + backupState});

            if (c != null) {
                int keyOrderId = c.getColumnIndex("orderId");
                int keyAlbumName = c.getColumnIndex("albumName");
                int keyAlbumType = c.getColumnIndex("albumType");
                int keyAlbumFlag = c.getColumnIndex("defaultFlag");

                int keyImageUrl = c.getColumnIndex("imageUrl");
                int keyAuthId = c.getColumnIndex("authorityId");

                albumList = new ArrayList<>();
                while (c.moveToNext()) {
                    ad = new LocalBlockData();
                    // orderId goes to kind, albumName to text, albumType to level and defaultFlag
                    // to localFlag. imageUrl is turned back into an absolute path for dataA.
                    ad.kind = c.getInt(keyOrderId);
                    ad.text = c.getString(keyAlbumName);
                    ad.level = c.getInt(keyAlbumType);
                    ad.dataA = PathUtil.toAbsolutePath(c.getString(keyImageUrl));
                    ad.localFlag = c.getInt(keyAlbumFlag);
                    ad.dataB = "";
                    ad.blockId = c.getInt(keyAuthId);//authorityId
                    ad.code = 0;
                    albumList.add(ad);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, c);
        }

        return albumList;
    }

    /**
     * Same listing as queryAlbumsWithData, but for video entries in CloudBlockData. defaultFlag
     * goes to cloudStatus, the absolute videoUrl to dataA, videoTime to cloudText and field3 to
     * cloudPath. The null and empty-list results follow the same rules.
     */
    public static ArrayList<CloudBlockData> queryVideoAlbumsWithData(String type, int backupState, String userName) {
        if (TextUtil.isEmpty(userName)) {
            return null;
        }
        SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(userName);

        CloudBlockData ad = null;

        if (db == null) {
            return null;
        }

        Cursor c = null;
        ArrayList<CloudBlockData> albumList = null;
        try {
            String sql = "select al._id,al.orderId,al.albumName,al.albumType,al.defaultFlag,"
                    + "alb.videoUrl,alb.authorityId,alb.videoTime,alb.field3 "
                    + "from album al left join albumdata alb "
                    + "on alb.aId = al._id where al.albumType = ? and alb.backupState = ? "
                    + "order by al.orderId";

            c = db.rawQuery(sql, new String[]{type, "" + backupState});

            if (c != null) {
                int keyOrderId = c.getColumnIndex("orderId");
                int keyAlbumName = c.getColumnIndex("albumName");
                int keyAlbumType = c.getColumnIndex("albumType");
                int keyAlbumFlag = c.getColumnIndex("defaultFlag");

                int keyVideoUrl = c.getColumnIndex("videoUrl");
                int keyAuthId = c.getColumnIndex("authorityId");
                int keyVideoTime = c.getColumnIndex("videoTime");
                int keyField3 = c.getColumnIndex("field3");

                albumList = new ArrayList<>();
                while (c.moveToNext()) {
                    ad = new CloudBlockData();
                    ad.kind = c.getInt(keyOrderId);
                    ad.text = c.getString(keyAlbumName);
                    ad.level = c.getInt(keyAlbumType);
                    ad.cloudStatus = c.getInt(keyAlbumFlag);
                    ad.dataA = PathUtil.toAbsolutePath(c.getString(keyVideoUrl));
                    ad.dataB = "";
                    ad.blockId = c.getInt(keyAuthId);//authorityId
                    ad.code = 0;
                    ad.cloudText = c.getString(keyVideoTime);
                    ad.cloudPath = c.getString(keyField3);
                    albumList.add(ad);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, c);
        }

        return albumList;
    }

    /**
     * 添加照片
     */
    public static boolean insertAlbumData(AlbumData data, Context context,
                                          String userName) {
        // Writes one albumdata row from data with backupState 1. The mapping is: photoCount to
        // aId, coverPath to receiveTime, coverWidth to sendOtherFlag, coverHeight to albumType,
        // sortOrder to deleteTimeFlag, createTime to msgId, privacy to videoFlag, flag to
        // authorityId, status to field1 and visibility to field2.
        boolean flag = false;
        if (data == null || context == null) {
            return flag;
        }

        SQLiteDatabase db = null;
        long c = 0;
        db = DatabaseManager.getInstance().getUserDb(userName);
        if (db == null) {
            return flag;
        }

        ContentValues values = new ContentValues();
        try {
            values.put("aId", data.photoCount);
            values.put("imageUrl", PathUtil.toRelativePath(data.title));
            values.put("receiveTime", data.coverPath);
            values.put("sendOtherFlag", data.coverWidth);
            values.put("albumType", data.coverHeight);
            values.put("deleteTimeFlag", data.sortOrder);
            values.put("msgId", data.createTime);
            values.put("videoFlag", data.privacy);
            // videoTime (from owner) and videoUrl (the relative form of ownerName) are written
            // only when privacy is 1. Otherwise those columns are left out of the insert.
            if (data.privacy == 1) {
                values.put("videoTime", data.owner);
                values.put("videoUrl", PathUtil.toRelativePath(data.ownerName));
            }
            values.put("authorityId", data.flag);
            values.put("field1", data.status);
            values.put("field2", data.visibility);
            // When TextUtil.isEmpty reports thumbnail or extra as empty, field3 or field4 is left
            // out of the insert.
            if (!TextUtil.isEmpty(data.thumbnail))
                values.put("field3", data.thumbnail);
            if (!TextUtil.isEmpty(data.extra))
                values.put("field4", data.extra);

            values.put("backupState", 1);//已备份

            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
            c = db.insert("albumdata", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo("PictureCloudManager", "deal restore -> " + e.toString());
        } finally {
            DatabaseManager.closeCursor(db, null);
        }

        // data.type receives the row id cast to int: 57 for new row 57, -1 for a failed insert,
        // and 0 when an exception skipped the insert. The early returns above leave data.type
        // untouched. Only a positive id counts as success.
        data.type = (int) c;
        if (c > 0) {
            flag = true;
        }

        return flag;
    }

    /**
     * Moves every row whose imageUrl equals the relative form of data.title to album aId, whatever
     * its albumType or authorityId. data.type receives the number of rows changed: for example 2
     * when two rows share the path, or 0 on no match or a caught exception. True means at least
     * one row changed, and a null data or database returns false without touching data.type.
     */
    public static boolean updateImageAlbumId(AlbumData data, int aId, String userName) {
        if (data == null) {
            return false;
        }
        boolean flag = false;
        SQLiteDatabase db = null;
        db = DatabaseManager.getInstance().getUserDb(userName);
        if (db == null) {
            return flag;
        }

        ContentValues values = new ContentValues();
        int c = 0;
        try {
            String whereArgs[] = new String[]{
                    PathUtil.toRelativePath(data.title),
            };
            values.put("aId", aId);
            c = db.update("albumdata", values,
                    "imageUrl = ?",
                    whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, null);
        }

        data.type = c;
        if (c > 0) {
            flag = true;
        }

        return flag;

    }


    /**
     * Works like updateImageAlbumId, but for video rows, matched on videoUrl against the relative
     * form of data.ownerName.
     */
    public static boolean updateVideoAlbumId(AlbumData data, int aId, String userName) {
        if (data == null) {
            return false;
        }
        boolean flag = false;
        SQLiteDatabase db = null;
        db = DatabaseManager.getInstance().getUserDb(userName);
        if (db == null) {
            return flag;
        }

        ContentValues values = new ContentValues();
        int c = 0;
        try {
            String whereArgs[] = new String[]{
                    PathUtil.toRelativePath(data.ownerName),
            };
            values.put("aId", aId);
            c = db.update("albumdata", values,
                    "videoUrl = ?",
                    whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, null);
        }

        data.type = c;
        if (c > 0) {
            flag = true;
        }

        return flag;

    }
}
