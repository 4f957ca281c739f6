/*
 * Shows received photos and videos from the launching intent in a grid, lets the user select them
 * one by one or all at once, and deletes the selected ones together with their files and database
 * records. onCreate reads the extras, and only enterType "3" supplies receiveList. onStart then
 * calls updateGrid, which hands that list to the adapter or closes the screen when there is
 * nothing to show. selectedMap, keyed by each item's type value, is shared state: the click
 * handlers fill it, the adapter reads it to draw selection marks, and DeleteClickListener empties
 * it once deletion is done.
 */
package ws.cysano.im.ui.albums;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.chat.save.SavedMessageHelper;
import app.ui.dialog.ListMenuDialog;
import app.imagecache.ImageLoader;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.HandlerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.view.BaseActivity;

public class SelectPhotosActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, ViewSwitcher.ViewFactory {
    public String albumId;
    public String enterType;
    public String dataPath;
    public int albumSubType;
    public GridView gridView;
    public PhotoGridAdapter adapter;
    public TextView selectAllText;
    public Button playButton;
    public Button deleteButton;
    public int screenWidth;
    public int screenHeight;
    /**
     * Keys are AlbumData.type values and values are the AlbumData objects themselves, taken from
     * receiveList. Two items with an equal type share one entry, so they are selected and
     * deselected together.
     */
    public HashMap<Integer, Object> selectedMap = new HashMap<Integer, Object>();
    public RelativeLayout topLayout;
    public RelativeLayout bottomLayout;
    public ListMenuDialog deleteDialog;
    public ArrayList<AlbumData> receiveList;
    /**
     * Tracks whether the title label currently offers "Unselect"; it is set true whenever every
     * item is in selectedMap.
     */
    public boolean allSelected = false;
    public ArrayList<AlbumData> selectedItems;
    public boolean pendingRefresh = false;
    /**
     * Message 7 reloads the grid from receiveList; onCreate registers this handler with
     * HandlerManager under key 140.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 7:
                    updateGrid();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.selectphotos);
        setCommonTitle(getString(R.string.albums_select_photos));
        Display display = getWindowManager().getDefaultDisplay();
        // Initial values only; adjustColumns replaces them with the shorter and longer sides
        // straight away.
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        HandlerManager.registerHandler(140, handler);
        gridView = (GridView) findViewById(R.id.selectphoto_select_gridview);
        // Must run after gridView is found, because it sets that view's column count.
        adjustColumns();

        adapter = new PhotoGridAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        selectAllText = (TextView) findViewById(R.id.common_title_right_tv);
        selectAllText.setText(getString(R.string.albums_select_all));
        playButton = (Button) findViewById(R.id.selectphoto_receiveplay_btn);
        playButton.setOnClickListener(this);
        deleteButton = (Button) findViewById(R.id.selectphoto_receivedelete_btn);
        deleteButton.setOnClickListener(this);
        // Delete stays disabled until at least one item is selected.
        deleteButton.setEnabled(false);
        deleteButton.setBackgroundResource(R.drawable.icon_del_no);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            albumId = bundle.getString("albumId");
            enterType = bundle.getString("enterType");
            dataPath = bundle.getString("data");
            albumSubType = bundle.getInt("albumSubType");
            // Assumes enterType is present whenever extras exist. For any type other than "3",
            // receiveList stays null, so updateGrid in onStart finishes the activity.
            if (enterType.equals("3")) {
                receiveList = bundle.getParcelableArrayList("receiveDataList");
            }
        }

        topLayout = (RelativeLayout) findViewById(R.id.selectphoto_top_relativelayout);
        bottomLayout = (RelativeLayout) findViewById(R.id.selectphoto_below_relativelayout);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustColumns();
    }

    /**
     * Keeps screenWidth as the shorter screen side in both orientations, so the cell height in
     * getView stays the same after rotation. Landscape fits more columns of that cell size: on
     * 1920x1080, screenWidth=1080, the cell is 1080/4-5=265, and 1920/265 gives 7 columns by
     * integer division. Portrait keeps 4.
     */
    public final void adjustColumns() {
        Display display = getWindowManager().getDefaultDisplay();
        int numColumns = 4;

        if (display.getWidth() > display.getHeight()) {
            // In landscape, fit as many cells of the portrait cell size as the long side allows
            screenWidth = display.getHeight();
            screenHeight = display.getWidth();
            numColumns = screenHeight / (screenWidth / numColumns - 5);
        } else {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }

        gridView.setNumColumns(numColumns);
    }

    @Override
    public View makeView() {
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    public class PhotoGridAdapter extends BaseAdapter {
        public ArrayList<AlbumData> items;
        public Context context;

        public PhotoGridAdapter(Context context) {
            this.context = context;
        }

        public void setItems(ArrayList<AlbumData> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            if (items != null) {
                return items.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhotoViewHolder holder = null;
            if (convertView == null) {

                holder = new PhotoViewHolder();

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.video_grid_item, null);

                holder.image = (ImageView) convertView.findViewById(R.id.select_video_item_image);
                holder.duration = (TextView) convertView.findViewById(R.id.video_item_duration);
                holder.selectMark = (ImageView) convertView.findViewById(R.id.select_video_item_cancel_image);
                holder.videoBar = (LinearLayout) convertView.findViewById(R.id.select_video_bottom_image);
                RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
                // Square-ish cell sized to a quarter of the short side minus spacing, for example
                // 1080/4-5=265 pixels.
                para.height = screenWidth / 4 - 5;

                convertView.setTag(holder);
            } else {

                holder = (PhotoViewHolder) convertView.getTag();
                RelativeLayout.LayoutParams para;
                para = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
                // Reapplied to recycled views so a height change after rotation reaches them too.
                para.height = screenWidth / 4 - 5;
            }

            if (position < items.size()) {
                String uri = null;
                // An item with privacy 1 is shown as a video: its thumbnail path comes from
                // ownerName by replacing the first "videos" with "videothumb", and the owner field
                // supplies the duration text.
                if (items.get(position).privacy == 1) {
                    // Videos show their thumbnail and duration
                    uri = items.get(position).ownerName.replaceFirst("videos", "videothumb");
                    holder.videoBar.setVisibility(View.VISIBLE);
                    holder.duration.setText(items.get(position).owner);
                } else {
                    uri = items.get(position).title;
                    holder.videoBar.setVisibility(View.GONE);
                }
                ImageLoader.getInstance(context).display(holder.image, uri, "receive", R.drawable.nophoto);
                // Set explicitly on every bind, because a recycled view still carries the previous
                // row's mark.
                if (selectedMap.get(items.get(position).type) != null) {
                    holder.selectMark.setVisibility(View.VISIBLE);
                } else {
                    holder.selectMark.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        public class PhotoViewHolder {
            public ImageView selectMark;
            public ImageView image;
            public TextView duration;
            public LinearLayout videoBar;
        }
    }

    /**
     * Closes the screen when the list is null or empty, so deleting the last items also leaves the
     * activity.
     */
    public final void updateGrid() {
        gridView.setVisibility(View.VISIBLE);
        if (receiveList != null && receiveList.size() > 0) {
            adapter.setItems(receiveList);
            adapter.notifyDataSetChanged();
        } else {
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every return to the foreground, so the grid reflects any changes made to
        // receiveList meanwhile.
        updateGrid();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // Rapid repeat taps are dropped before any branch runs.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.common_title_right_tv_rl:
                // Cleared first so select-all rebuilds the map from scratch; for entry types other
                // than "3" the clear is the only effect.
                selectedMap.clear();
                if (enterType.equals("3")) {
                    if (allSelected == false) {
                        selectAllText.setText(R.string.Unselect);
                        for (AlbumData item : receiveList) {
                            selectedMap.put(item.type, item);
                        }
                        adapter.notifyDataSetChanged();
                        allSelected = true;
                    } else {
                        selectAllText.setText(R.string.albums_select_all);
                        selectedMap.clear();
                        adapter.notifyDataSetChanged();
                        allSelected = false;
                    }
                    // Delete is enabled only while something is selected, matching the check in
                    // onItemClick.
                    if (selectedMap.size() > 0) {
                        deleteButton.setEnabled(true);
                        deleteButton.setBackgroundResource(R.drawable.icon_del);
                    } else {
                        deleteButton.setEnabled(false);
                        deleteButton.setBackgroundResource(R.drawable.icon_del_no);
                    }
                }
                break;
            case R.id.selectphoto_receivedelete_btn:
                // The dialog is built on first use and then reused by toggling it.
                if (deleteDialog != null) {
                    deleteDialog.toggleShowing();
                } else {
                    // Index 0 is delete and index 1 is cancel, matching the which values handled
                    // in DeleteClickListener.
                    String[] menuItems = new String[2];
                    menuItems[0] = getString(R.string.contacts_context_menu_delete);
                    menuItems[1] = getString(R.string.cancel);
                    deleteDialog = new ListMenuDialog(this, new DeleteClickListener());
                    deleteDialog.setItems(menuItems);
                    deleteDialog.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Performs the deletion for the dialog's first entry; the cancel entry does nothing.
     */
    public class DeleteClickListener implements DialogInterface.OnClickListener {
        public DeleteClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    deleteButton.setEnabled(false);
                    deleteButton.setBackgroundResource(R.drawable.icon_del_no);
                    if (selectedMap.size() > 0) {
                        // Snapshot of the selected objects to iterate while receiveList is
                        // modified below.
                        selectedItems = new ArrayList<AlbumData>();
                        for (Map.Entry<Integer, Object> entry : selectedMap.entrySet()) {
                            selectedItems.add((AlbumData) entry.getValue());
                        }
                        for (AlbumData item : selectedItems) {
                            // createTime is used as the message id for the chat message, the album
                            // row and the saved message alike.
                            ChatGroupMessageTableOperation.deleteMessageById(item.createTime, SelectPhotosActivity.this);
                            // Remove the stored file together with its derived copies
                            if (item.privacy == 0) {
                                // For photos (privacy 0), title is the stored file path. Its
                                // copies come from replacing every "fcompress" with "scompress"
                                // and ".dat" with "_2.dat", for example fcompress/a.dat gives
                                // scompress/a.dat and fcompress/a_2.dat.
                                File file = new File(item.title);
                                File file1 = new File(item.title.replace("fcompress", "scompress"));
                                File file2 = new File(item.title.replace(".dat", "_2.dat"));
                                FileUtils.deleteFile(file);
                                FileUtils.deleteFile(file1);
                                FileUtils.deleteFile(file2);

                            } else {
                                // For videos, ownerName is the file path. The thumbnail and
                                // temporary copies come from replacing its first "videos" with
                                // "videothumb" and "tmp".
                                File file = new File(item.ownerName);
                                File file1 = new File(item.ownerName.replaceFirst("videos", "videothumb"));
                                File file2 = new File(item.ownerName.replaceFirst("videos", "tmp"));
                                FileUtils.deleteFile(file);
                                FileUtils.deleteFile(file1);
                                FileUtils.deleteFile(file2);
                            }

                            AlbumDataTableOperation.deleteByMsgId(item.createTime, SelectPhotosActivity.this);
                            SavedMessageHelper.removeMessage(item.createTime, SelectPhotosActivity.this);
                            // The map values are the same objects held in receiveList, so remove
                            // finds each one.
                            receiveList.remove(item);
                        }
                        selectedMap.clear();
                        // Redraws the remaining items, or finishes if the list is now empty.
                        updateGrid();
                    } else
                        Toast.makeText(SelectPhotosActivity.this, R.string.choose_data_item, Toast.LENGTH_LONG).show();

                    break;
                case 1:
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases cached images and empties the list when the screen is torn down.
        ImageLoader.getInstance(this).clearCache();
        if (receiveList != null && receiveList.size() > 0) {
            receiveList.clear();
            receiveList = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Selection is only possible when the screen was entered with type 1 or 3.
        if (enterType.equals("1")
                || enterType.equals("3")) {
            // Toggles the mark on the tapped view directly instead of rebinding the whole grid.
            RelativeLayout layout = (RelativeLayout) view;
            ImageView imageSelectMark = (ImageView) layout.findViewById(R.id.select_video_item_cancel_image);
            Integer index = receiveList.get(position).type;
            if (selectedMap.get(index) == null) {
                selectedMap.put(index, receiveList.get(position));
                imageSelectMark.setVisibility(View.VISIBLE);
            } else {
                selectedMap.remove(index);
                imageSelectMark.setVisibility(View.GONE);
            }
            // The label switches to "Unselect" only when the map holds as many entries as the
            // list.
            if (selectedMap.size() == receiveList.size()) {
                selectAllText.setText(R.string.Unselect);
                allSelected = true;
            } else {
                selectAllText.setText(R.string.albums_select_all);
                allSelected = false;
            }
            if (selectedMap.size() > 0) {
                deleteButton.setEnabled(true);
                deleteButton.setBackgroundResource(R.drawable.icon_del);
            } else {
                deleteButton.setEnabled(false);
                deleteButton.setBackgroundResource(R.drawable.icon_del_no);
            }
        }
    }
}
