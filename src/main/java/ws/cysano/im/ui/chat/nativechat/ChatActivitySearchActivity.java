/*
 * Lets the user search stored chat group messages by keyword and open the chat that holds a chosen
 * result. Each edit of the search box starts a background search, and its result replaces the
 * adapter's items only if the box still holds the same keyword. Clearing the box rebuilds an empty
 * adapter. Tapping a result looks up its chat group, passes the group details and keyword to
 * ChatListViewActivity, and finishes this screen. searchContent is shared by the task, the watcher
 * and openChatList.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.session.UserSession;
import app.chatgroup.ChatGroupMessageItem;
import app.chatgroup.ChatGroupMessageList;
import user.profile.FileRecord;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.ChatGroupTable;
import app.chat.listview.adapter.MessageListAdapter;
import app.imagecache.AsyncTaskBase;
import app.util.Logger;
import ws.cysano.burnerline.R;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.ui.view.BaseActivity;

public class ChatActivitySearchActivity extends BaseActivity implements
		View.OnClickListener {
	public ListView searchListView;
	public TextView cancelTextView;
	public EditText searchEditText;
	public ImageView removeImageView;
	public TextView emptyTextView;
	public FileRecord chatData;
	public UserSession session;
	public MessageListAdapter searchAdapter;
	public List<ChatGroupMessageItem> searchResults;
	public HashMap<Integer, Integer> unreadCounts;

	public String searchContent;
	
	/**
	 * Runs the keyword query and hands the list to the adapter. keyword is stored in
	 * doInBackground so onPostExecute can compare it with searchContent.
	 */
	public class SearchTask extends AsyncTaskBase<String, Void, List<ChatGroupMessageItem>> {
		
		private String keyword;
		
		@Override
		public List<ChatGroupMessageItem> doInBackground(String... params) {
			keyword = params[0];
			List<ChatGroupMessageItem> list = ChatGroupMessageTableOperation.searchMessagesByKeyword(
					ChatActivitySearchActivity.this, params[0]);
			
			return list;
		}
		
		@Override
		public void onPostExecute(List<ChatGroupMessageItem> result) {
			// A null result, or one for a keyword no longer in the search box, keeps the previous
			// list on screen and leaves the empty view as it was.
			if(result != null && keyword != null && keyword.equals(searchContent)) {
				 searchAdapter.setItems(result);
				 searchAdapter.notifyDataSetChanged();
				 if(result.size() == 0) {
					 emptyTextView.setVisibility(View.VISIBLE);
				 } else {
					 emptyTextView.setVisibility(View.GONE);
				 }
			}
		}
	}
	
	public TextWatcher searchTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable search) {
			// Stored before either branch, so a task started by an earlier edit sees the newest
			// text when it finishes.
			searchContent = search.toString();
			
			// Each edit with a non-empty keyword starts its own task: typing "ab" starts one for
			// "a" and one for "ab", and only the "ab" result is shown. Nothing runs if the adapter
			// has not been built yet.
			if(!("".equals(searchContent))) {
				if(searchAdapter != null) {
					SearchTask searchTask = new SearchTask();
					searchTask.execute(searchContent);
					searchAdapter.setFiltering(true);
					searchAdapter.setSearchKeyword(searchContent);
				}
			} else {
				if(searchAdapter != null) {
					searchAdapter.setFiltering(false);
					// Builds a new adapter over empty lists, so the previous results leave the
					// screen.
					initAdapter();
				}
				emptyTextView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_activity_search);

		session = UserSession.getOrCreate(this);
		chatData = session.getCurrentUser();

		// initAdapter reads chatData.recordId, so without a current user the screen closes before
		// any view is bound.
		if (chatData == null) {
			finish();
			return;
		}

		// bindViews must run first because initAdapter sets the adapter on searchListView.
		bindViews();
		initAdapter();
		setItemClickListener();
	}
	
	public final void initAdapter() {
		searchResults = new ArrayList<ChatGroupMessageItem>();
		unreadCounts = new HashMap<Integer, Integer>();
		ChatGroupMessageList messages = new ChatGroupMessageList();
		searchAdapter = new MessageListAdapter(this, unreadCounts, messages, chatData.recordId, new Handler(),
				searchResults);
		searchListView.setAdapter(searchAdapter);
	}

	public final void bindViews() {
		searchListView = (ListView) findViewById(R.id.chat_search_listview);
		cancelTextView = (TextView) findViewById(R.id.messages_search_cancel_textview);
		cancelTextView.setOnClickListener(this);
		searchEditText = (EditText) findViewById(R.id.messages_search_edittext);
		searchEditText.addTextChangedListener(searchTextWatcher);
		removeImageView = (ImageView) findViewById(R.id.messages_search_remove_imageview);
		removeImageView.setOnClickListener(this);
		emptyTextView = (TextView) findViewById(R.id.chat_search_empty_textview);
	}

	public final void setItemClickListener() {
		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (view == null) {
					return;
				}
				// Only rows whose root view has the message item layout id open a chat, and other
				// rows are ignored.
				if (R.id.message_item_layout != view.getId()) {
				    return;
				}
				// The chat group id and message id are read from the row's tags stored under these
				// view ids. The casts expect an Integer and a Long.
				int chatGroupId = (Integer) view.getTag(R.id.messages_item_count_textView);
				long cgmId = (Long) view.getTag(R.id.messages_item_message_textView);
				
				ChatGroup chatGroup = ChatGroupTable.getById(ChatActivitySearchActivity.this, chatGroupId);
				
				// A group id with no stored group opens nothing and leaves this screen open.
				if(chatGroup != null) {
					openChat(ChatActivitySearchActivity.this, chatGroup, true, cgmId);
				}
			}
		});
	}
	
	static private void openChat(final ChatActivitySearchActivity activity,
	        final ChatGroup chatGroup, boolean isFromSearch, long cgmId) {
		activity.openChatList(chatGroup, isFromSearch, cgmId);
	}
	
	public final void openChatList(ChatGroup chatGroup, boolean isFromSearch, long cgmId) {
		Intent intent = new Intent(ChatActivitySearchActivity.this,
				ChatListViewActivity.class);
		Bundle data = new Bundle();
		data.putInt("chatGroupId", chatGroup.id);
		data.putString("groupId", chatGroup.groupId);
		data.putBoolean("from", true);
		data.putString("groupName", chatGroup.groupName);	
		data.putInt("groupType", chatGroup.groupType);
		// An owner id that is not a number is logged, and the method returns before startActivity,
		// so no chat opens and this screen stays.
		try{
		    data.putLong("groupOwnerId", Long.parseLong(chatGroup.groupOwnerId));
		} catch(NumberFormatException e) {
		    Logger.logInfo("ChatActivitySearchActivity", "NumberFormatException groupOwnerId = " + chatGroup.groupOwnerId);
		    return;
		}
		data.putInt("lastLockLevel", chatGroup.lastLockLevel);
		data.putInt("lastLockTime", chatGroup.lastLockTime);
		
		// The keyword and the tapped message id are passed together, and only for a non-empty
		// keyword.
		if(isFromSearch) {
			if(searchContent != null && !("".equals(searchContent))) {
				data.putString("searchContent", searchContent);
				data.putLong("searchCgmId", cgmId);
			}
		}
		
		// group type 10: virtual number conversation
		if (10 == chatGroup.groupType) {
			// Parsing here cannot fail, since the same value was already parsed above.
			data.putLong("myBriveTo", Long.parseLong(chatGroup.groupOwnerId));
			data.putString("contactBriveToName", searchAdapter.getNameById(chatGroup.groupId));
		}
		intent.putExtras(data);
		startActivity(intent);
		// Finishing after startActivity removes the search screen from the back stack, so going
		// back from the chat does not return to it.
		ChatActivitySearchActivity.this.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.messages_search_cancel_textview:
			finish();
			break;
		case R.id.messages_search_remove_imageview:
			if (searchEditText != null) {
				// Emptying the text triggers the watcher's empty branch, which resets the list and
				// shows the empty view.
				searchEditText.setText("");
			}
			break;
		default:
			break;
		}
	}

}
