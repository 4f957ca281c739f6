/*
 * Lists server addresses chosen by the client's build type and switches the live connection to the
 * one the user ticks. onCreate obtains the client instance before loadServers, which needs it.
 * loadServers shows Jucore's current server, then binds servers for build types 2 and 3 or
 * testServers for type 1, and closes the screen for type 0. Ticking a row disconnects, connects to
 * that address on port 443, and records it as the only selection. The list is then redrawn so that
 * row stays ticked and disabled.
 */
package ws.cysano.im.ui.others;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.Logger;

import java.util.HashSet;
import java.util.Set;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.view.BaseActivity;

public class ChooseServerActivity extends BaseActivity implements
		OnClickListener {

	// Initialize UI components
	public Button backButton;
	public TextView currentServerText;
	public ListView serverList;
	// Servers offered for build types 2 and 3
	public String[] servers = { "203.0.113.1", "203.0.113.2",
			"203.0.113.3", "203.0.113.4", "203.0.113.5", "203.0.113.6",
			"203.0.113.7", "203.0.113.8" };

	public IClientInstance clientInstance;
	// Servers offered for build type 1
	public String[] testServers = { "203.0.113.9", "203.0.113.10",
			"203.0.113.11", "203.0.113.12" };
	/**
	 * Read once in loadServers; a value outside 0 to 3 leaves the list without an adapter.
	 */
	public int buildType;

	public ServerAdapter serverAdapter;

	// Initialization Controls
	public final void initViews() {
		backButton = (Button) findViewById(R.id.choose_server_top_back_button);
		backButton.setOnClickListener(this);

		currentServerText = (TextView) findViewById(R.id.current_server_textview);

		serverList = (ListView) findViewById(R.id.connected_server_list_listview);
	}

	// Loaded server list
	public final void loadServers() {
		// Shows the server Jucore holds now, before the user makes any choice.
		String mcurrentServer = Jucore.getInstance().curServer;
		currentServerText.setText(mcurrentServer);
		buildType = clientInstance.GetBuildType();
		// finish() does not return from this method; no later branch matches 0, so no adapter is
		// set.
		if (buildType == 0) {
			finish();
		}
		if (2 == buildType || 3 == buildType) {

			serverAdapter = new ServerAdapter(ChooseServerActivity.this,
					servers);
			serverList.setAdapter(serverAdapter);
		} else if (1 == buildType) {
			serverAdapter = new ServerAdapter(ChooseServerActivity.this,
					testServers);
			serverList.setAdapter(serverAdapter);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choose_server);
		// Must come before loadServers, which reads the build type from it.
		clientInstance = Jucore.getInstance().getClientInstance();
		initViews();
		loadServers();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.choose_server_top_back_button:
			finish();
			break;
		}
	}

	// views of one row of the server list
	public class ViewHolder {
		public RelativeLayout layout;
		public TextView nameText;
		public CheckBox checkBox;
	}

	public class ServerAdapter extends BaseAdapter {
		public LayoutInflater inflater;
		public String[] servers;
		/**
		 * Holds at most one address because the listener clears it before adding. It starts empty,
		 * so at first no row is ticked, not even the current server.
		 */
		public Set<String> selectedServers;

		public ServerAdapter(Context ctx, String[] servers) {
			this.inflater = LayoutInflater.from(ctx);
			// Initialize the server ip array
			this.servers = servers;
			selectedServers = new HashSet<String>();
		}

		@Override
		public int getCount() {
			return servers.length;
		}

		@Override
		public Object getItem(int position) {
			return servers[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.choose_server_item,
						null);
				viewHolder.layout = (RelativeLayout) convertView
						.findViewById(R.id.choose_server_item_relativelayout);
				viewHolder.nameText = (TextView) convertView
						.findViewById(R.id.choose_server_item_textview);
				viewHolder.checkBox = (CheckBox) convertView
						.findViewById(R.id.choose_server_item_checkbox);
				// The listener is attached per row view and reused as rows are recycled.
				viewHolder.checkBox
						.setOnCheckedChangeListener(checkListener);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			String tmps = servers[position];

			// A row is ticked only when its server is the selected one. The box is then disabled
			// so the active server cannot be unticked. Any other row is cleared.
			viewHolder.checkBox.setOnCheckedChangeListener(null);
			if (selectedServers.contains(tmps)) {
				viewHolder.checkBox.setChecked(true);
				viewHolder.checkBox.setEnabled(false);
			} else {
				viewHolder.checkBox.setChecked(false);
				viewHolder.checkBox.setEnabled(true);
			}
			viewHolder.checkBox.setOnCheckedChangeListener(checkListener);

			viewHolder.nameText.setText(tmps);
			// The listener reads the row's address back from this tag.
			viewHolder.checkBox.setTag(tmps);

			// Even positions get white and odd positions grey, so the stripes follow position and
			// not the recycled view.
			if (position % 2 == 0) {
				viewHolder.layout
						.setBackgroundResource(R.drawable.bg_list_white);
			} else {
				viewHolder.layout
						.setBackgroundResource(R.drawable.bg_list_grey);
			}
			return convertView;
		}

		/**
		 * A tick replaces the selection, updates the label and reconnects to the address on port
		 * 443. The list is redrawn on every change so the previous row unticks and the new one
		 * becomes disabled.
		 */
		public OnCheckedChangeListener checkListener = new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				String chooseServer = (String) buttonView.getTag();
				if (isChecked) {
					selectedServers.clear();
					selectedServers.add(chooseServer);
					Logger.logInfo("Choose server name", chooseServer);
					ChooseServerActivity.this.currentServerText
							.setText(chooseServer);
					ChooseServerActivity.this.clientInstance.Disconnect();
					ChooseServerActivity.this.clientInstance.Connect(
							chooseServer, 443);

				}
				ChooseServerActivity.this.serverAdapter.notifyDataSetChanged();
			}

		};

	}

}
