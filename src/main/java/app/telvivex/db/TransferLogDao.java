/*
 * Persists file transfer records in the privatedoctransferlog table and rebuilds FileTransferInfo
 * objects from them. Writers fill ContentValues from a FileTransferInfo, encrypt the name with
 * LocalCrypto keyed by the record's authorityId, and write the new row id back into the object,
 * which later calls use to update progress, look up or delete the row. Readers query with the
 * shared columns projection. Filters combine operation, authorityID and state; state 1 selects the
 * rows deleteByOperation removes, and state 0 the rows hasPending counts.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.session.UserSession;
import app.crypto2.LocalCrypto;
import app.data.FileTransferInfo;

public class TransferLogDao {

	/**
	 * Projection used by every query here; optTime is read through SQLite's datetime(...,
	 * 'localtime'), which returns the stored time as local time text. Readers look that value up
	 * with getColumnIndex on the exact same expression string, so changing one without the other
	 * breaks the lookup.
	 */
	public static final String [] columns = new String [] {"id",
        "name",  
        "authorityID",  
        "datetime(optTime,'localtime')",  
        "operataion",  
        "state",  
        "totalSize", 
        "handleSize", 
        "inputpath",
        "outputpath",
        "revision",
        "data1"}; 
	
	/**
	 * Creates a row for a new transfer with handleSize 0; returns false only for a null doc or
	 * context.
	 */
	public static boolean insert(FileTransferInfo doc, Context context){
		if (doc == null) return false;  
	    if (context == null) return false;  
	    ContentValues v = new ContentValues();  
	    // The name is stored encrypted with local crypto  
	    if (doc.name != null) {  
	        LocalCrypto nc = new LocalCrypto();  
	        v.put("name", nc.encryptText(doc.name, doc.authorityId));  
	    }     
	    // With authorityId 0 the authorityID column is left out of this insert entirely.
	    if(doc.authorityId != 0){
	    	v.put("authorityID", doc.authorityId);  
	    }     
	    v.put("operataion", doc.operation);  
	    v.put("state", doc.state);
	    v.put("handleSize", 0);
	    v.put("totalSize", doc.totalSize);
	    v.put("inputpath", doc.inputPath);
	    v.put("outputpath", doc.outputPath);
	    v.put("revision", doc.revision);
	    v.put("data1", doc.data1);
	    DatabaseHelper.prepare(context);  
	    SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();  
	    // insert returns a long row id, -1 on failure; it is turned into an int through its
	    // decimal string and stored in doc.id, which updateProgress and findById later match
	    // against.
	    doc.id = Integer.parseInt(db.insert("privatedoctransferlog", null, v) + "");  
	    DatabaseHelper.closeCursor(db, null);  
	    return true; 
	}
	
	/**
	 * Same as insert except handleSize is set to totalSize, so the row starts fully handled, e.g.
	 * totalSize 5000 gives handleSize 5000.
	 */
	public static boolean insertFull(FileTransferInfo doc, Context context){
		if (doc == null) return false;  
	    if (context == null) return false;  
	    ContentValues v = new ContentValues();  
	    // The name is stored encrypted with local crypto  
	    if (doc.name != null) {  
	        LocalCrypto nc = new LocalCrypto();  
	        v.put("name", nc.encryptText(doc.name, doc.authorityId));  
	    }     
	    if(doc.authorityId != 0){
	    	v.put("authorityID", doc.authorityId);  
	    }     
	    v.put("operataion", doc.operation);  
	    v.put("state", doc.state);
	    v.put("handleSize", doc.totalSize);
	    v.put("totalSize", doc.totalSize);
	    v.put("inputpath", doc.inputPath);
	    v.put("outputpath", doc.outputPath);
	    v.put("revision", doc.revision);
	    v.put("data1", doc.data1);
	    DatabaseHelper.prepare(context);  
	    SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();  
	    doc.id = Integer.parseInt(db.insert("privatedoctransferlog", null, v) + "");  
	    DatabaseHelper.closeCursor(db, null);  
	    return true; 
	}
	
	/**
	 * Always overwrites state for the row whose id equals info.id, the id that insert or
	 * insertFull wrote into the object.
	 */
	public static void updateProgress(FileTransferInfo info, Context context) {
		if (context == null){
			return;
		}
		DatabaseHelper.prepare(context);  
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        ContentValues v = new ContentValues();  
        v.put("state", info.state); 
        // A handleSize of 0 or less is not written, so the stored value stays as it was; e.g.
        // handleSize 0 with state 1 changes only state.
        if(info.handleSize > 0 ){
        	v.put("handleSize", info.handleSize);
        }
        StringBuffer             sql        = new StringBuffer();  
        sql.append("id").append("  = ? ");  
		db.update("privatedoctransferlog", 
				v, 
				sql.toString(), 
				new String [] { String.valueOf(info.id)}); 
		DatabaseHelper.closeCursor(db, null);  
	}
	
	/**
	 * Removes the row with that id and returns true whether or not a row matched.
	 */
	public static boolean deleteById(int id, Context context) {
        DatabaseHelper.prepare(context);  
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();  
        StringBuffer sql = new StringBuffer();  
        sql.append("id").append("  = ?");  
        db.delete("privatedoctransferlog", sql.toString(), new String [] { String.valueOf(id)});  
        DatabaseHelper.closeCursor(db, null);  
        return true;  
    }
	
	/**
	 * Deletes the finished transfers of one operation for an authority.
	 */
	public static boolean deleteByOperation(int operataion, Context context, int authorityId) {
        // Only rows whose state is 1 are deleted, the same rows listByOperation returns when
        // finished is true.
        DatabaseHelper.prepare(context);  
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();  
        StringBuffer sql = new StringBuffer();  
        sql.append("operataion").append("  = ? and ")
        .append("authorityID").append("  = ? and ")
        .append("state").append("  = ?");
        // The three bound values fill the placeholders in order: operation, authority id, then the
        // literal state 1.
        db.delete("privatedoctransferlog", sql.toString(), new String [] { String.valueOf(operataion),String.valueOf(authorityId),"1"});  
        DatabaseHelper.closeCursor(db, null);  
        return true;  
    }  
	
	/**
	 * Returns null when context is null or no row has this id.
	 */
	public static FileTransferInfo findById(int id, Context context){
		if (context == null) { 
            return null; 
        } 
		FileTransferInfo doc = null;  
		DatabaseHelper.prepare(context);  
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();  
        StringBuffer sql = new StringBuffer();  
        sql.append("id").append("  = ? ");  
		Cursor cursor = db.query("privatedoctransferlog", columns, sql.toString(), new String[] { String.valueOf(id)}, null, null, null);  
        cursor.moveToFirst();  
        while (!cursor.isAfterLast()) {  
        	doc = new FileTransferInfo();  
            String name = cursor.getString(cursor.getColumnIndex("name"));  
            LocalCrypto nc = new LocalCrypto();  
            // Decryption is keyed by UserSession's current user id, not by the authorityID read
            // from the row below.
            doc.name = nc.decryptText(name, UserSession.getInstance().getCurrentUserId());
            
            doc.id = cursor.getInt(cursor.getColumnIndex("id"));
            doc.dateTime = cursor.getString(cursor.getColumnIndex("datetime(optTime,'localtime')"));
            doc.operation = cursor.getInt(cursor.getColumnIndex("operataion"));
            doc.authorityId = cursor.getInt(cursor.getColumnIndex("authorityID"));
            doc.state =cursor.getInt(cursor.getColumnIndex("state"));
            doc.handleSize = cursor.getLong(cursor.getColumnIndex("handleSize"));
            doc.totalSize = cursor.getLong(cursor.getColumnIndex("totalSize"));
            doc.revision =cursor.getString(cursor.getColumnIndex("revision"));
            doc.inputPath = cursor.getString(cursor.getColumnIndex("inputpath"));
            doc.outputPath =cursor.getString(cursor.getColumnIndex("outputpath"));
            doc.data1 = cursor.getString(cursor.getColumnIndex("data1"));
            cursor.moveToNext();  
        }
        // Database and cursor are handed to DatabaseHelper.closeCursor before returning, the same
        // pairing each reader here uses.
        DatabaseHelper.closeCursor(db, cursor);  
        return doc;
	}
	
	/**
	 * Returns null for a null context, otherwise a possibly empty list of records for the
	 * operation and authority.
	 */
	public static ArrayList<FileTransferInfo> listByOperation(int operation, int authorityId, Context context, boolean finished) {  
        if (context == null) {  
            return null;  
        }  
        ArrayList<FileTransferInfo> docs = new ArrayList<FileTransferInfo>();  
        FileTransferInfo doc = null;  
        DatabaseHelper.prepare(context);  
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();  
        StringBuffer sql = new StringBuffer(); 
        Cursor cursor = null;
        // finished true selects state 1, newest id first through "id desc"; false selects every
        // other state with no ORDER BY, so SQLite gives no set order. E.g. rows in states 0, 2 and
        // 3 all fall in the false branch.
        if(finished){
        	sql.append("operataion").append("  = ? and ")
        	.append("authorityID").append("  = ? and ")
        	.append("state").append("  = ? ");  
        	cursor = db.query("privatedoctransferlog", 
        			columns, 
        			sql.toString(), 
        			new String[] { String.valueOf(operation),String.valueOf(authorityId),"1"},
        			null,
        			null, 
        			"id desc");
        }else{
        	sql.append("operataion").append("  = ? and ")
        	.append("authorityID").append("  = ? and ")
        	.append("state").append("  != ? ");  
        	cursor = db.query("privatedoctransferlog", 
        			columns, 
        			sql.toString(), 
        			new String[] { String.valueOf(operation),String.valueOf(authorityId),"1"},
        			null,
        			null, 
        			null);
        }
        
        // The cursor is read until it passes the last row; an empty result leaves docs empty
        // rather than null.
        cursor.moveToFirst();  
        while (!cursor.isAfterLast()) {  
            doc = new FileTransferInfo();  
            String name = cursor.getString(cursor.getColumnIndex("name"));  
            LocalCrypto nc = new LocalCrypto();  
            // Each row gets a fresh LocalCrypto and its name decrypted with the current session
            // user's id; the remaining fields are copied column by column as in findById.
            doc.name = nc.decryptText(name, UserSession.getInstance().getCurrentUserId());
            
            doc.id = cursor.getInt(cursor.getColumnIndex("id"));
            doc.dateTime = cursor.getString(cursor.getColumnIndex("datetime(optTime,'localtime')"));
            doc.operation = cursor.getInt(cursor.getColumnIndex("operataion"));
            doc.authorityId = cursor.getInt(cursor.getColumnIndex("authorityID"));
            doc.state =cursor.getInt(cursor.getColumnIndex("state"));
            doc.handleSize = cursor.getLong(cursor.getColumnIndex("handleSize"));
            doc.totalSize = cursor.getLong(cursor.getColumnIndex("totalSize"));
            doc.revision =cursor.getString(cursor.getColumnIndex("revision"));
            doc.inputPath = cursor.getString(cursor.getColumnIndex("inputpath"));
            doc.outputPath =cursor.getString(cursor.getColumnIndex("outputpath"));
            doc.data1 = cursor.getString(cursor.getColumnIndex("data1"));
            docs.add(doc); 
            cursor.moveToNext();  
        } 
        DatabaseHelper.closeCursor(db, cursor);  
        return docs; 
    }  
	
	/**
	 * Lists records for one authority whose state is 2 or 3, of any operation and in no set order;
	 * returns null for a null context.
	 */
	public static ArrayList<FileTransferInfo> listActiveByAuthority(int authorityId, Context context){
		if (context == null) {  
            return null;  
        }   
		ArrayList<FileTransferInfo> docs = new ArrayList<FileTransferInfo>();  
		FileTransferInfo doc = null;
		DatabaseHelper.prepare(context);  
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuffer sql = new StringBuffer();
        sql.append("authorityID").append("  = ? and ")
        .append("state").append(" IN (2, 3)");  
        Cursor cursor = db.query("privatedoctransferlog", 
        		columns, 
        		sql.toString(), 
        		new String[] { String.valueOf(authorityId)},
        		null,
        		null, 
        		null);
        cursor.moveToFirst();  
        while (!cursor.isAfterLast()) {  
            doc = new FileTransferInfo();  
            String name = cursor.getString(cursor.getColumnIndex("name"));  
            LocalCrypto nc = new LocalCrypto();  
            doc.name = nc.decryptText(name, UserSession.getInstance().getCurrentUserId());
            
            doc.id = cursor.getInt(cursor.getColumnIndex("id"));
            doc.dateTime = cursor.getString(cursor.getColumnIndex("datetime(optTime,'localtime')"));
            doc.operation = cursor.getInt(cursor.getColumnIndex("operataion"));
            doc.authorityId = cursor.getInt(cursor.getColumnIndex("authorityID"));
            doc.state =cursor.getInt(cursor.getColumnIndex("state"));
            doc.handleSize = cursor.getLong(cursor.getColumnIndex("handleSize"));
            doc.totalSize = cursor.getLong(cursor.getColumnIndex("totalSize"));
            doc.revision =cursor.getString(cursor.getColumnIndex("revision"));
            doc.inputPath = cursor.getString(cursor.getColumnIndex("inputpath"));
            doc.outputPath =cursor.getString(cursor.getColumnIndex("outputpath"));
            doc.data1 = cursor.getString(cursor.getColumnIndex("data1"));
            docs.add(doc);
            cursor.moveToNext();  
        }
        DatabaseHelper.closeCursor(db, cursor);  
        return docs;  
	}
	
	
	/**
	 * Whether the authority has transfer items waiting.
	 */
	public static boolean hasPending(int authorityId, Context context) {  
        // Returns true when at least one row for this authority, of any operation, has state 0; a
        // null context gives false.
        if (context == null) {  
            return false;  
        } 
        DatabaseHelper.prepare(context);  
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();  
        StringBuffer sql = new StringBuffer();  
        sql.append("authorityID").append("  = ? and ")
        .append("state").append("  = ? ");  
		Cursor cursor = db.query("privatedoctransferlog", 
				columns, 
				sql.toString(), 
				new String [] { String.valueOf(authorityId),"0"}, 
				null, 
				null, 
				null); 
		boolean pending = cursor.getCount() > 0;
		DatabaseHelper.closeCursor(db, cursor);
		return pending;
	}
}
