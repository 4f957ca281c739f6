/*
 * Lets the user choose a destination album for photos or videos passed in through the launching
 * intent, then moves or copies them there. onStart reads the intent extras and, the first time
 * only, builds album rows from a database cursor picked by the privacy of the first item;
 * AlbumAdapter renders those rows. Tapping an album starts a background thread. For
 * "hidden2hidden" it reassigns each item's album id and posts one handler message per item to
 * advance a progress dialog; for "receive2hidden" and "chat2hidden" it copies the first item's
 * files under new timestamped names and inserts a new record. The handler runs on the main thread
 * and closes the screen through finishWithTag, which reports selectedDatas and the failure count
 * to the screen named by backTag. isMoving, progress, selectedDatas and failedDatas are shared
 * between the worker thread and the main thread.
 */
package ws.cysano.im.ui.albums;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.telvivex.db.AlbumDao;
import app.telvivex.db.AlbumDataTableOperation;
import app.session.UserSession;
import app.crypto2.LocalCrypto;
import app.config2.StoragePaths;
import app.ui.dialog.MessageDialog;
import app.imagecache.ImageLoader;
import app.util.TextUtil;
import app.util.BitmapUtils;
import app.util.BitmapUtils2;
import app.util.FileUtils;
import app.util.PathUtil;
import app.util.Logger;
import app.download.DownloadTaskHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.ui.chat.ChatSinglePhotoActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class SelectAlbumActivity extends BaseActivity implements
		OnItemClickListener {
	public String LOG_TAG = "SelectAlbumActivity";
	public ListView listView;
	/**
	 * Album rows as maps keyed "id", "orderId", "name", "imageUrl" and "count". The adapter reads
	 * this field directly, and it stays null when the cursor has no rows.
	 */
	public ArrayList<Map<String, Object>> list;
	public AlbumAdapter adapter = null;
	public Cursor cursor;
	/**
	 * Source album id from the extras; onItemClick compares it as a string and buildAlbumList
	 * parses it as an int.
	 */
	public String albumId;
	public String moveType;
	public String backTag;
	public ProgressDialog progDailog = null;
	/**
	 * The hidden2hidden worker checks this before each item, so clearing it stops the loop between
	 * items. The copy worker does nothing if it is already true.
	 */
	public boolean isMoving = false;
	/**
	 * Counts handled progress messages. max is reset to the number of items before a move starts.
	 */
	public int progress = 0;
	public int max = 100;
	public ProgressBar progressBar;
	public ArrayList<AlbumData> datas;
	/**
	 * Items whose file existed and whose album id was updated; returned to the caller as
	 * "templist".
	 */
	public ArrayList<AlbumData> selectedDatas = new ArrayList<AlbumData>();
	public ArrayList<VisibleAlbumData> visableAlbums = new ArrayList<VisibleAlbumData>();
	/**
	 * Items whose file was missing or whose copy threw. Their count is shown in a toast and can
	 * decide the result code.
	 */
	public ArrayList<AlbumData> failedDatas = new ArrayList<AlbumData>();
	public MessageDialog dialog;
	public RelativeLayout cancelLayout;

	public int userId;
	public int screenWidth;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.selectalbum);
		setCommonTitle(getString(R.string.albums_select));
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();

		findViewById(R.id.common_title_back_rl).setVisibility(View.GONE);

		TextView textView = (TextView) findViewById(R.id.common_title_right_tv);
		textView.setText(getString(R.string.cancel));

		cancelLayout = (RelativeLayout) findViewById(R.id.common_title_right_tv_rl);
		cancelLayout.setVisibility(View.VISIBLE);
		cancelLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listView = (ListView) findViewById(R.id.albums_hidden_listview);
		listView.setOnItemClickListener(this);
		// 获取当前登录用户的id
		UserSession userInfo = UserSession.getOrCreate(this);
		userId = userInfo.getCurrentUserId();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Extras are read again on every onStart, so these fields always reflect the launching
		// intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			albumId = extras.getString("albumId");
			moveType = extras.getString("moveType");
			backTag = extras.getString("backTag");
			datas = extras.getParcelableArrayList("datas");
		}

		// The query runs only while list is null, so later onStart calls reuse the rows but attach
		// a fresh adapter.
		if (list == null) {
            // If the first item's privacy is 0, the photo album cursor is used; any other privacy,
            // or a null datas, selects the video album cursor.
            if (datas != null&&(datas.get(0).privacy==0)) {
                cursor = AlbumDao.getPhotoAlbumCursor("1",String.valueOf(userId), getApplicationContext());
            }else{
                cursor =AlbumDao.getVideoAlbumCursor("4",String.valueOf(userId), getApplicationContext());
            }

			if (cursor != null && cursor.moveToFirst()) {
				list = buildAlbumList(cursor);

			}
			cursor.close();
		}
		adapter = new AlbumAdapter();
		listView.setAdapter(adapter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		ImageLoader.getInstance(this).clearCache();
		System.gc();
	}

	/**
	 * The caller must have moved the cursor to its first row, because the do-while reads the
	 * current row before advancing. Columns used: 0 id, 1 order, 2 encrypted name, 3 cover path, 4
	 * count, 5 default-album flag. Example: with moveType "hidden2hidden" and albumId "3", the row
	 * with id 3 hits continue, which jumps to moveToNext, so that row is left out.
	 */
	public final ArrayList<Map<String, Object>> buildAlbumList(Cursor cursor) {
		// Reads every album row, skipping the source album when moving between hidden albums
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        LocalCrypto localCrypto = new LocalCrypto ();
        do{

            int albumId = cursor.getInt(0);

            if (moveType.equals("hidden2hidden")&&albumId==Integer.parseInt(this.albumId)) {
                continue;
            }
            Map<String, Object> albumMap = new HashMap<String, Object>();
            albumMap.put("id", albumId);
            albumMap.put("orderId", cursor.getInt(1));
            // Names are stored encrypted and are decrypted with the current session user's id.
            String name=localCrypto.decryptText(cursor.getString(2), UserSession.getInstance().getCurrentUserId());
            // When column 5 is 1, the stored English default names are replaced with localized
            // strings; any other name is kept as decrypted.
            if(cursor.getInt(5)==1){
                if(name.equals("Default Album")){
                    name=getResources().getString( R.string.default_album);
                }else if(name.equals("Default Video Album")){
                    name=getResources().getString( R.string.default_video);
                }
            }
            albumMap.put("name", name);
            albumMap.put("imageUrl", PathUtil.toLocalPath(cursor.getString(3)));
            albumMap.put("count",cursor.getInt(4));
            list.add(albumMap);

        }while(cursor.moveToNext());
		return list;
	}

	/**
	 * Adapter over the outer list field. Its scroll callbacks are empty.
	 */
	public class AlbumAdapter extends ArrayAdapter<Map<String, Object>> implements
			OnScrollListener {		
		public class ViewHolder {
			public TextView nameView;
			public TextView countView;
			public ImageView imageView;
			public RelativeLayout frameLayout;
		}

		public Context context;

		public AlbumAdapter() {
			super(SelectAlbumActivity.this, R.layout.photo_list_item1, list);
			context = SelectAlbumActivity.this;
		}

		@Override
		public int getCount() {
			// Returns 0 when list is null or empty, so an album query with no rows shows an empty
			// list.
			if (list != null && list.size() > 0) {
				return list.size();
			} else {
				return 0;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AlbumAdapter.ViewHolder holder;
			// Views are looked up once per inflated row and cached in the tag; recycled rows reuse
			// the holder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.photo_list_item1, null);				
				holder.nameView = (TextView) convertView
						.findViewById(R.id.photo_list_item_name);
				holder.countView = (TextView) convertView
						.findViewById(R.id.photo_list_item_number2);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.photo_list_item_pic);
				holder.frameLayout = (RelativeLayout) convertView
						.findViewById(R.id.photo_list_item_pic_frame);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}	

			holder.nameView.setText(list.get(position).get("name").toString());
			// Names longer than 15 bytes, as TextUtil.getByteLength counts them, get a fixed
			// 265-pixel width with an ellipsis at the end; shorter names wrap their content. Both
			// branches set the count as, for example, "(12)" for a count of 12.
			if (TextUtil.getByteLength((list.get(position).get("name")
					.toString())) > 15) {
				RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(
						265,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				holder.nameView.setEllipsize(TextUtils.TruncateAt
						.valueOf("END"));
				linearParams.setMargins(5, 0, 0, 0);
				holder.nameView.setLayoutParams(linearParams);
				holder.countView.setText("("
						+ list.get(position).get("count") + ")");
			} else {
				RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				linearParams.setMargins(5, 0, 0, 0);
				holder.nameView.setLayoutParams(linearParams);
				holder.countView.setText("("
						+ list.get(position).get("count") + ")");
			}
			String imgUrl = (String) list.get(position).get("imageUrl");
			holder.imageView.setTag(imgUrl);
			// With no cover path, the image is hidden and the frame shows the empty-video drawable
			// when the first item's privacy is 1, or the empty-album drawable otherwise.
			if (imgUrl == null || "".equals(imgUrl)) {
				holder.imageView.setVisibility(View.GONE);
				//首先判断相册内是否有照片,没有则显示默认的封面
				if (datas.get(0).privacy == 1) {
					holder.frameLayout
							.setBackgroundResource(R.drawable.hidden_no_video);
				} else {
					holder.frameLayout
							.setBackgroundResource(R.drawable.hidden_no_album);
				}

			} else {
				Logger.logInfo(LOG_TAG, "getview异步加载图片的路径：：" + imgUrl);				
				// Loads the cover asynchronously with the nophoto placeholder. Clearing the frame
				// background afterwards stops a recycled row from keeping an empty-album drawable
				// behind a real cover.
				ImageLoader.getInstance(context).display(holder.imageView, imgUrl, "hidden", R.drawable.nophoto);	
				holder.imageView.setVisibility(View.VISIBLE);
				holder.frameLayout.setBackgroundResource(0);
			}
			return convertView;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		final String aid = String.valueOf(list.get(position).get("id"));
		// 如果不同相册同种类型之间进行转移内容
		if (moveType.equals("hidden2hidden")) {
			// Tapping the source album itself does nothing.
			if (!aid.equals(albumId)) {
				final String name = list.get(position).get("name").toString();
				String moving_msg;
				String tip;
				if (datas.get(0).privacy == 0) {
					moving_msg = getResources().getString(
							R.string.moving_photos_to_album, name);
					tip = getResources().getString(
							R.string.select_album_dialog_move_photos);
				} else {
					moving_msg = getResources().getString(
							R.string.moving_videos_to_album, name);
					tip = getResources().getString(
							R.string.select_album_dialog_move_videos);
				}
				isMoving = true;
				dialog = new MessageDialog(this, true);
				dialog.setTitleText(tip);
				dialog.setMessageText(moving_msg);
				progressBar = dialog.showProgressBar();

				// The dialog ignores outside touches and the back key, so only its cancel button
				// ends the move early.
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				max = datas.size();
				progressBar.setMax(max);
				// Cancel clears isMoving so the worker stops at its next item, then returns to the
				// caller with whatever was moved so far.
				dialog.setSingleButton(R.string.cancel, new OnClickListener() {
					@Override
					public void onClick(View v) {
						isMoving = false;
						progress = 0;
						finishWithTag(backTag);
					}
				});
				dialog.show();

				new Thread() {
					@Override
					public void run() {
						File oriF = null;
						// For each item, the file path comes from title for photos and from
						// ownerName for videos. If the file exists, the item is added to
						// selectedDatas and its album id is updated; otherwise it goes to
						// failedDatas. Message 5 is posted either way, so the progress count
						// always reaches the item count unless the loop is cancelled.
						for (AlbumData data : datas) {
							if (!isMoving) {
								break;
							}
							if (data.privacy == 0) {// 图片
								oriF = new File(data.title);
							} else {// 视频
								oriF = new File(data.ownerName);
							}
							if (oriF.exists()) {
								// Locks the activity, the same monitor finishWithTag holds while
								// it reads these lists.
								synchronized (SelectAlbumActivity.this) {
									selectedDatas.add(data);
								}
								AlbumDataTableOperation.updateAId(aid, String.valueOf(data.type), SelectAlbumActivity.this);
							} else {
								synchronized (SelectAlbumActivity.this) {
									failedDatas.add(data);
								}
							}
							// 发送一个消息
							handler.obtainMessage(5,
									name).sendToTarget();
						}
					}
				}.start();
			}
		} else if (moveType.equals("receive2hidden")
				|| moveType.equals("chat2hidden")) {
			new Thread() {
				@Override
				public void run() {
					if (!isMoving) {
						AlbumData data = datas.get(0);
						AlbumData albumData = new AlbumData();
						// One millisecond timestamp t names every new file. Photos become
						// photoDir+t+".dat", photoThumbDir+t+".dat" and photoThumbDir+t+"_2.dat";
						// videos use videoDir and videoThumbDir in the same way.
						String time = String.valueOf(System.currentTimeMillis());
						File original = null;
						File original_e = null;
						File thumb = null;
						File oprimitive = null;
						File oprimitive_e = null;
						isMoving = true;
						failedDatas.clear();
						try {
							if (data.privacy == 0) {// 图片
								original = new File(data.title);
								original_e = new File(StoragePaths.photoDir + time + ".dat");
								// The photo's thumbnail source is its path with "fcompress"
								// replaced by "scompress". For videos, the first "videos" in the
								// path becomes "videothumb".
								oprimitive = new File(String.valueOf(data.title).replace("fcompress", "scompress"));
								oprimitive_e = new File(StoragePaths.photoThumbDir + time + ".dat");
								thumb = new File(StoragePaths.photoThumbDir + time +"_2"+ ".dat");
								// The new record stores the destination album id, parsed from aid,
								// in photoCount, together with the new file path, the privacy and
								// the current user id.
								albumData.photoCount = Integer.parseInt(aid);
								albumData.title = StoragePaths.photoDir + time + ".dat";
								albumData.coverWidth = 0;
								albumData.coverHeight = 1;
								albumData.sortOrder = 0;
								albumData.privacy = 0;// 私密图片
								albumData.flag = UserSession.getInstance().getCurrentUserId();
							} else {// 视频
								original = new File(data.ownerName);
								original_e = new File(StoragePaths.videoDir + time + ".dat");
								oprimitive = new File(String.valueOf(data.ownerName).replaceFirst("videos", "videothumb"));
								oprimitive_e = new File(StoragePaths.videoThumbDir + time + ".dat");
								albumData.photoCount = Integer.parseInt(aid);
								albumData.ownerName = StoragePaths.videoDir + time + ".dat";
								albumData.coverWidth = 0;
								albumData.coverHeight = 4;
								albumData.sortOrder = 0;
								albumData.privacy = 1;// 私密视频
								albumData.owner = data.owner;
								albumData.flag = UserSession.getInstance().getCurrentUserId();
							}
							FileUtils.copyFile(original, original_e);
							FileUtils.copyFile(oprimitive, oprimitive_e);
							// For photos, the "_2" thumbnail is copied too, and regenerated first
							// if it is missing. Example: for .../fcompress/x.dat, saveThumb
							// decrypts to .../original/x.dat and writes .../scompress/x_2.dat, the
							// same file scompress names here.
							if(data.privacy == 0&&thumb!=null){//图片多复制一个scompress_2
                                File scompress = new File(oprimitive.getAbsolutePath().replace(".dat", "_2.dat"));
                                if(!scompress.exists()){
                                    saveThumb(original.getAbsolutePath(),UserSession.getInstance().getCurrentUserId());
                                }
                                FileUtils.copyFile(scompress, thumb);
                            }
							AlbumDataTableOperation.insertAlbumData(albumData, SelectAlbumActivity.this);
						} catch (Exception e) {
							failedDatas.add(albumData);
							e.printStackTrace();
							Logger.logInfo(LOG_TAG, "save failed with:" + e.getMessage());
						}
						// 发送一个消息
						handler.obtainMessage(7)
								.sendToTarget();
					}
				}
			}.start();
		}
	}

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Each message advances the bar until progress reaches max-1; the next message
			// finishes the move. Example: with max 3, messages one and two set progress to 1 and
			// 2, and message three sees 2 == max-1, closes the dialog and shows the result.
			case 5: // 更新转移
				if (progress < max - 1) {
					progress = progress + 1;
					if (progressBar != null) {
						progressBar.setProgress(progress);
					}

				} else {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
						dialog = null;
					}
					isMoving = false;
					progress = 0;
					String name = (String) msg.obj;
					String moved_msg;
					// After the move, the session reloads its media settings for photos or its
					// message settings for videos.
					if (datas.get(0).privacy == 0) {
						moved_msg = getString(R.string.photo_move_to, name);
						UserSession.getInstance().initMediaSettings();
					} else {
						moved_msg = getString(R.string.video_move_to, name);
						UserSession.getInstance().initMessageSettings();
					}

					final MessageDialog messageDialog = new MessageDialog(
							SelectAlbumActivity.this);
					messageDialog.setTitle(R.string.info);
					messageDialog.setMessageText(moved_msg);
					// OK dismisses the result dialog and returns to the caller through
					// finishWithTag.
					messageDialog.setSingleButton(
							R.string.ok,
							new OnClickListener() {
								public void onClick(View v) {
									if (messageDialog != null && messageDialog.isShowing()) {
										messageDialog.dismiss();
									}
									finishWithTag(backTag);
								}
							});
					messageDialog.show();
				}
				break;
			// Dismisses progDailog if it is showing.
			case 1:
				if (progDailog != null && progDailog.isShowing()) {
					progDailog.dismiss();
				}
				break;
			// Counts the same way as case 5 but finishes directly, without a result dialog.
			case 6:
				if (progress < max - 1) {
					progress += 1;
					if (progressBar != null) {
						progressBar.setProgress(progress);
					}
				} else {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
						dialog = null;
					}
					isMoving = false;
					progress = 0;
					finishWithTag(backTag);
				}
				break;
			// finishWithTag reads failedDatas, so a failed copy can show up in the result code.
			case 7: // 单个文件保存结束
				finishWithTag(backTag);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Synchronized on the activity, matching the worker's locks around the result lists. A tag
	 * that matches none of the branches leaves the activity open and sets no result.
	 */
	public final synchronized void finishWithTag(String tag) {//AlbumDataListActivity是私密相册内容里面的返回,SelectPhotosActivity是选择照片的返回
		if (tag.equals("AlbumDataListActivity")) {
			Intent intent = new Intent(this, AlbumDataListActivity.class);
			intent.putExtra("dropboxtype", 1);
			// The moved items are returned only for hidden2hidden moves.
			if (moveType.equals("hidden2hidden")) {
				intent.putParcelableArrayListExtra("templist", selectedDatas);
			}
			// Failures are reported in a toast, but this caller still receives RESULT_OK.
			if (failedDatas.size() > 0) {
				Toast.makeText(
						this,
						getString(R.string.break_photos,
								String.valueOf(failedDatas.size())),
						Toast.LENGTH_SHORT).show();
			}
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else if (tag.equals("SinglePhotoActivity1")) {
			Intent intent = new Intent(this, SinglePhotoActivity1.class);
			// For this caller, any failure turns the result into RESULT_CANCELED.
			if (failedDatas.size() > 0) {
				Toast.makeText(
						this,
						getString(R.string.break_photos,
								String.valueOf(failedDatas.size())),
						Toast.LENGTH_SHORT).show();
				setResult(Activity.RESULT_CANCELED, intent);
			} else {
				setResult(Activity.RESULT_OK, intent);
			}
			finish();
		} else if (tag.equals("SelectPhotosActivity")) {
			Intent intent = new Intent(this, SelectPhotosActivity.class);
			// This caller always receives RESULT_OK together with the moved items.
			intent.putParcelableArrayListExtra("templist", selectedDatas);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else if (tag.equals("ChatSinglePhotoActivity")) {// 返回私密相册后聊天主界面
			Intent intent = new Intent(this, ChatSinglePhotoActivity.class);
			if(failedDatas.size()==0){
				setResult(Activity.RESULT_OK, intent);
			}else{
				setResult(Activity.RESULT_CANCELED, intent);
			}
			finish();
		}
	}

    public final void saveThumb(String toPath, int userId) {
        // The parameter named toPath is the encrypted source; fromPath receives a decrypted copy,
        // which is deleted at the end, whether or not the thumbnail was written.
        String fromPath=toPath.replace("fcompress","original");
        LocalCrypto crypto = new LocalCrypto ();
        crypto.decryptFile(toPath, fromPath, userId);

        WindowManager windowManager = (WindowManager) UserSession.getInstance().getAppContext()
                .getSystemService(Context.WINDOW_SERVICE);
        // Thumbnail size is a quarter of the shorter screen side minus 5. Example: a shorter side
        // of 1080 gives 1080/4-5 = 265.
        int targetWidth = (windowManager.getDefaultDisplay().getWidth() > windowManager
                .getDefaultDisplay().getHeight()) ? windowManager
                .getDefaultDisplay().getHeight() : windowManager.getDefaultDisplay()
                .getWidth();
        int thumb_size = (targetWidth / 4) - 5;

        int rotation = BitmapUtils.getExifRotation(fromPath);

        Bitmap thumb = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        // The first pass reads only the image bounds, which are used to pick a sample size before
        // the full decode.
        options.inJustDecodeBounds = true;
        FileInputStream boundsIn = null;
        try {
            boundsIn = new FileInputStream(fromPath);
            BitmapFactory.decodeStream(boundsIn, null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // If the decrypted copy can't be opened, the method returns here without writing a
            // thumbnail.
            return;
        } finally {
            DownloadTaskHandler.closeQuietly(boundsIn);
        }
        // The target height keeps the aspect ratio. Example: a 4000x3000 image with size 265
        // targets 265 by 3000*265/4000 = 198. If the size or the bounds are not positive, the
        // image is decoded at full size with a sample size of 1.
        if (thumb_size > 0 && options.outWidth > 0) {
            int w = options.outWidth;
            int h = options.outHeight;
            options.inSampleSize = BitmapUtils.computeDefaultSampleSize(w,h,thumb_size, h * thumb_size / w);
        }else options.inSampleSize = 1;
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;

        FileInputStream in = null;
        try {
            in = new FileInputStream(fromPath);
            thumb = BitmapFactory.decodeStream(in, null, options);
            // The EXIF rotation, read from the decrypted copy, is applied before JPEG encoding so
            // the thumbnail is upright.
            thumb = BitmapUtils2.rotateBitmap(thumb, rotation);

            byte[] bytes = BitmapUtils.toJpegBytes(thumb);

            String toPath2 = fromPath.replaceFirst("original", "scompress").replaceFirst("\\.dat", "_2.dat");
            Logger.logInfo(LOG_TAG,"cloudRestore chat image produce:" + toPath2);

            // The JPEG bytes are encrypted with the user id as a string and written to the "_2"
            // path in the scompress directory.
            crypto.encryptThumbIntern(bytes, toPath2, String.valueOf(userId));

            BitmapUtils2.recycleBitmap(thumb);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo(LOG_TAG,"writeThumb2PicFile error");
        } finally {
            DownloadTaskHandler.closeQuietly(in);
            new File(fromPath).delete();
        }
    }
}
