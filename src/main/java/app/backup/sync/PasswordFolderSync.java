/*
 * Copies password-manager data between the app's tables and a backup database identified by a safe
 * file ID. importPasswordItems writes folders, then, for each password item, its photos, one
 * password row, and one group row per detail group with that group's property rows.
 * processFolderItems goes the other way: if the backup has a PasswordFolder table, it clears the
 * app's store and rebuilds folders and items. Each item is rebuilt as a TreeMap of numbered
 * groups, with category ids remapped through PasswordStore.idMap. tableExists is the guard used by
 * processFolderItems.
 */
package app.backup.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.chat.model.SizeInfo;
import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;
import app.crypto.file.FileCrypto;
import app.crypto.file.SecureMediaStore;
import app.telvivex.db.PasswordTableOperation;
import album.db.DatabaseManager;
import album.db.PasswordFolderTable;
import album.db.PasswordGroupTable;
import album.db.PasswordPhotoTable;
import album.db.PasswordPropertyTable;
import album.db.PasswordTable;
import app.storage.db.PasswordStore;
import app.ui.passwordstate.PasswordStateHolder;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;

public class PasswordFolderSync {

    public static void importPasswordItems(Context context, String safeFileID){
        // Folders are inserted before the item loop; the loop then reads each item's SizeInfo from
        // PasswordFolderTable.typeInfoMap by category.
        PasswordFolderTable.insertFolders(context,PasswordTableOperation.queryPasswordManager(context),safeFileID);
        ArrayList<PasswordItem> allPasswordItems = PasswordTableOperation.queryAllChildPassword(context);
        for(int i=0;i<allPasswordItems.size();i++) {


            SizeInfo passwordTypeSizeInfo = PasswordFolderTable.typeInfoMap.get(allPasswordItems
                    .get(i).category);
            int photoCount = 0;
            ArrayList<String> localFileList = PasswordTableOperation.queryPasswordPhotos(allPasswordItems
                    .get(i).itemId, context);
            //insert the localFileList which store all photo fileName in to the PasswordPhoto database
            if (localFileList != null && localFileList.size() > 0) {
                // The SizeInfo height, as a string, is passed as the type value for the photos.
                // The returned count is stored on the password row.
                photoCount = PasswordPhotoTable.insertPhotos(context,
                        String.valueOf(passwordTypeSizeInfo.height), localFileList, safeFileID);
            }
            int itemID = 0;
            TreeMap<Integer, ArrayList<PasswordItem>> map = PasswordTableOperation.queryPasswordDetails(allPasswordItems.get(i).itemId, context);
            // Group 1 must hold at least one item; its first item's account is decrypted with the
            // category's height as index and saved as the row content.
            String deCryptionPassphrase = map.get(1).get(0).account;
            String name = map.get(1).get(0).title;
            String content = new SecureMediaStore().decryptTextByIndex(deCryptionPassphrase,
                    passwordTypeSizeInfo.height);
            // The literal "Name" is encrypted with the same height and stored as the name
            // ciphertext.
            String nameCiphertext = new FileCrypto().encryptTextWithId("Name", passwordTypeSizeInfo.height);
            itemID=PasswordTable.insertPassword(
                    context,
                    allPasswordItems
                            .get(i), safeFileID,photoCount,nameCiphertext,content,passwordTypeSizeInfo
            );
            for(Map.Entry<Integer, ArrayList<PasswordItem>> entry : map.entrySet()){
                int key = entry.getKey();
                // Key 0 is skipped, so only groups 1 and up get group and property rows, each
                // linked to the new password row's id.
                if(key == 0){
                    continue;
                }
                else{
                    int groupID = PasswordGroupTable.insertGroup(context, safeFileID,
                            String.valueOf(itemID), key);
                    // Only the first property written into each group is flagged true; every later
                    // one in that group is false.
                    boolean isNotation = true;
                    for(PasswordItem item :entry.getValue()){
                        PasswordPropertyTable.insertPasswordProperty(context, safeFileID,groupID,
                                 item,isNotation,
                                String.valueOf(passwordTypeSizeInfo.height));
                        isNotation=false;
                    }
                }
            }
        }   }


    /**
     * Returns true only if sqlite_master lists the table in the backup database for that id. A
     * null cursor, no rows or any exception gives false, and the cursor is closed in finally
     * either way.
     */
    public static boolean tableExists(String safefileid,String tablename){
        Cursor c = null;
        SQLiteDatabase db = DatabaseManager.getInstance().getBackupDb(safefileid);
        try {
            String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
            c = db.rawQuery(sql,new String[]{tablename});
            if(c == null){
                return false;
            }
            if (c.getCount()<=0) {
                c.close();
                return false;
            }
            c.close();
        } catch (Exception e) {

            return false;
        } finally {
            DatabaseManager.closeCursor(db, c);
        }
        return true;
    }

    public static void processFolderItems(Context context, String vaultDatabase, String safeFileID){
        // Returning before clearAll leaves the app's existing password data untouched when the
        // backup has no folder table.
        if(!tableExists(vaultDatabase, "PasswordFolder"))
        {
            return ;
        }
        ArrayList<PasswordItem> folderList=PasswordFolderTable.queryFolders(context,vaultDatabase);

        // Everything stored for safeFileID is cleared first, so the restore replaces rather than
        // merges.
        PasswordStore.clearAll(context, safeFileID);

        PasswordStore.insertManagerRows(folderList, context, safeFileID);


        ArrayList<PasswordItem> passwordItems = PasswordTable.queryPasswordItems(context, vaultDatabase);

        for(PasswordItem passwordItem:passwordItems){
            ArrayList<String> files = PasswordPhotoTable.getPhotoNames(passwordItem.itemId,
                    context, vaultDatabase);
            ArrayList<String> filesPath=new ArrayList<String>();
            for (String file:files){
                // Photo names from the backup are turned into paths under the photo directory.
                filesPath.add(StoragePaths.photoDir + file);
            }


            ArrayList<PasswordStateHolder> propertyList = PasswordGroupTable.queryGroups(passwordItem.itemId,context, vaultDatabase);


            TreeMap<Integer,ArrayList<PasswordItem>> map=new TreeMap<Integer, ArrayList<PasswordItem>>();
            PasswordItem titlepasswordItem = new PasswordItem();
            titlepasswordItem.title = passwordItem.title;
            titlepasswordItem.lockLevel = 0;
            // idMap is keyed by category plus state times 1000; for example, category 5 with state
            // 1 looks up 1005. Group 0 holds only this synthetic title entry, whose account is the
            // title encrypted with the item's state.
            titlepasswordItem.category= PasswordStore.idMap.get(passwordItem.category+passwordItem.state*1000);
            titlepasswordItem.account=new LocalCrypto().encryptText(passwordItem.title,passwordItem.state);
            ArrayList<PasswordItem> displayList=new ArrayList<PasswordItem>();
            displayList.add(titlepasswordItem);
            map.put(0,displayList);
            int i=1;

            for(PasswordStateHolder holder:propertyList){
                // Groups are numbered 1, 2, … in the order queryGroups returns them. Each is
                // queried with the group's count and the item's original category. A group that
                // returns no items creates no map key, but the number still advances.
                ArrayList<PasswordItem> group = PasswordPropertyTable.queryPasswordItems(context,vaultDatabase,holder.count,i,passwordItem.category);
                for(PasswordItem item:group){
                    if(map.containsKey(i)){
                        map.get(i).add(item);
                    }
                    else{
                        ArrayList<PasswordItem> list=new ArrayList<PasswordItem>();
                        list.add(item);
                        map.put(i,list);
                    }
                }
                i++;


            }
            // The category is remapped only after the group queries, because those need the
            // backup's own category value.
            passwordItem.category=PasswordStore.idMap.get(passwordItem.category+passwordItem.state*1000);
            PasswordStore.savePasswordItem(map,passwordItem,context, safeFileID);
            // The photo list is saved only when the item had at least one photo.
            if(filesPath.size()>0)
                PasswordStore.updateData(passwordItem.itemId,filesPath,context, safeFileID);

        }


    }
}
