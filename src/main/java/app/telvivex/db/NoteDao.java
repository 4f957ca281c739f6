/*
 * Stores memos in the "note" table, with RecordInfo fields mapped across columns. content goes to
 * the title column, title to timeStamp, tag to path, flags to authorityID, and detail, encrypted
 * with the session's authority id, to the content column. Writes store tag as a relative path, and
 * getNote and getNoteList2 turn it back into an absolute one. getNoteList2 also back-fills a
 * missing title from the decrypted text by calling updateNote. getRawNoteList2 reads every row and
 * decrypts each one through SecureMediaStore, using the row's own authorityID.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.session.FileLog;
import app.session.UserSession;
import j.a.a.g.model.RecordInfo;
import app.crypto2.LocalCrypto;
import app.crypto.file.SecureMediaStore;
import app.util.PathUtil;
import app.util.Logger;
import app.util.TextUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for the "note" table. Each method opens the database through the DatabaseHelper
 * singleton and releases it with closeCursor before returning.
 */
public class NoteDao {
	
	/**
	 * 查询备忘录的个数，若个数大于等于30，则提示删除原有的备忘录，添加新的备忘录，故返回false；
	 * 否则，返回true
	 * @param context
	 * @return
	 */
	public static boolean canAddNote(Context context, int authorityId){
		
	
		// DatabaseHelper.instance is read on the next line, so this call has to come first.
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();	
		
		// This counts every row in the table, whatever its authorityID: 30 rows give false and 29
		// give true. A null cursor counts as room left.
		Cursor cursor=db.query("note", null, null, null, null, null, null);
		if(null != cursor){
			if (cursor.getCount() >= 30) {
				DatabaseHelper.closeCursor(db, cursor);
				return false;
			}
		}
		DatabaseHelper.closeCursor(db, cursor);
		return true;
	}
	/**
	 * 获取指定id的备忘录的内容
	 * @param id
	 * @param context
	 * @return
	 */
	public static RecordInfo getNote(int id,Context context){

		if (context == null) {
			return null;
		}
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();

		// A missing id yields null, as does a null context.
		RecordInfo note = null;
		Cursor cursor = db.query(
				"note", null,
				new StringBuffer().append("id")
						.append("  = ? ").toString(),
				new String[] { id+"" }, null, null, null);

		if (cursor.moveToFirst()) {
			LocalCrypto crypto = new LocalCrypto();
			// detail is decrypted with the session's authority id, the same key saveNote and
			// updateNote encrypt with, while flags takes the row's authorityID column.
			int authorityId = UserSession.getInstance().getAuthorityId();
			note = new RecordInfo();
			note.recordId = id;
			note.flags = cursor.getInt(cursor.getColumnIndex("authorityID"));
			note.content = cursor.getString(cursor.getColumnIndex("title"));
			String content = cursor.getString(cursor.getColumnIndex("content"));
			note.title = cursor.getString(cursor.getColumnIndex("timeStamp"));
			note.tag = PathUtil.toAbsolutePath(cursor.getString(cursor.getColumnIndex("path")));
			// Null or empty stored content leaves note.detail null.
			if (!TextUtil.isNull(content))
				note.detail = crypto.decryptText(content, authorityId);
		}
		DatabaseHelper.closeCursor(db, cursor);
		return note;
	}
	
	/**
	 * 查询加密的内容
	 * @param context
	 * @return
	 * */
	public static List<RecordInfo> getNoteList2(Context context) {

		if(context == null){
			return null;
		}
		// An empty cursor still yields the empty list; only a null context returns null.
		List<RecordInfo> notes = new ArrayList<RecordInfo>();
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();

		StringBuffer selection = new StringBuffer();
		selection.append("authorityID").append("  = ? ");
		int authorityId = UserSession.getInstance().getAuthorityId();
		// Only rows whose authorityID equals the session's are read, newest timeStamp first, and
		// each note's flags is set to that same session id.
		Cursor cursor = db.query(
				"note", null, selection.toString(),
				new String[] { authorityId + "" }, null, null, "timeStamp desc");

		LocalCrypto crypto = new LocalCrypto();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			RecordInfo note = new RecordInfo();
			note.recordId = cursor.getInt(cursor.getColumnIndex("id"));
			note.content = cursor.getString(cursor.getColumnIndex("title"));
			String content = cursor.getString(cursor.getColumnIndex("content"));
			note.title = cursor.getString(cursor.getColumnIndex("timeStamp"));
			note.tag = PathUtil.toAbsolutePath(cursor.getString(cursor.getColumnIndex("path")));
			note.flags = UserSession.getInstance().getAuthorityId();
			// The logged value is the encrypted column, not the plain text.
			Log.d("NoteTableOperation", "getNoteList()--->content:"+content);
			if (!TextUtil.isNull(content)){
				Log.d("NoteTableOperation", "if(!StrUtil.isNull(content))");
				note.detail = crypto.decryptText(content, authorityId);
				Log.d("NoteTableOperation", "getNoteList()--->note.content length:"
						+ (note.detail == null ? 0 : note.detail.length()));
				// A row without a title gets one from its text: a 25-char detail gives its first
				// 11 chars, while an 8-char detail is used whole. updateNote then writes the title
				// back, re-encrypting detail with the same key, while this cursor is still being
				// read.
				if(note.content == null){
					Logger.debug("jdoe", "note.title is null");
					if (note.detail.length() > 10) {
                        note.content = note.detail.substring(0, 11);
                    }
                    else
						note.content = note.detail;
                    NoteDao.updateNote(note, context);
                }
			}
			notes.add(note);
			cursor.moveToNext();
		}
		DatabaseHelper.closeCursor(db, cursor);
		return notes;
	}
	
	/**
	 * 查询未加密的内容
	 * @param context
	 * @return
	 */
	public static List<RecordInfo> getRawNoteList2(Context context) {

		if(context == null){
			return null;
		}
		List<RecordInfo> notes = new ArrayList<RecordInfo>();
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		
		StringBuffer selection=new StringBuffer();
		selection.append("authorityID")
		         .append("  = ? ");
		// All rows of every authority are read, newest first. tag keeps the stored relative path,
		// and each detail is decrypted with decryptTextByIndex keyed by that row's authorityID.
		Cursor cursor = db.query(
						"note", null, null,
						null, null, null, "timeStamp desc");
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			RecordInfo note = new RecordInfo();
			note.recordId = cursor.getInt(cursor.getColumnIndex("id"));
			note.content = cursor.getString(cursor.getColumnIndex("title"));
			String content = cursor.getString(cursor.getColumnIndex("content"));
			note.title = cursor.getString(cursor.getColumnIndex("timeStamp"));
			note.tag = cursor.getString(cursor.getColumnIndex("path"));
			note.flags = cursor.getInt(cursor.getColumnIndex("authorityID"));
			// Unlike getNoteList2, there is no null check here, so empty content is passed
			// straight to decryptTextByIndex.
			note.detail = new SecureMediaStore().decryptTextByIndex(content, note.flags);
			Log.d("NoteTableOperation", "getRawNoteList()--->content length:"
					+ (note.detail == null ? 0 : note.detail.length()));
			notes.add(note);
			cursor.moveToNext();
		}
		DatabaseHelper.closeCursor(db, cursor);
		return notes;
	}
	
	/**
	 * 删除指定的备忘录，成功返回true，失败返回false
	 * @param id
	 * @param context
	 * @return
	 */
	public static boolean deleteNote(int id,Context context){

		// A negative id or a null context gives false; otherwise the result is true whether or not
		// a row had that id.
		if (id < 0 || context == null) {
			return false;
		}
		FileLog.logStackTrace();
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		db.delete("note", new StringBuffer()
				.append("id").append("  = ?").toString(),
				new String[] { String.valueOf(id) });
		DatabaseHelper.closeCursor(db, null);
		return true;
	}
	
	/**
	 * 保存备忘录
	 * @param note
	 * @param context
	 * @return
	 */
	public static boolean saveNote(RecordInfo note,Context context){

		if (note == null || context == null) {
			return false;
		}
		Logger.info("NoteTableOperation", "saveNote()--->note.id:" + note.recordId
                + "note.title:" + note.content 
                + "note.authorityID:" + note.flags + "note.time:" + note.title
                + ",note.path:" + note.tag);
		LocalCrypto crypto = new LocalCrypto();
		int authorityId = UserSession.getInstance().getAuthorityId();
		
		// Content whose UTF-8 encoding exceeds 13000 bytes is trimmed one char at a time from the
		// end. 5000 three-byte chars (15000 bytes) lose 667 chars and end at 4333 chars, which is
		// 12999 bytes. The caller's note.detail is replaced with the trimmed text.
		if (note.detail != null) {
			try {
				byte[] srcBytes = note.detail.getBytes("UTF-8");
				// 内容超过13000字节时逐字截短
				if (srcBytes != null
						&& srcBytes.length > 13000) {
					String str = note.detail;
					byte[] strBytes = str.getBytes("UTF-8");
					while (strBytes != null
							&& strBytes.length > 13000) {
						// The length guard stops the substring at an empty string, whose zero
						// bytes end the loop.
						if (str.length() > 0) {
							str = str.substring(0,
									str.length() - 1);
						}
						strBytes = str.getBytes("UTF-8");
					}
					Log.d("NoteTableOperation", "str length:" + str.length());
					note.detail = str;
					Log.d("NoteTableOperation", "note.content length:" + note.detail.length());
				}
			} catch (UnsupportedEncodingException e) {
			}
		}
		
		// The session authority is the encryption key, while the authorityID column takes
		// note.flags.
		String content = crypto.encryptText(note.detail, authorityId);
		// Columns are written in RecordInfo's crossed mapping, and path is stored in relative
		// form, which getNote converts back; a failed insert (-1) returns false.
		ContentValues values = new ContentValues();
		values.put("timeStamp", note.title);
		values.put("title", note.content);
		values.put("content", content);
		values.put("path", PathUtil.toRelativePath(note.tag));
		values.put("authorityID", note.flags);
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		long result = db.insert("note", null, values);
		DatabaseHelper.closeCursor(db, null);
		return result != -1;
	}
	
	/**
	 * 更新指定的备忘录
	 * @param note
	 * @param context
	 * @return
	 */
	public static boolean updateNote(RecordInfo note,Context context){

		if (note == null || context == null) {
			return false;
		}
		Log.d("NoteTableOperation", "updateNote()--->note.id:" + note.recordId
				+ "note.title:" + note.content
				+ "note.authorityID:" + note.flags + "note.time:" + note.title
                + ",note.path:" + note.tag);
		ContentValues values = new ContentValues();
		LocalCrypto crypto = new LocalCrypto();
		int authorityId = UserSession.getInstance().getAuthorityId();
		// The whole row is rewritten from note, with detail re-encrypted using the session's
		// authority id. Rows are matched by recordId, and the result is true even when none
		// matched.
		String content = crypto.encryptText(note.detail, authorityId);
		Log.d("NoteTableOperation", "updateNote()--->content:" + content);
		values.put("title", note.content);
		values.put("authorityID", note.flags);
		values.put("content", content);
		values.put("path", PathUtil.toRelativePath(note.tag));
		values.put("timeStamp", note.title);

		StringBuffer selection = new StringBuffer();

		selection.append("id").append(" = ?");
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		db.update("note", values, selection.toString(),
				new String[] { String.valueOf(note.recordId)});
		DatabaseHelper.closeCursor(db, null);
		return true;
	}
	
	/**
	 * 获取备忘录的个数
	 * @param context
	 * @return
	 */
	public static int getNoteCount(Context context) {
		// This uses the helper returned by getInstanceForContext directly and counts all rows of
		// every authority; a null cursor or an empty result gives 0.
		SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
		Cursor cursor = db.rawQuery("select count(*) from note", null);
		int count = 0;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
		}
		DatabaseHelper.closeCursor(db, cursor);
		return count;
	}

	/** See saveNote. */
	public static boolean insertNote(RecordInfo note, Context context) {
		return saveNote(note, context);
	}

	/** See updateNote. */
	public static boolean updateNoteRecord(RecordInfo note, Context context) {
		return updateNote(note, context);
	}
}
