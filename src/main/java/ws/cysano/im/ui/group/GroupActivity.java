package ws.cysano.im.ui.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.friends.GroupInfo;
import app.friends.GroupList;
import app.session.UserSession;

import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * The user's circles. A row opens GroupDetailActivity for its circle; the button starts a new one
 * through GroupPresetActivity.
 */
public class GroupActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	public ListView listView;
	public ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		Button newButton = new Button(this);
		newButton.setText(R.string.new_my_circle);
		newButton.setOnClickListener(this);
		layout.addView(newButton);
		listView = new ListView(this);
		listView.setOnItemClickListener(this);
		layout.addView(listView);
		setContentView(layout);
	}

	@Override
	public void onResume() {
		super.onResume();
		groups.clear();
		ArrayList<String> names = new ArrayList<String>();
		GroupList groupList = UserSession.getInstance().getGroupList();
		if (groupList != null) {
			for (GroupInfo group : groupList) {
				groups.add(group);
				names.add(group.groupName == null ? "" : group.groupName);
			}
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(this, GroupPresetActivity.class));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, GroupDetailActivity.class);
		intent.putExtra("circleId", groups.get(position).circleId);
		startActivity(intent);
	}
}
