/*
 * Turns a batch of picked photos into outgoing chat messages, one at a time. doInBackground reads
 * "albumType" from the first Bundle and, for each item in the matching list, fills a new
 * MediaPaths and lets PhotoUtil.savePhoto prepare it. Each valid MediaPaths is published, and
 * onProgressUpdate hands it to the activity's send method. The type string travels along in
 * extraPath.
 */
package app.chat.background;

import android.os.Bundle;

import app.message.secure.MediaPaths;
import app.chat.util.PhotoUtil;
import app.crypto2.LocalCrypto;
import app.imagecache.AsyncTaskBase;
import app.util.Logger;
import app.util.TextUtil;

import java.util.ArrayList;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

public class SendPhotosTask extends AsyncTaskBase<Bundle, MediaPaths, Boolean> {

	/**
	 * Read for each item in the background loop; while it is null, every item is skipped and
	 * nothing is sent.
	 */
	public ChatListViewActivity chatActivity;

	public SendPhotosTask(ChatListViewActivity chatActivity) {
		super();
		this.chatActivity = chatActivity;
	}

	@Override
	public Boolean doInBackground(Bundle... params) {
		// Only params[0] is read. An empty type, or any type other than "1", "2" or "3", sends
		// nothing. Every exit returns true, so the result carries no success information.
		Bundle bundles = params[0];
		String type = bundles.getString("albumType");
		Logger.logInfo("SendPhotosAsync", "type = "+type);
		if (!TextUtil.isEmpty(type)) {
			if ("2".equals(type)) {
				// system album
				ArrayList<VisibleAlbumData> albumDataList = bundles.getParcelableArrayList("datas");
				for (VisibleAlbumData item : albumDataList) {
					if (item != null && chatActivity != null) {
						String avatarPath = item.path;
						// get system album photo.data
						MediaPaths paths = new MediaPaths();
						paths.prepareAudioPaths();
						paths.avatarPath = avatarPath;
						paths.extraPath = type;

						// Each photo is published as soon as it is saved and encrypted, so earlier
						// photos can be sent while later ones are still being processed. An
						// invalid photo is skipped without stopping the batch.
						boolean isValid = PhotoUtil.savePhoto(ChatListViewActivity.displayWidth,
								ChatListViewActivity.displayHeight,
								chatActivity.chatMode, paths, true, true);
						Logger.logInfo("SendPhotosAsync", "system photo,then save photo isValid = " + isValid);
						if (isValid) {
							LocalCrypto encryptUtils = new LocalCrypto();
							encryptUtils.encryptFileToPath(paths.avatarPath, paths.documentPath, chatActivity.chatMode);
							MediaPaths[] pathRes = {paths};
							this.publishProgress(pathRes);
						}
					}
				}
			} else if ("1".equals(type)) {
				// hidden album
				ArrayList<AlbumData> albumDatas = bundles.getParcelableArrayList("datas");
				for (AlbumData item : albumDatas) {
					if (item != null && chatActivity != null) {
						// The hidden-album source path comes from item.title. sendOriginalPhoto
						// fills paths from it, savePhoto is called with both flags false, and no
						// LocalCrypto step follows, unlike types 2 and 3.
						String albumPath = item.title;

						// get hidden album photo.data
						MediaPaths paths = new MediaPaths();
						paths.prepareAudioPaths();
						paths.extraPath = type;

						PhotoUtil.sendOriginalPhoto(albumPath, chatActivity.chatMode, paths);
						boolean isValid = PhotoUtil.savePhoto(ChatListViewActivity.displayWidth,
								ChatListViewActivity.displayHeight,
								chatActivity.chatMode, paths, false, false);
						Logger.logInfo("SendPhotosAsync", "Getting hidden photo isValid =  " + isValid);
						if (isValid) {
							MediaPaths[] pathRes = {paths};
							this.publishProgress(pathRes);
						}
					}
				}
			} else if ("3".equals(type)) {
				ArrayList<String> mList = bundles.getStringArrayList("imgpaths");
				// An empty list ends the task at once with true. Type 3 encrypts with
				// encryptUriFile rather than encryptFileToPath.
				if (mList.size() == 0) {
					return true;
				}
				for (String item : mList) {
					if (item != null && chatActivity != null) {
						String imPath = item;
						MediaPaths paths = new MediaPaths();
						paths.prepareAudioPaths();
						paths.avatarPath = imPath;
						paths.extraPath = type;
						boolean isValid = PhotoUtil.savePhoto(ChatListViewActivity.displayWidth,
								ChatListViewActivity.displayHeight,
								chatActivity.chatMode, paths, true, true);
						Logger.logInfo("SendPhotosAsync", "system photo,then save photo isValid = " + isValid);
						if (isValid) {
							LocalCrypto encryptUtils = new LocalCrypto();
							encryptUtils.encryptUriFile(paths.avatarPath, paths.documentPath, chatActivity.chatMode);
							MediaPaths[] pathRes = {paths};
							this.publishProgress(pathRes);
						}
					}
				}
			}
		}
		return true;
	}

	@Override
	public void onProgressUpdate(MediaPaths... values) {
		MediaPaths item = values[0];
		// Both branches act the same way: chat type 10 queues the item through sendPendingMessage,
		// and any other chat type calls sendPhotoMessage with 2. A null item or any other
		// extraPath is ignored.
		if (item != null && ("2".equals(item.extraPath) || "3".equals(item.extraPath))) {
			if (chatActivity != null) {
				if (10 == chatActivity.chatType) {
					chatActivity.sendPendingMessage(item);
				} else {
					chatActivity.sendPhotoMessage(2, item);
				}
			}
		} else if (item != null && "1".equals(item.extraPath)) {
			if (chatActivity != null) {
				if (10 == chatActivity.chatType) {
					chatActivity.sendPendingMessage(item);
				} else {
					chatActivity.sendPhotoMessage(2, item);
				}
			}
		}
	}
}
