/*
 * Stores and reads chat group membership rows in the chatgroupmember table: one insert and two
 * lookups keyed by group id, or by group and user id together. Each method calls
 * DatabaseHelper.prepareDefault before taking the writable database from
 * DatabaseHelper.openHelper, and hands the database and any cursor to DatabaseHelper.closeCursor
 * when done.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.chatgroup.ChatGroupMember;

public class ChatGroupMemberDao {
	/**
	 * Returns the row id from SQLiteDatabase.insert, which is -1 if the insert fails, or 0 when
	 * member is null, in which case the database is never opened.
	 */
	public static long insert(ChatGroupMember member) {
		if(member == null)
			return 0L;
		ContentValues val = new ContentValues();
		val.put("chatGroupId", member.chatGroupId);
		val.put("userId", member.userId);
		val.put("kexinId", member.kexinId);
		DatabaseHelper.prepareDefault();
		SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
		long id = db.insert("chatgroupmember", null, val);
		DatabaseHelper.closeCursor(db, null);
		return id;
	}

	public static ArrayList<ChatGroupMember> listByGroup(int chatGroupId) {
		ArrayList<ChatGroupMember> members = new ArrayList<ChatGroupMember>();

		DatabaseHelper.prepareDefault();
		SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("chatGroupId").append("  = ? ");
		Cursor cursor = db.query("chatgroupmember", null,
				sql.toString(), new String[] { "" + chatGroupId }, null, null,
				null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ChatGroupMember member = new ChatGroupMember(cursor);
			members.add(member);
			cursor.moveToNext();
		}
		DatabaseHelper.closeCursor(db, cursor);
		return members;
	}

	/**
	 * Loops over every matching row but keeps only the last one, so if a user has duplicate rows
	 * in one group the last row read wins; returns null when none match.
	 */
	public static ChatGroupMember findMember(long userId, int chatGroupId) {
		DatabaseHelper.prepareDefault();
		SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("chatGroupId").append("  = ? and ");
		sql.append("userId").append("  = ?");
		Cursor cursor = db.query("chatgroupmember", null,
				sql.toString(), new String[] { "" + chatGroupId, "" + userId },
				null, null, null);
		cursor.moveToFirst();
		ChatGroupMember cgm = null;
		while (!cursor.isAfterLast()) {
			cgm = new ChatGroupMember(cursor);
			cursor.moveToNext();
		}
		DatabaseHelper.closeCursor(db, cursor);
		return cgm;
	}
}
