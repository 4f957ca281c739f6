/*
 * Shows albums that friends shared with the current user (entry type 1) or that the user sent to
 * friends (other entry types), with a left-hand list of album sources and a right-hand photo grid.
 * onCreate builds the source list from AlbumDao, always putting a synthetic "all" entry with id -1
 * first, and onStart then fills the grid through loadAlbums. Choosing a source sets
 * selectedAlbumId, which decides whether the grid holds every own album of the entry's type or
 * only those of one source. The `albums` field is the single list shared by the grid adapter, the
 * edit button and grid clicks, so every loader replaces it before the grid is refreshed.
 */
package ws.cysano.im.ui.albums;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telvivex.db.AlbumDao;
import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.CircleDao;
import app.session.UserSession;
import app.product.AlbumInfo;
import app.friends.GroupInfo;
import app.chat.message.ChatGroupMessageHelper;
import app.imagecache.ImageLoader;
import app.util.ClickDebounce;
import app.util.HandlerManager;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * 别人分享的相册界面
 */
public class ReceivedActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    public ListView userListView;
    public TextView titleText;
    public ArrayList<Friend> friends = new ArrayList<>();
    public UserListAdapter userAdapter;
    public ArrayList<AlbumInfo> albumSources = new ArrayList<>();
    public GridView gridView;
    public AlbumGridAdapter gridAdapter;
    public RelativeLayout rightTitleLayout;
    public ArrayList<AlbumData> albums;
    /**
     * -1 means the "all" entry is selected; any other value is the id of an AlbumInfo from
     * albumSources.
     */
    public int selectedAlbumId = -1;
    /**
     * Read from the "entry" extra: 1 selects type "2" albums and the received title, 2 selects the
     * sent title, and every value other than 1 selects type "5" albums.
     */
    public int entryType = 0;
    public int userId;
    public Handler handler = new ActivityHandler(this);
    public int itemWidth;
    public int screenWidth;
    public int screenHeight;
    public int columnCount = 0;

    /**
     * Static accessor so the nested adapter and handler can read the item size computed by
     * computeItemWidth.
     */
    public static int getItemWidth(ReceivedActivity activity) {
        return activity.itemWidth;
    }

    public static int getSelectedAlbumId(ReceivedActivity activity) {
        return activity.selectedAlbumId;
    }

    /**
     * Holds the activity through a SoftReference, so once the activity has been collected,
     * handleMessage returns without touching it. It is registered in onCreate under key 140 and
     * unregistered in onDestroy.
     */
    public static class ActivityHandler extends Handler {

        public SoftReference<ReceivedActivity> activityRef;

        public ActivityHandler(ReceivedActivity activity) {
            activityRef = new SoftReference<ReceivedActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ReceivedActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // Message 7 repeats the choice made by loadAlbums: reload everything when no
                // single source is selected, otherwise reload only the selected source.
                case 7:
                    if (getSelectedAlbumId(activity) < 0) {
                        activity.loadAllAlbums();
                    } else {
                        activity.loadAlbumsFor(String.valueOf(getSelectedAlbumId(activity)));
                    }
                    break;
            }
        }
    }

    /**
     * Drops every source with no albums of the entry's type, except the id -1 "all" entry, which
     * is always kept. The adapter holds this same list object, so removals show after
     * notifyDataSetChanged. As a side effect it leaves `albums` holding the last source's query
     * result, which callers then overwrite.
     */
    public final void filterEmptySources() {
        Iterator<AlbumInfo> iterator = albumSources.iterator();
        while (iterator.hasNext()) {
            AlbumInfo info = iterator.next();
            if (entryType == 1) {
                albums = AlbumDataTableOperation.listAlbumsByTypeAndAId(this, String.valueOf(info.id), "2");
            } else {
                albums = AlbumDataTableOperation.listAlbumsByTypeAndAId(this, String.valueOf(info.id), "5");
            }
            if (albums == null || albums.size() == 0) {
                if (info.id != -1) {
                    iterator.remove();
                }
            }
        }
        userAdapter.notifyDataSetChanged();
    }

    public final void loadAlbums() {
        if (selectedAlbumId < 0) {
            loadAllAlbums();
        } else {
            loadAlbumsFor(String.valueOf(selectedAlbumId));
        }
    }

    /**
     * Clears the old list, prunes empty sources, then loads all of the user's own albums of type 2
     * or 5. If the query returns null, the grid and edit button are left as they were.
     */
    public void loadAllAlbums() {
        if (null != albums) {
            albums.clear();
        }

        filterEmptySources();

        if (entryType == 1) {
            albums = AlbumDataTableOperation.listOwnType2Albums(this);
        } else {
            albums = AlbumDataTableOperation.listOwnType5Albums(this);
        }
        if (albums != null) {
            gridAdapter.setAlbums(albums);
            gridAdapter.notifyDataSetChanged();

            // 当前没有照片的时候，将编辑按钮隐藏掉，等有了照片之后再显示
            if (albums.size() == 0) {
                rightTitleLayout.setVisibility(View.INVISIBLE);
            } else {
                rightTitleLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The argument is the selected source id in string form, despite its name. An empty or null
     * result closes the activity rather than showing an empty grid.
     */
    public void loadAlbumsFor(String albumSubType) {

        if (null != albums) {
            albums.clear();
        }

        if (entryType == 1) {
            albums = AlbumDataTableOperation.listAlbumsByTypeAndAId(this, String.valueOf(albumSubType), "2");
        } else {
            albums = AlbumDataTableOperation.listAlbumsByTypeAndAId(this, String.valueOf(albumSubType), "5");
        }
        if (albums != null && albums.size() > 0) {
            gridAdapter.setAlbums(albums);
            gridAdapter.notifyDataSetChanged();
        } else {
            finish();
        }
    }

    /**
     * Picks 3 columns in portrait and 5 when the display is wider than it is tall. In landscape,
     * screenWidth and screenHeight are swapped so that screenWidth always holds the shorter side.
     * userListView must already be found before this runs, because the landscape branch measures
     * it.
     */
    public final int computeColumnCount() {
        Display display = getWindowManager().getDefaultDisplay();
        if (display.getWidth() > display.getHeight()) {
            screenWidth = display.getHeight();
            screenHeight = display.getWidth();
            int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            userListView.measure(w, h);
            int height = userListView.getMeasuredHeight();
            int width = userListView.getMeasuredWidth();
            columnCount = 5;
            computeItemWidth(false);
        } else {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
            columnCount = 3;
            computeItemWidth(true);
        }

        return columnCount;
    }

    /**
     * Subtracts the space_93 inset and one space_10 gap per column, then divides by the column
     * count using integer division. Example: if the dimensions resolve to 279 px and 30 px,
     * portrait 1080 px wide gives (1080-279-90)/3 = 237. Landscape 1920x1080 gives
     * (1920-279-120)/5 = 1521/5 = 304.
     */
    public final void computeItemWidth(boolean isPortrait) {
        int height = getResources().getDimensionPixelSize(R.dimen.space_93);
        int dimens = getResources().getDimensionPixelSize(R.dimen.space_10);
        if (isPortrait) {
            itemWidth = (screenWidth - height - (dimens * 3)) / columnCount;
        } else {
            itemWidth = (screenHeight - height - (dimens * 4)) / columnCount;
        }

    }

    @Override
    public void onClick(View v) {
        // Ignores rapid repeat taps so that SelectPhotosActivity is not started twice.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            // The edit button passes the list currently in the grid, together with the selected
            // source id (-1 for "all"), to SelectPhotosActivity with enterType "3".
            case R.id.common_title_right_tv_rl:
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("enterType", "3");
                bundle.putParcelableArrayList("receiveDataList", albums);
                bundle.putInt("albumSubType", selectedAlbumId);
                intent.putExtras(bundle);
                intent.setClass(this, SelectPhotosActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the column count and item width for the new orientation; the grid then takes
        // the new column count.
        int columnCount = computeColumnCount();
        gridView.setNumColumns(columnCount);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.receivealbum);
        HandlerManager.registerHandler(140, handler);
        Intent intent = getIntent();
        if (intent != null) {
            // getExtras() is read without a null check, so the launching intent is expected to
            // carry the "entry" extra.
            entryType = intent.getExtras().getInt("entry");
        }
        userId = UserSession.getOrCreate(this).getCurrentUserId();
        userListView = (ListView) findViewById(R.id.received_leftlistview);
        userListView.setOnItemClickListener(this);
        userAdapter = new UserListAdapter(this);
        userListView.setAdapter(userAdapter);

        // Computed before the grid is created so that itemWidth and screenWidth are ready when the
        // grid adapter first lays out cells.
        int columnCount = computeColumnCount();

        gridView = (GridView) findViewById(R.id.receive_gridview);
        gridAdapter = new AlbumGridAdapter(this);
        gridView.setNumColumns(columnCount);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(this);
        rightTitleLayout = (RelativeLayout) findViewById(R.id.common_title_right_tv_rl);
        TextView rightTextView = (TextView) findViewById(R.id.common_title_right_tv);
        rightTextView.setText(getString(R.string.edit));
        titleText = (TextView) findViewById(R.id.common_title_tv);
        titleText.setText(getString(R.string.receiverd_from_friends));
        if (entryType == 2) {
            titleText.setText(R.string.send_to_friends);
        }

        friends.clear();

        albumSources.clear();
        // The synthetic "all" entry: id -1 makes a click on it call loadAllAlbums, and field1 -1
        // makes the list show albumName as its label.
        AlbumInfo allalbum = new AlbumInfo();
        allalbum.albumName = getResources().getString(R.string.contacts_button);
        allalbum.id = -1;
        allalbum.albumSubType = -1L;
        allalbum.field1 = -1;
        albumSources.add(allalbum);

        // For received albums, only sources that currently hold type "2" albums are added.
        // selectedAlbumId serves as the loop's scratch variable and is reset to -1 just after the
        // loop. Type "5" sources are added unfiltered and pruned later by filterEmptySources.
        if (entryType == 1) {
            ArrayList<AlbumInfo> list = AlbumDao.getAlbumList("2", String.valueOf(userId), getApplicationContext());
            for (int i = 0; i < list.size(); i++) {
                selectedAlbumId = list.get(i).id;
                albums = AlbumDataTableOperation.listAlbumsByTypeAndAId(this, String.valueOf(selectedAlbumId), "2");
                if (null != albums && albums.size() > 0) {
                    albumSources.add(list.get(i));
                }
            }
        } else {
            ArrayList<AlbumInfo> list = AlbumDao.getAlbumList("5", String.valueOf(userId), getApplicationContext());
            albumSources.addAll(list);
        }

        selectedAlbumId = -1;

        UserSession dataManager = UserSession.getOrCreate(this);
        if (albumSources != null) {
            userAdapter.setSources(albumSources);
            userAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Releases the grid adapter, clears the ImageLoader cache and unregisters key 140, so no
     * further message 7 reaches this activity through HandlerManager.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != gridAdapter) {
            gridAdapter.release();
        }
        ImageLoader.getInstance(this).clearCache();
        HandlerManager.unregisterHandler(140);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        switch (parent.getId()) {
            // Positions index albumSources, the same list the adapter displays, so the clicked row
            // maps straight to its source id. Position 0 is the "all" entry.
            case R.id.received_leftlistview:
                userAdapter.setSelectedPosition(position);
                userAdapter.notifyDataSetChanged();

                selectedAlbumId = albumSources.get(position).id;
                albums.clear();

                if (selectedAlbumId < 0) {
                    loadAllAlbums();
                } else {
                    loadAlbumsFor(String.valueOf(selectedAlbumId));
                }

                break;
            case R.id.receive_gridview:

                // The grid position indexes the shared `albums` list, which holds exactly what the
                // adapter shows.
                AlbumData album = albums.get(position);
                RelativeLayout relativeLayout = (RelativeLayout) view;
                ImageView imageView = (ImageView) relativeLayout.findViewById(R.id.select_video_item_image);

                Bundle bundle = new Bundle();
                // The viewer receives the album's photoCount under the "albumId" key, plus the
                // selected source id and the grid position.
                bundle.putString("albumId", String.valueOf(album.photoCount));
                bundle.putInt("receivedFID", selectedAlbumId);
                bundle.putInt("position", position);
                bundle.putString("entryType", "3");
                // Only received albums are flagged as received and have their chat message marked
                // read, looked up by the album's createTime.
                if (entryType == 1) {
                    bundle.putBoolean("isReceive", true);
                    ChatGroupMessageHelper.markMessageReadById(album.createTime, this);
                } else {
                    bundle.putBoolean("isReceive", false);
                }
                intent.putExtras(bundle);
                intent.setClass(this, SinglePhotoActivity1.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Loading in onStart rather than onCreate means the grid is rebuilt each time the activity
     * becomes visible again, for example after returning from the editor or the viewer.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadAlbums();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Left-hand list of album sources. It renders the labels, highlights selectedPosition, and
     * holds the activity's albumSources list by reference.
     */
    public class UserListAdapter extends BaseAdapter {

        public ArrayList<AlbumInfo> sources = null;
        public LayoutInflater inflater;
        /**
         * Starts at 0, the "all" entry, which matches selectedAlbumId starting at -1.
         */
        public int selectedPosition = 0;
        public UserSession dataManager;

        public UserListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            dataManager = UserSession.getInstance();
        }

        public void setSources(ArrayList<AlbumInfo> sourceList) {
            sources = sourceList;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        @Override
        public int getCount() {
            if (sources != null) {
                return sources.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserItemHolder holder;
            if (convertView == null) {
                holder = new UserItemHolder();
                convertView = inflater.inflate(R.layout.album_receive_userlist_item, null);
                holder.nameText = (TextView) convertView.findViewById(R.id.album_receive_userlist_item_username);
                holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.select_receivealbum_user_rt);
                convertView.setTag(holder);
            } else {
                holder = (UserItemHolder) convertView.getTag();
            }

            // The selected row is drawn in the highlight colour and every other row in grey;
            // recycled rows are recoloured each time, so no stale highlight remains.
            if (position == selectedPosition) {
                holder.nameText.setTextColor(getResources().getColor(R.color.color_3095fc));
            } else {
                holder.nameText.setTextColor(getResources().getColor(R.color.color_888888));
            }
            String userName = null;
            // field1 decides how the label is resolved: -1 uses albumName, 0 looks up a friend by
            // albumSubType, 3 looks up a circle, and 1 or 2 look up a friend. Any other value
            // leaves the label null.
            if (sources.get(position).field1 == -1) {
                userName = sources.get(position).albumName;
            } else if (sources.get(position).field1 == 0) {
                Friend friend = UserSession.getInstance().getOwnFriends()
                        .findByUserId(sources.get(position).albumSubType);
                if (friend != null) {
                    userName = friend.getName();
                }
            } else if (sources.get(position).field1 == 3) {
                // A circle with an empty or null name falls back to its localId; a missing circle
                // falls back to the raw albumSubType.
                GroupInfo group = CircleDao.getCircle(sources.get(position).albumSubType, ReceivedActivity.this);
                if (group != null) {
                    userName = group.groupName;
                    if (userName == null || "".equals(userName)) {
                        userName = String.valueOf(group.localId);
                    }
                } else {
                    userName = String.valueOf(sources.get(position).albumSubType);
                }

            } else if (sources.get(position).field1 == 1
                    || sources.get(position).field1 == 2) {
                Friend friend = UserSession.getInstance().getOwnFriends()
                        .findByUserId(sources.get(position).albumSubType);
                if (friend != null) {
                    userName = friend.getName();
                } else {
                    userName = String.valueOf(sources.get(position).albumSubType);
                }
            }

            holder.nameText.setText(userName);

            return convertView;
        }

        public class UserItemHolder {
            public TextView nameText;
            public RelativeLayout itemLayout;
        }
    }

    /**
     * Photo grid. It reads the shared albums list and sizes each cell from the activity's
     * itemWidth and screenWidth. The scroll callbacks and release() are empty.
     */
    public class AlbumGridAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

        public Context context;
        public ArrayList<AlbumData> albums;

        public AlbumGridAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }

        public void setAlbums(ArrayList<AlbumData> albumList) {
            albums = albumList;
        }

        public void release() {

        }

        @Override
        public int getCount() {
            int count = 0;
            // A null list counts as empty, so the grid can be attached before setAlbums is first
            // called.
            if ((albums != null) && (albums.size() > 0)) {
                count = albums.size();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            GridItemHolder holder;
            View view = null;
            if (convertView == null) {
                holder = new GridItemHolder();
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.video_grid_item, null);
                holder.thumbnail = (ImageView) view.findViewById(R.id.select_video_item_image);
                holder.durationText = (TextView) view.findViewById(R.id.video_item_duration);
                holder.cancelImage = (ImageView) view.findViewById(R.id.select_video_item_cancel_image);
                holder.bottomBar = (LinearLayout) view.findViewById(R.id.select_video_bottom_image);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
                // Example: screenWidth 1080 gives a height of 1080/3 - 50 = 310. The square layout
                // params installed below replace this params object, though, so the cell ends up
                // itemWidth on each side.
                layoutParams.height = screenWidth / 3 - 50;

                view.setTag(holder);

            } else {
                holder = (GridItemHolder) convertView.getTag();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
                layoutParams.height = screenWidth / 3 - 50;
                view = convertView;
            }

            holder.thumbnail.setLayoutParams(new RelativeLayout.LayoutParams(
                    getItemWidth(ReceivedActivity.this), getItemWidth(ReceivedActivity.this)));

            String path = "";
            // privacy 1 marks a video item: its thumbnail path comes from ownerName with the first
            // "videos" replaced by "videothumb", and the bottom bar shows the owner field as the
            // duration text. Other items load `title` as an image path and hide the bar.
            if (albums.get(position).privacy == 1) {
                path = albums.get(position).ownerName.replaceFirst("videos", "videothumb");
                holder.bottomBar.setVisibility(View.VISIBLE);
                holder.durationText.setText(albums.get(position).owner);
            } else {
                path = albums.get(position).title;
                holder.bottomBar.setVisibility(View.GONE);
            }
            // The path is stored as the view's tag before loading starts, so a recycled ImageView
            // carries the path of its current item.
            holder.thumbnail.setTag(path);

            int type = albums.get(position).type;

            ImageLoader imageLoader = ImageLoader.getInstance(context);
            // Loads under the "receive" label, showing the nophoto drawable as the placeholder.
            imageLoader.display(holder.thumbnail, path, "receive", R.drawable.nophoto);
            return view;
        }

        public class GridItemHolder {
            public ImageView thumbnail;
            public TextView durationText;
            public ImageView cancelImage;
            public LinearLayout bottomBar;
        }
    }
}
