/*
 * Shows album items from AlbumDataTableOperation.listOwnType2Albums in a grid and returns the
 * tapped item to the caller. onStart reloads the list each time the screen appears. Items with
 * status 1 are refused with a toast. Any other tap puts the item and fixed entry markers into the
 * result and closes the screen.
 */
package ws.cysano.im.ui.albums;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;

import app.telvivex.db.AlbumDataTableOperation;
import app.imagecache.ImageLoader;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.view.BaseActivity;

public class SelectReceiveActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    public GridView gridView;
    public ReceiveGridAdapter adapter;
    public Button backButton;
    public ArrayList<AlbumData> items;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.selectreceivedphotos);
        backButton = (Button) findViewById(R.id.selectreceivedphoto_back_btn);
        backButton.setOnClickListener(this);
        gridView = (GridView) findViewById(R.id.selectreceivedphoto_select_gridview);
        adapter = new ReceiveGridAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
    }

    /**
     * A null query result closes the screen, while an empty list just leaves the grid blank.
     */
    public final void loadData() {
        items = AlbumDataTableOperation.listOwnType2Albums(this);
        if (items != null) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        } else {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Status 1 marks an item that cannot be picked; the screen stays open.
        if (items.get(position).status == 1) {
            Toast.makeText(this, "请选择可以转发的图片！", Toast.LENGTH_SHORT).show();
        } else {
            final Intent intent = new Intent();
            AlbumData item = items.get(position);
            Bundle bundle = new Bundle();
            bundle.putSerializable("albumData", item);
            // Fixed markers that go back to the caller alongside the chosen item.
            bundle.putString("entryType", "3");
            bundle.putString("chat", "chat");
            intent.putExtras(bundle);
            // The result is set before finish so the caller's onActivityResult receives it.
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.selectreceivedphoto_back_btn:
                finish();
                break;
            default:
                break;
        }
    }

    public class ReceiveGridAdapter extends BaseAdapter {
        public Context context;
        public ArrayList<AlbumData> items;
        public ImageLoader imageLoader;

        public ReceiveGridAdapter(Context context) {
            this.context = context;
            // Fetched once and reused for every cell bind.
            imageLoader = ImageLoader.getInstance(this.context);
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
            ReceiveViewHolder holder = null;
            if (convertView == null) {
                holder = new ReceiveViewHolder();
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.select_grid_item, null);

                holder.image = (ImageView) convertView.findViewById(R.id.select_grid_item_image);
                holder.selectMark = (ImageView) convertView.findViewById(R.id.select_grid_item_cancel_image);

                RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                // Three cells across minus spacing, for example 1080/3-50=310 pixels. Recycled
                // views keep the height they got when first inflated.
                para.height = dm.widthPixels / 3 - 50;
                convertView.setTag(holder);
            } else {
                holder = (ReceiveViewHolder) convertView.getTag();
            }
            String uri = items.get(position).title;
            // Every occurrence of "receive" is replaced, so receive/a.jpg loads from
            // receive/thumbnails/a.jpg.
            uri = uri.replace("receive", "receive/thumbnails");
            imageLoader.display(holder.image, uri, "receive", R.drawable.nophoto);
            return convertView;
        }

        public class ReceiveViewHolder {
            public ImageView selectMark;
            public ImageView image;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        loadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Message 1 rebinds the current items to the adapter and redraws the grid.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 1:
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };
}
