/*
 * Shows one password-manager entry as groups of labelled fields and switches between a read-only
 * view mode and an edit mode. The shared model is itemGroups, a TreeMap from group id to rows.
 * initFromIntent loads it and the photo paths through PasswordTableOperation, and for a
 * never-saved entry refreshViews seeds it from the category template. rebuildColumns inflates one
 * block per group and shows the lowest group in the fixed title field, while text watchers write
 * edits back into the PasswordItem rows. saveItem persists the groups and photo list, and child
 * screens for columns, passwords, photos, sharing and moving report back through onActivityResult,
 * which updates the model and calls refreshViews.
 */
package ws.cysano.im.ui.passwordmanager;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import password.category.PasswordCategoryUtil;
import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.PasswordTableOperation;
import app.call.intercept.ShakeLockouter;
import app.permission.PermissionManager;
import app.session.UserSession;
import app.crypto2.LocalCrypto;
import app.message.secure.MediaPaths;
import app.chat.util.PhotoUtil;
import app.ui.dialog.ListMenuDialog;
import app.ui.dialog.MessageDialog;
import app.ui.dialog.WheelDatePickerDialog;
import app.util.AppInstallUtil;
import app.util.ClickDebounce;
import app.util.Logger;
import app.util.TelviVexUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.ui.albums.AlbumsActivity1;
import ws.cysano.im.ui.albums.SelectSendSinglePhotoActivity;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CustomEditText;

public class PasswordDetalisActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Feeds photoPaths to the gallery; getItem and getItemId both return the position, so callers
	 * work with indices into photoPaths rather than item objects.
	 */
	public class PhotoAdapter extends BaseAdapter {
		public Context context;

		public class ViewHolder {
			public ImageView image;
			public ImageView checkImage;
		}

		public PhotoAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// photoPaths is null only before initFromIntent assigns it, and the gallery reports no
			// items until then.
			if (null == photoPaths) {
				return 0;
			} else {
				return photoPaths.size();
			}
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		@SuppressWarnings("deprecation")
		public View getView(int position, View convertView, ViewGroup parent) {
			PhotoAdapter.ViewHolder holder;
			// A recycled view brings its holder in the tag, so inflation and findViewById run only
			// for new views.
			if(null == convertView) {
				holder = new ViewHolder();
	           	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	convertView = vi.inflate(R.layout.select_password_photo_item, null);
            	holder.image = (ImageView)convertView.findViewById(R.id.select_photo_item_image);
            	holder.checkImage = (ImageView)convertView.findViewById(R.id.select_photo_item_check_image);
            	convertView.setTag(holder);
	        } else {
	        	holder = (ViewHolder)convertView.getTag();
	        }
            // Tile side scales 200 units of the 720-wide reference to the short screen side, so a
            // 1080-pixel short side gives 1080 / 720 * 200 = 300 pixels square.
            final int size = (int)((float)screenShort / baseWidth * 200);
            convertView.setLayoutParams(new Gallery.LayoutParams(size, size));

            if (position < photoPaths.size() || (!editMode && detailsItem.itemId >= 0)) {
	            if (position < photoPaths.size()) {
		            String path = photoPaths.get(position);
		            // Each bind decrypts the stored file with the current user id as key and then
		            // center-crops it to the tile size; the shown code keeps no cache, so
		            // rebinding decodes again.
		            LocalCrypto localCrypto = new LocalCrypto();
		            Bitmap bitmap = localCrypto.decryptBitmapWithKey(path, 300, 200, UserSession.getInstance().getCurrentUserId());
					Bitmap cropBitmap = cropBitmap(bitmap, size);
					holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
					holder.image.setImageBitmap(cropBitmap);

		            // The check overlay is hidden only when viewing a saved entry (view mode with
		            // itemId >= 0) and shown otherwise.
		            if (!editMode && detailsItem.itemId >= 0) {
		                holder.checkImage.setVisibility(View.GONE);
	                } else {
	                	holder.checkImage.setVisibility(View.VISIBLE);
	                }
	            } else {
	            	// Hides both images for a position past the list when viewing a saved entry.
	            	holder.image.setVisibility(View.GONE);
	            	holder.checkImage.setVisibility(View.GONE);
	            }
            }

			return convertView;
		}
	}

	/**
	 * Handles the delete menu: entry 0 deletes the entry's rows from the database, and only a
	 * successful delete sets deleting (so finish skips the time update) and resultChanged (so the
	 * caller gets RESULT_OK) before closing.
	 */
	public class DeleteListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == 0) {
				Logger.logInfo("PasswordDetalisActivity", " DeleteListener == detailsItem.id:" + detailsItem.itemId + " : detailsItem.parentId" + detailsItem.category);
	    		if (PasswordTableOperation.deletePasswordDetails(detailsItem.itemId, PasswordDetalisActivity.this)) {
	    			deleting = true;
	    			resultChanged = true;
	    			finish();
	    		}
			}
		}
	}

	public TextView backText;
	public TextView rightText;
	public TextView titleText;
	public LayoutInflater layoutInflater;

	public LinearLayout createLayout;
	public EditText createNameEdit;
	public EditText createValueEdit;

	public LinearLayout modifyLayout;
	public EditText modifyNameEdit;
	public EditText modifyValueEdit;

	public RelativeLayout titleLayout;
	public EditText titleNameEdit;
	public EditText titleValueEdit;

	public LinearLayout groupContainer;
	public Button shareButton;
	public Button addPhotoButton;
	public photogallery photoGallery;
	public ImageView addPhotoLine2;

	public ImageView addPhotoLine3;
	public ImageView addPhotoLine4;
	public ImageView addPhotoLine5;

	public ImageView lineImage1;
	public ImageView lineImage2;

	public Button moveButton;

	public Button deleteButton;
	public Button addGroupButton;
	public ScrollView scrollView;
	/**
	 * Account text of the incoming list item; buildItemsFromDefaults puts it in the first template
	 * row of a new entry.
	 */
	public String originalValue;
	/**
	 * Reference width and height in pixels against which getView scales tile sizes.
	 */
	public int baseWidth = 720;
	public int baseHeight = 1180;
    /**
     * Shorter and longer display side, computed in initFromIntent; static, so every instance
     * shares the last values.
     */
    public static int screenShort;
    public static int screenLong;
	public ListMenuDialog menuDialog;
	/**
	 * Rows of the entry keyed by group id in ascending order; the lowest key holds the title row
	 * and every other key is one on-screen block.
	 */
	public TreeMap<Integer, ArrayList<PasswordItem>> itemGroups;
	public PasswordDetalisActivity.PhotoAdapter photoAdapter;
	/**
	 * Paths of the entry's stored photo files in gallery order; addPhoto refuses to open the
	 * picker once there are 10.
	 */
	public ArrayList<String> photoPaths;
	/**
	 * Temp paths of the photo being captured or imported; static, and replaced by each capture or
	 * import.
	 */
	public static MediaPaths mediaPaths;

	/**
	 * True while fields are editable; after initFromIntent only toggleEditMode flips it.
	 */
	public boolean editMode;
	/**
	 * Working copy of the entry built from the intent item; a createTime of 0 marks an entry that
	 * was never saved.
	 */
	public PasswordItem detailsItem;
	/**
	 * Category template: element 0 is the template id and each later element is a column label,
	 * optionally suffixed with _d, _p, _h or _w to pick the field kind.
	 */
	public String[] defaultColumns;
	/**
	 * Number of template columns, not counting the leading id.
	 */
	public int defaultColumnCount;

	/**
	 * Set after a save or a child-screen result so refreshViews keeps itemGroups instead of
	 * reseeding it from the template.
	 */
	public boolean dataChanged;
	/**
	 * When true, finish reports RESULT_OK to the caller.
	 */
	public boolean resultChanged;
	public boolean deleting;
	/**
	 * Set after a successful move so finish skips its own bookkeeping and keeps the result already
	 * set.
	 */
	public boolean forceFinish;

	/**
	 * Date fed to the picker; pickedYear of -1 means no picker has been opened yet.
	 */
	public int pickedYear;
	public int pickedMonth;
	public int pickedDay;
	/**
	 * Months with 31 and with 30 days, as strings so isValidDate can match String.valueOf(month);
	 * any other month number falls to the February rule.
	 */
	public String[] longMonthNames = {"1", "3", "5", "7", "8", "10", "12"};
	public String[] shortMonthNames = {"4", "6", "9", "11"};
	public List<String> longMonthList;
	public List<String> shortMonthList;

	/**
	 * The title field's filters as inflated, restored in rebuildColumns because view mode replaces
	 * them with a blocking filter.
	 */
	public InputFilter[] originalFilters;

	/**
	 * The edit-mode watcher currently bound to the title field, removed before each rebuild.
	 */
	private TextWatcher titleWatcher;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.common_title_back_rl: {
				// In edit mode a never-saved entry just closes; a saved one drops empty custom
				// rows and returns to view mode without calling saveItem.
				if (editMode) {
					TelviVexUtil.hideKeyboard(this, v);
					if (0 == detailsItem.createTime) {
						finish();
						return;
					}

					removeEmptyFields();
					// The mode must flip before refreshViews, since rebuildColumns reads editMode
					// to decide which fields are editable.
					toggleEditMode(findViewById(R.id.common_title_right_tv));
					refreshViews();
		    	} else {
		    		finish();
		    	}
				break;
			}

			case R.id.common_title_right_tv_rl: {
				// Empty custom rows are dropped before saving so they are not written, then the
				// mode flips and the views are rebuilt for it.
				TelviVexUtil.hideKeyboard(this, v);
				removeEmptyFields();
				if (editMode) {
		    		saveItem();
		    	}
				
		    	toggleEditMode(v);
		    	refreshViews();
		    	break;
			}

			case R.id.btn_share: {
		    	shareItem();
				break;
			}
	
			case R.id.iv_password: {
				togglePasswordVisibility(v);
				break;
			}
	
			case R.id.btn_add_photo: {
				addPhoto(detailsItem.itemId);
				break;
			}
	
			case R.id.btn_move: {
				moveItem();
				break;
			}
	
			case R.id.btn_delete: {
		    	showDeleteMenu();
		    	break;
			}
	
			case R.id.tv_add_column: {
				// The add-column link carries its group id as tag, set in rebuildColumns.
				openAddColumns(Integer.parseInt(v.getTag().toString()), false);
				break;
			}
	
			case R.id.btn_add_group: {
				// A new group gets one above the highest key, e.g. keys 0, 1, 2 give 3;
				// TreeMap.lastKey throws if itemGroups is empty.
				openAddColumns(itemGroups.lastKey() + 1, true);
				break;
			}

			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views must be bound before initFromIntent, which reads and fills them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_password_details);
		initViews();
		initFromIntent();
	}

	public final void initViews() {
		// The create, modify and title sections reuse one row layout, so their edit fields are
		// looked up inside each section rather than on the activity.
		layoutInflater = LayoutInflater.from(this);
		rightText = (TextView) this.findViewById(R.id.common_title_right_tv);
		rightText.setText(R.string.pwd_edit);
		this.findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);
		scrollView = (ScrollView) this.findViewById(R.id.scrollview);
		titleText = (TextView) this.findViewById(R.id.common_title_tv);
		titleText.setText(R.string.pwd_new);
		titleLayout = (RelativeLayout) this.findViewById(R.id.rl_title);
		groupContainer = (LinearLayout) this.findViewById(R.id.ll_all_group);
		createLayout = (LinearLayout) this.findViewById(R.id.layout_create);
		modifyLayout = (LinearLayout) this.findViewById(R.id.layout_modify);
		createNameEdit = (EditText) createLayout.findViewById(R.id.edt_name);
		createValueEdit = (EditText) createLayout.findViewById(R.id.edt_value);
		modifyNameEdit = (EditText) modifyLayout.findViewById(R.id.edt_name);
		modifyValueEdit = (EditText) modifyLayout.findViewById(R.id.edt_value);
		titleNameEdit = (EditText) this.findViewById(R.id.layout_title).findViewById(R.id.edt_name);
		titleValueEdit = (EditText) this.findViewById(R.id.layout_title).findViewById(R.id.edt_value);
		backText = (TextView) findViewById(R.id.common_title_back_tv);
		shareButton = (Button) this.findViewById(R.id.btn_share);
		deleteButton = (Button) this.findViewById(R.id.btn_delete);
		addGroupButton = (Button) this.findViewById(R.id.btn_add_group);
		addPhotoButton = (Button) this.findViewById(R.id.btn_add_photo);
		addPhotoLine2 = (ImageView) this.findViewById(R.id.btn_add_photo_iv_line2);
		addPhotoLine3 = (ImageView) this.findViewById(R.id.btn_add_photo_iv_line3);
		addPhotoLine4 = (ImageView) this.findViewById(R.id.btn_add_photo_iv_line4);
		addPhotoLine5 = (ImageView) this.findViewById(R.id.btn_add_photo_iv_line5);
		photoGallery = (photogallery) this.findViewById(R.id.photo_gallery);
		lineImage1 = (ImageView) this.findViewById(R.id.iv_line1);
		lineImage2 = (ImageView) this.findViewById(R.id.iv_line2);
		moveButton = (Button) this.findViewById(R.id.btn_move);
		photoAdapter = new PasswordDetalisActivity.PhotoAdapter(this);
		photoGallery.setAdapter(photoAdapter);
		// A gallery tap opens the photo, or starts adding one past the end; the delete gesture
		// removes the photo only in edit mode and otherwise acts as a tap.
		photoGallery.setOnItemClickListener(new photogallery.IOnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				onPhotoClick(position);
			}

			@Override
			public void onItemDelete(int position) {
				if (editMode) {
					removePhoto(position);
				} else {
					onPhotoClick(position);
				}
			}
		});
	}

	public final void initFromIntent() {
		pickedYear = -1;
		PasswordItem listItem = getIntent().getParcelableExtra("item");
		// Without the item extra there is nothing to show, so the activity closes at once.
		if (null == listItem) {
			finish();
			return;
		}
		
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        // Short and long sides are taken regardless of orientation, so tile sizes are the same in
        // portrait and landscape.
        if (screenHeight < screenWidth) {
			screenShort = screenHeight;
			screenLong = screenWidth;
		} else {
			screenShort = screenWidth;
			screenLong = screenHeight;
		}
        photoGallery.setScreenWidth(screenShort);

		longMonthList = Arrays.asList(longMonthNames);
		shortMonthList = Arrays.asList(shortMonthNames);
		editMode = getIntent().getBooleanExtra("isEdit", false);

		// detailsItem is a new object filled field by field, so edits touch it until saveItem
		// writes them.
		detailsItem = new PasswordItem();
		detailsItem.iconName = listItem.iconName;
		detailsItem.account = listItem.title;
		detailsItem.category = listItem.category;
		detailsItem.title = getString(R.string.password_item_title);
		detailsItem.itemId = listItem.itemId;
		detailsItem.createTime = listItem.createTime;
		detailsItem.modifyTime = listItem.modifyTime;
		detailsItem.strength = listItem.strength;
		detailsItem.lockLevel = 0;
		originalValue = listItem.account;
		// The fixed fields start disabled; editability of the title value and group rows is set
		// later by rebuildColumns and setupEditField.
		titleNameEdit.setEnabled(false);

		createNameEdit.setEnabled(false);
		modifyNameEdit.setEnabled(false);
		createValueEdit.setEnabled(false);
		modifyValueEdit.setEnabled(false);
		modifyLayout.findViewById(R.id.iv_line).setVisibility(View.GONE);

		scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		// A null photo list becomes an empty one so later code can call size() and add() without
		// checks.
		itemGroups = PasswordTableOperation.queryDecryptedDetails(listItem.itemId, this);
		photoPaths = PasswordTableOperation.queryPasswordPhotos(detailsItem.itemId, this);
		if (null == photoPaths) {
			photoPaths = new ArrayList<String>();
		}

		photoAdapter.notifyDataSetChanged();
		photoGallery.requestLayout();

		// toggleEditMode flips the flag, so it is first set to the opposite of the isEdit extra;
		// the end state matches the extra and the title bar gets the matching buttons.
		if (editMode) {
			editMode = false;
			toggleEditMode(rightText);
		} else {
			editMode = true;
			toggleEditMode(rightText);
		}
		
		// Element 0 of the template must parse as an integer, or parseInt throws here.
		defaultColumns = detailsItem.getDefaultIconArray(this);
		defaultColumnCount = defaultColumns.length - 1;
		detailsItem.templateId = Integer.parseInt(defaultColumns[0]);
		
		// Captured before the first rebuild so these are the filters from the layout.
		originalFilters = titleValueEdit.getFilters();
		
		refreshViews();
	}
	
	/**
	 * Recreates the field blocks from itemGroups. A running row index across groups picks the
	 * label source: while it is at most defaultColumnCount labels come from the template, after
	 * that from the password_columns array, so with a 4-column template the first four rows after
	 * the title use the template.
	 */
	public final void rebuildColumns() {
		String[] columns = getResources().getStringArray(R.array.password_columns);
		this.groupContainer.removeAllViews();
		int index = 0;
		for (Map.Entry<Integer, ArrayList<PasswordItem>> entry : itemGroups.entrySet()) {
			ArrayList<PasswordItem> passwords = entry.getValue();
			if (0 == index) {
				++index;
				// The title field survives rebuilds, so its filters and previous watcher are reset
				// before binding again; otherwise watchers would pile up on it.
				titleValueEdit.setFilters(originalFilters);
				if (null != titleWatcher) {
					titleValueEdit.removeTextChangedListener(titleWatcher);
					titleWatcher = null;
				}

				// Stored account text that is a key in the card-title map is shown as the matching
				// localized string; any other text is shown as is.
				if (null != PasswordCategoryUtil.getCardTitleResources().get(passwords.get(0).account)) {
					titleValueEdit.setText(getString(PasswordCategoryUtil.getCardTitleResources().get(passwords.get(0).account)));
				} else {
					titleValueEdit.setText(passwords.get(0).account);
				}
				bindTextWatcher(passwords.get(0), titleValueEdit, false, false, true);
				setupEditField(passwords.get(0), titleValueEdit);
				setupTitleField();
				continue;
			}

			final int groupId = entry.getKey();
			ViewGroup viewGroup = (ViewGroup)(layoutInflater.inflate(R.layout.view_password_details_layout, null));
			View view;
			PasswordItem item;
			EditText nameEdit;
			EditText valueEdit;
			int i = 0;
			int size = passwords.size();
			while (i < size) {
				item = passwords.get(i);
				view = layoutInflater.inflate(R.layout.view_password_item, null);
				// Only the first row of a block keeps its separator line.
				if(i != 0) {
					view.findViewById(R.id.iv_line).setVisibility(View.GONE);
				}
				
				nameEdit = (EditText) view.findViewById(R.id.edt_name);
				valueEdit = (CustomEditText) view.findViewById(R.id.edt_value);

				// View mode disables both fields and sets TYPE_NULL so tapping opens no keyboard.
				if (!editMode) {
					nameEdit.setEnabled(false);
					valueEdit.setInputType(InputType.TYPE_NULL);
					valueEdit.setEnabled(false);
				} else {
					valueEdit.setEnabled(true);
				}

				// A lockLevel of 0 or more indexes the label array and keeps the part before the
				// underscore, so a label such as Name_p shows Name; -1 marks a custom row that
				// shows its own title.
				if (index <= defaultColumnCount) {
					if (item.lockLevel > -1) {
						nameEdit.setText(defaultColumns[item.lockLevel].split("_")[0]);
					} else {
						nameEdit.setText(item.title);
					}
				} else {
					if (item.lockLevel > -1) {
						nameEdit.setText(columns[item.lockLevel].split("_")[0]);
					} else {
						nameEdit.setText(item.title);
					}					
				}

				valueEdit.setText(item.account);

				// Name watchers compare against the template only for rows inside the template
				// range; value watchers treat saveFlag 1 rows as secret.
				bindTextWatcher(item, nameEdit, true, false, (index <= defaultColumnCount));
				bindTextWatcher(item, valueEdit, false, (1 == item.saveFlag), false);
				// Field kinds from buildItemsFromDefaults: syncState 1 is a date, saveFlag 1 a
				// password, sortIndex 1 a numeric field and usageCount 1 a web link; the first
				// match wins.
				if (item.syncState == 1) {
					valueEdit.setHint("YY-MM-DD");
					setupDateField(valueEdit);
				} else if (item.saveFlag == 1) {
					View iv = view.findViewById(R.id.iv_password);
					iv.setOnClickListener(this);
					// The tag holds group id and row index, e.g. "2_0" for the first row of group
					// 2, which togglePasswordVisibility parses back.
					iv.setTag(groupId + "_" + i);
					// The key icon shows for a blank password in edit mode, where a tap opens
					// PasswordCreateActivity, and for a filled one in view mode, where a tap
					// reveals it.
					if (editMode) {
						if (isBlank(item.account)) {
							iv.setVisibility(View.VISIBLE);
						}
						valueEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
					} else {
						if (!isBlank(item.account)) {
							iv.setVisibility(View.VISIBLE);
						}
						valueEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}

					// Icon choice: the create icon for a blank value, otherwise the hide or show
					// icon matching the current input type.
					if (isBlank(item.account)) {
						iv.setBackgroundResource(R.drawable.icon_password);
					} else if (valueEdit.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
						iv.setBackgroundResource(R.drawable.mima_buxianshi);
					} else {
						if (editMode) {
							valueEdit.setSingleLine(false);
						}
						iv.setBackgroundResource(R.drawable.mima_xianshi);
					}
					if (!editMode) {
						valueEdit.setEnabled(false);
					}
				} else if (item.sortIndex == 1) {
					valueEdit.setSingleLine();
					if (editMode) {
						valueEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
					} else {
						valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
					}
				} else if (item.usageCount == 1) {
					// Web-link rows get clickable URLs, and non-blank text is reparsed as HTML.
					valueEdit.setAutoLinkMask(Linkify.WEB_URLS);
					if (!isBlank(item.account)) {
						valueEdit.setText(Html.fromHtml(item.account));
					}
				}

				setupEditField(item, valueEdit);

				viewGroup.addView(view);
				++index;
				++i;
			}

			// Each block ends with an add-column link, visible only in edit mode and tagged with
			// the block's group id for onClick.
			view = layoutInflater.inflate(R.layout.view_password_item_bottom_no_line, null);
			view.findViewById(R.id.tv_add_column).setOnClickListener(this);
			view.findViewById(R.id.tv_add_column).setTag(groupId);
			view.setVisibility(editMode ? View.VISIBLE : View.GONE);
			viewGroup.addView(view);
			this.groupContainer.addView(viewGroup);
		}
	}

	public final void refreshViews() {
		titleNameEdit.setText(R.string.password_item_title);
		// An unsaved, unchanged entry is reseeded on every refresh: group 0 holds detailsItem as
		// the title row and group 1 the template rows.
		if (dataChanged || 0 != detailsItem.createTime) {
			rebuildColumns();
		} else {
			itemGroups.clear();

			ArrayList<PasswordItem> passwords = buildItemsFromDefaults();
			ArrayList<PasswordItem> titleItems = new ArrayList<PasswordItem>();
			titleItems.add(detailsItem);
			itemGroups.put(0, titleItems);
			itemGroups.put(1, passwords);
			rebuildColumns();
		}
		
		ViewGroup.LayoutParams layoutParams = backText.getLayoutParams();
		if (editMode) {
			shareButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			moveButton.setVisibility(View.GONE);
			addGroupButton.setVisibility(View.VISIBLE);
			if (detailsItem.itemId < 0) {
				photoGallery.setVisibility(View.GONE);
			} else {
				photoGallery.setVisibility(View.VISIBLE);
			}
			photoAdapter.notifyDataSetChanged();
			photoGallery.requestLayout();
			lineImage1.setVisibility(View.VISIBLE);
			lineImage2.setVisibility(View.VISIBLE);
			addPhotoLine5.setVisibility(View.GONE);
			createLayout.setVisibility(View.GONE);
			modifyLayout.setVisibility(View.GONE);
			// Edit mode and view mode use different left padding for the title row, and edit mode
			// widens the back view for its Cancel text.
			titleLayout.setPadding((int)(getResources().getDimension(R.dimen.space_15)), 0, (int)(getResources().getDimension(R.dimen.space_15)), 0);
			layoutParams.width = (int)(getResources().getDimension(R.dimen.space_58));
		} else {
			titleLayout.setPadding((int)(getResources().getDimension(R.dimen.space_5)), 0, (int)(getResources().getDimension(R.dimen.space_15)), 0);
			// The share button is hidden in the vault package.
			if (AppInstallUtil.isVaultPackage(this)) {
				shareButton.setVisibility(View.GONE);
			} else {
				shareButton.setVisibility(View.VISIBLE);
			}
			moveButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
			addGroupButton.setVisibility(View.GONE);
			if (null != photoPaths && photoPaths.size() > 0) {
				photoGallery.setVisibility(View.VISIBLE);
			} else {
				photoGallery.setVisibility(View.GONE);				
			}
			photoAdapter.notifyDataSetChanged();
			photoGallery.requestLayout();
			lineImage1.setVisibility(View.GONE);
			lineImage2.setVisibility(View.GONE);
			// Created and modified rows show only when those times are set; 0 means unset.
			addPhotoLine5.setVisibility(0 == detailsItem.createTime ? View.GONE : View.VISIBLE);
			createLayout.setVisibility(0 == detailsItem.createTime ? View.GONE : View.VISIBLE);
			modifyLayout.setVisibility(0 == detailsItem.modifyTime ? View.GONE : View.VISIBLE);
		}
		createValueEdit.setText(detailsItem.getCreateTimeText());
		modifyValueEdit.setText(detailsItem.getModifyTimeText());

		String[] times = getResources().getStringArray(R.array.password_time);
		createNameEdit.setText(times[0]);
		modifyNameEdit.setText(times[1]);
		// Only a saved entry switches the heading to the details title.
		if (0 != detailsItem.createTime) {
			titleText.setText(R.string.pwd_detail);
		}
	}

	public final boolean savePhotoFromAlbum(AlbumData albumData){
        // Imports one hidden-album photo: fresh temp paths replace the static mediaPaths, a
        // thumbnail is written, then the photo is saved. The caller reads the saved path from
        // mediaPaths.voicePath afterwards, so no other import may run in between.
        String titlePath = albumData.title;
        mediaPaths = new MediaPaths();
        mediaPaths.prepareTempPaths();
        PhotoUtil.sendThumbnailPhoto(titlePath, UserSession.getInstance().getCurrentUserId(), mediaPaths);
        return PhotoUtil.saveCapturedPhoto(screenLong, screenShort, UserSession.getInstance().getCurrentUserId(), mediaPaths, false);
    }
	
	public final void toggleEditMode(View view) {
		// Sets the title bar for the mode being entered, then flips editMode: leaving edit mode
		// brings back the arrow and Edit label and hides add-photo; entering shows Cancel, the
		// done button and add-photo.
		if (editMode) {
			resizeBackButton();
			backText.setBackgroundResource(R.drawable.cysano_back_btn);
			backText.setText(null);
			rightText.setText(R.string.pwd_edit);
			rightText.setBackgroundDrawable(null);
			addPhotoButton.setVisibility(View.GONE);
		} else {
			backText.setBackgroundDrawable(null);
			backText.setText(R.string.cancel);
			rightText.setBackgroundResource(R.drawable.new_bt_done);
			rightText.setText(null);
			addPhotoButton.setVisibility(View.VISIBLE);
		}

		editMode = !editMode;
	}

	public final void moveItem() {
		// Opens the manager in move mode for this entry; on RESULT_OK, request 10 passes that
		// result up and closes.
		Intent intent = new Intent(PasswordDetalisActivity.this, PasswordManagerActivity.class);
		intent.putExtra("isFromPasswordMove", true);
		intent.putExtra("childId", detailsItem.itemId);
		startActivityForResult(intent, 10);
	}
	
	public final void shareItem() {
		// The share text is built here only to stop an empty share; onActivityResult builds it
		// again once a friend is chosen.
		String shareCode = buildShareCode();
		if (isBlank(shareCode)) {
			return;
		}

		Intent intent = new Intent(PasswordDetalisActivity.this, MsgChooseFriendActivity.class);
		intent.putExtra("from", "PasswordDetalisActivity");
		startActivityForResult(intent, 3);
	}

	public void addPhoto(final int childId){
		// Permission comes first, and when granted the callback calls addPhoto again. A 700 ms
		// debounce drops repeat taps, and at 10 photos a message replaces the picker.
		if (!checkAndRequestPermissions("PasswordDetailsActivityAddPhoto", "camera", true,
				new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionManager.ResultCallback() {
					@Override
					public void onAllowed(PermissionManager.RequestResult requestResult) {
						addPhoto(childId);
					}

					@Override
					public void onDenied(PermissionManager.RequestResult requestResult, boolean b) {

					}
				})) {
			return;
		}

		if (ClickDebounce.isRepeatClick(700)) {
			return;
		}
		
		if (photoPaths.size() >= 10) {
			showMessage(getResources().getString(R.string.password_most_photo_nums));
		}  else {
			Intent intent = new Intent(PasswordDetalisActivity.this, PasswordAddPhotoActivity.class);
			startActivityForResult(intent, 5);
		}
	}

	public final void togglePasswordVisibility(View v) {
		// The icon's tag "group_row" finds the row. In edit mode a blank password opens
		// PasswordCreateActivity as request 1; otherwise the field toggles between masked and
		// visible text, and in view mode it is enabled only while visible.
		String groupIndex = (String) v.getTag();
		String[] indices = groupIndex.split("_");
		ArrayList<PasswordItem> passwords = itemGroups.get(Integer.parseInt(indices[0]));
		PasswordItem item = passwords.get(Integer.parseInt(indices[1]));
		
		if (editMode) {
			if (isBlank(item.account)) {
				Intent intent = new Intent(PasswordDetalisActivity.this, PasswordCreateActivity.class);
				intent.putExtra("item", item);
				intent.putExtra("groupId", Integer.parseInt(indices[0]));
				intent.putExtra("index", Integer.parseInt(indices[1]));
				startActivityForResult(intent, 1);
			} else {
				// The value field is taken as the icon's first sibling in the row layout.
				EditText valueEdit = (EditText) ((ViewGroup) v.getParent()).getChildAt(0);
				if (valueEdit.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
					// 设置成密码显示状态
					valueEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					valueEdit.setSelection(valueEdit.length());
					v.setBackgroundResource(R.drawable.mima_xianshi);
				} else {
					// 设置成明文显示状态
					valueEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					valueEdit.setSelection(valueEdit.length());
					v.setBackgroundResource(R.drawable.mima_buxianshi);
					valueEdit.setSingleLine(false);
				}
			}
		} else {
			if (!isBlank(item.account)) {
				EditText valueEdit = (EditText) ((ViewGroup) v.getParent()).getChildAt(0);
				if (valueEdit.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
					// 设置成密码显示状态
					valueEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					valueEdit.setSelection(valueEdit.length());
					v.setBackgroundResource(R.drawable.mima_xianshi);
					valueEdit.setEnabled(false);
				} else {
					valueEdit.setEnabled(true);
					// 设置成明文显示状态
					valueEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					valueEdit.setSelection(valueEdit.length());
					v.setBackgroundResource(R.drawable.mima_buxianshi);
					valueEdit.setSingleLine(false);
				}
			}
		}
	}
	
	public void onPhotoClick(int position){
		// A position past the last photo is the add tile; a real photo opens the viewer with the
		// full list, and a deletion there returns through request 9.
		if (position >= photoPaths.size()) {
			addPhoto(detailsItem.itemId);
		} else {
			String path = photoPaths.get(position);
	        Intent intent = new Intent(PasswordDetalisActivity.this,SelectSendSinglePhotoActivity.class);
	        intent.putExtra("pos",position);
	        intent.putExtra("imgurl",path);
	        intent.putExtra("phototype", 3);
	        Bundle data = new Bundle();
	        data.putSerializable("albumData", photoPaths);
	        intent.putExtras(data);
	        startActivityForResult(intent, 9);
		}
	}
	
	public void removePhoto(int position){
		// Removes only from the in-memory list; the stored list changes when saveItem calls
		// updatePhotoPaths.
		if (position >= photoPaths.size()) {
			addPhoto(detailsItem.itemId);
		} else {
			photoPaths.remove(position);
			photoAdapter.notifyDataSetChanged();
			photoGallery.requestLayout();
		}
	}
	
	public final void removeEmptyFields() {
		// Rows are counted across groups in key order and the first defaultColumns.length rows
		// (title plus template rows) are always kept; any later row with a blank title or value is
		// removed, and groups left empty are dropped. With a 5-element template the first 5 rows
		// stay.
		int defaultLength = defaultColumns.length;
		Set<Integer> emptyGroups = new HashSet<Integer>();
		int index = 0;
		for (Map.Entry<Integer, ArrayList<PasswordItem>> entry : itemGroups.entrySet()) {
			ArrayList<PasswordItem> passwords = entry.getValue();
			ArrayList<PasswordItem> removeItems = new ArrayList<PasswordItem>();
			int size = passwords.size();
			for (int i = 0; i < size; ++i) {
				if (index < defaultLength) {
					++index;
					continue;
				}
				
				++index;
				PasswordItem item = passwords.get(i);
				if (isBlank(item.title) || isBlank(item.account)) {
					removeItems.add(item);
				}
			}
			passwords.removeAll(removeItems);
			removeItems.clear();

			if (passwords.isEmpty()) {
				emptyGroups.add(entry.getKey());
			}
		}

		// Groups are removed after the loop because removing from the TreeMap during entrySet
		// iteration would throw ConcurrentModificationException.
		for (int group : emptyGroups) {
			itemGroups.remove(group);
		}
	}

	public final ArrayList<PasswordItem> buildItemsFromDefaults() {
		// Turns each template column after the id into a row. The suffix after the underscore
		// picks the kind, case-insensitively: d date, p password, h numeric, w web link. lockLevel
		// and defaultIndex record the column position so the name watcher can tell whether the
		// label was renamed, and a null template gives an empty list.
		ArrayList<PasswordItem> items = new ArrayList<PasswordItem>();
		if(null != defaultColumns) {
			for(int i=1;i<defaultColumns.length;i++) {
				PasswordItem item = new PasswordItem();
				String[] temps = defaultColumns[i].split("_");
				// A label without a suffix is used whole; a label with more than one underscore
				// gets no title.
				if ( 1 == temps.length) {
					item.title = defaultColumns[i];
				} else  if ( 2== temps.length ){
					item.title = temps[0];
					
					if ("d".equalsIgnoreCase(temps[1])) {
						item.syncState = 1;
					} else if ("p".equalsIgnoreCase(temps[1])) {
						item.saveFlag = 1;
					} else if ("h".equalsIgnoreCase(temps[1])) {
						item.sortIndex = 1;
					} else if ("w".equalsIgnoreCase(temps[1])) {
						item.usageCount = 1;
					}
				}
				
				
				// Only the first template row is prefilled, with the incoming account text.
				if (1 == i) {
					item.account = originalValue;
				}

				item.lockLevel = i;
				item.defaultIndex = item.lockLevel;

				items.add(item);
			}
		}
		
		return items;
	}
	
	public final void setupEditField(final PasswordItem item, final EditText editText) {
		// Only view mode changes anything. Date fields are disabled and link fields left alone,
		// both returning early; password fields are disabled, other fields reject edits through a
		// filter, and all but date and link fields get listeners that hide the keyboard.
		if(!editMode) {
			if(item.syncState == 1) {
				editText.setEnabled(false);
				return;
			}
			if(item.usageCount == 1) {
				return;
			}
			if (item.saveFlag == 1) {
				editText.setEnabled(false);
			} else {
				// The title field keeps its text input type; other fields become numeric in view
				// mode.
				if (editText != titleValueEdit) {
					editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				}
				editText.setSingleLine(false);
				editText.setFilters(new InputFilter[] { new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
						// Undoes deletions and drops typed input
						return source.length() < 1 ? dest.subSequence(dstart, dend) : "";
					}
				} });
			}

			editText.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false lets the field's own touch handling run after the keyboard
					// is hidden.
					TelviVexUtil.hideKeyboard(PasswordDetalisActivity.this, v);
					editText.setCursorVisible(false);
					return false;
				}
			});

			editText.setOnFocusChangeListener(new ShowKeyboardOnFocus(this, editText));
			editText.setOnClickListener(new ShowKeyboardOnClick(this, editText));
		}
	}
		
	public final void setupDateField(final EditText editText) {
		// A finger lift opens a wheel date picker seeded with the current date and sets the tag to
		// "1", and returning true consumes every touch so the keyboard never opens from this
		// field. Losing focus clears the tag.
		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					editText.setTag("1");
					TelviVexUtil.hideKeyboard(PasswordDetalisActivity.this, v);
					Calendar calendar = Calendar.getInstance();
					pickedYear = calendar.get(Calendar.YEAR);
					pickedMonth = calendar.get(Calendar.MONTH);
					pickedDay = calendar.get(Calendar.DAY_OF_MONTH);
					
					WheelDatePickerDialog dialog = new WheelDatePickerDialog(PasswordDetalisActivity.this, pickedYear, pickedMonth, pickedDay, new WheelDatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(int year, int month, int day) {
							// Only a valid day is written, as year-month-day joined by hyphens
							// with no zero padding; an invalid choice leaves the old text.
							if(isValidDate(year, month, day)) {
								editText.setText(year + "-" + month + "-" + day);
							}
						}
					});
					
					dialog.show();
				}
				
				return true;
			}
		});
		
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					editText.setCursorVisible(false);
					TelviVexUtil.hideKeyboard(PasswordDetalisActivity.this, v);
				} else {
					editText.setTag(null);
				}
			}
		});
	}

	public final boolean isValidDate(int year, int month, int day) {
		// Checks only the day's upper bound. 31-day months always pass, 30-day months reject day
		// 31, and every other month number uses February's limit: 29 in a leap year and 28
		// otherwise. A year divisible by 100 but not 400, such as 1900, gets 28, and month is
		// matched as 1 to 12 through the name lists.
		boolean isValid = true;
		if(longMonthList.contains(String.valueOf(month))) {
			isValid = true;
		} else if(shortMonthList.contains(String.valueOf(month))) {
			if(day > 30) {
				isValid = false;
			}
		} else {
			if((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)) {
				if(day > 29) {
					isValid = false;
				}
			} else {
				if(day > 28) {
					isValid = false;
				}
			}
		}
		
		return isValid;
	}
	
	public final void bindTextWatcher(final PasswordItem detailItem, final EditText editText, final boolean isName, final boolean isSecret, final boolean useDefaults) {
		// Keeps a row in step with its field. In view mode it returns without the edit watcher; a
		// value field there gets a watcher that changes nothing on the row. In edit mode a name
		// field updates title and lockLevel and a value field updates account.
		if(!editMode) {
				if (!isName) {
					editText.addTextChangedListener(new TextWatcher() {
						private String previousText;
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {						
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							previousText = s.toString();
						}
						
						@Override
						public void afterTextChanged(Editable s) {
							if (s.toString().equals(previousText)) {
								return;
							}
						}
					});
				}

				return;
		}

		TextWatcher watcher = new TextWatcher() {
			private String previousText;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				previousText = s.toString();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (isName) {
					detailItem.title = s.toString();
					try {
		        		String[] columns = useDefaults ? defaultColumns : getResources().getStringArray(R.array.password_columns);
						// A name equal to the label of the column entry at defaultIndex keeps the
						// row linked to that built-in label. Any other name, or an index out of
						// range, makes the row custom (-1).
						if (detailItem.title.trim().equals(columns[detailItem.defaultIndex].split("_")[0])) {
						    detailItem.lockLevel = detailItem.defaultIndex;
						} else {
						    detailItem.lockLevel = -1;
						}
					} catch (Exception e) {
						e.printStackTrace();
						detailItem.lockLevel = -1;
					}
			    } else {
					// For date, secret and numeric rows, a change that brings in a non-ASCII
					// character is replaced by the text from before the change.
					if(detailItem.syncState == 1 || isSecret) {
						if (s.toString().equals(previousText)) {
							return;
						} else if (isNonAscii(s.toString())){
							// s.replace re-enters this watcher, which stores the restored text;
							// the outer call then stores the same text.
							s.replace(0, s.length(), previousText);
						}
					} else if (detailItem.sortIndex == 1) {
						if (s.toString().equals(previousText)) {
							return;
						} else if (isNonAscii(s.toString())){
							s.replace(0, s.length(), previousText);
						}
					}

					detailItem.account = s.toString();
				}

				// The key icon is updated only for secret fields: a blank value shows it with the
				// create icon, while any value hides it.
				View v = ((ViewGroup) editText.getParent()).findViewById(R.id.iv_password);
				if(isSecret) {
					if (isBlank(s.toString())) {
						v.setVisibility(View.VISIBLE);
						v.setBackgroundResource(R.drawable.icon_password);
					} else {
						v.setVisibility(View.GONE);
						if (editText.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
							v.setBackgroundResource(R.drawable.mima_buxianshi);
						} else {
							v.setBackgroundResource(R.drawable.mima_xianshi);
						}
					}
				}
			}
		};
		if (editText == titleValueEdit) {
			titleWatcher = watcher;
		}
		editText.addTextChangedListener(watcher);
	}

	
	public final void openAddColumns(int groupId, boolean isNewGroup) {
		// The result comes back as request 2, carrying the new row with the same groupId and
		// isNewGroup extras.
		Intent intent = new Intent(PasswordDetalisActivity.this, PasswordAddColumnsActivity.class);
		intent.putExtra("groupId", groupId);
		intent.putExtra("isNewGroup", isNewGroup);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent, 2);
	}

	public final void resizeBackButton() {
		// Shrinks the back view to the arrow icon's size and centers it; called when leaving edit
		// mode, where the Cancel text had a wider box.
		final int height = this.getResources().getDimensionPixelSize(R.dimen.space_20);
		final int width = this.getResources().getDimensionPixelSize(R.dimen.space_11);
		final RelativeLayout.LayoutParams backParam = new RelativeLayout.LayoutParams(width, height);
		backParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		backText.setLayoutParams(backParam);
	}
	
	public final void setupTitleField() {
		// In edit mode the title takes focus with the cursor at the end, the view-mode listeners
		// are removed and the clear button empties the field; in view mode focus is dropped and
		// the button hidden.
		View view = ((ViewGroup) titleValueEdit.getParent()).findViewById(R.id.iv_delete);
		if(editMode) {
			titleValueEdit.requestFocus();
			titleValueEdit.setCursorVisible(true);
			titleValueEdit.setSelection(titleValueEdit.length());
			titleValueEdit.setOnFocusChangeListener(null);
			titleValueEdit.setOnTouchListener(null);
			titleValueEdit.setOnClickListener(null);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					titleValueEdit.setText(null);
				}
			});

			view.setVisibility(View.VISIBLE);
		} else {
			titleValueEdit.clearFocus();
			view.setVisibility(View.GONE);
		}		
	}

	public final void showDeleteMenu() {
		// The dialog is built once and reused; later taps toggle it.
		if (null != menuDialog) {
			menuDialog.toggleShowing();
		} else {
			menuDialog = new ListMenuDialog(this, new DeleteListener());
			menuDialog.setItems(getResources().getStringArray(R.array.password_delete));
			menuDialog.show();
		}
	}
	
	public final void saveItem() {
		// dataChanged stops refreshViews from reseeding the saved groups; rows are written before
		// photo paths, both under detailsItem.itemId.
		dataChanged = true;
		resultChanged = true;
		Logger.logInfo("PasswordDetalisActivity", " save == detailsItem.id:" + detailsItem.itemId + " detailsItem.detailsItem : "
				+ detailsItem.category);
		PasswordTableOperation.insertPasswordDetails(itemGroups, detailsItem, this);
		PasswordTableOperation.updatePhotoPaths(detailsItem.itemId, photoPaths, this);
	}

	@Override
	public void finish() {
		// forceFinish skips everything else. Otherwise an entry opened in view mode gets its time
		// updated unless it was just deleted, and any change sets RESULT_OK for the caller.
		if (forceFinish) {
			super.finish();
			return;
		}
		
		if (!deleting) {
			if (!getIntent().getBooleanExtra("isEdit", false) && null != detailsItem) {
				Logger.logInfo("PasswordDetalisActivity", " updatePasswordChildTime == detailsItem.id:" + detailsItem.itemId + " : detailsItem.parentId"
						+ detailsItem.category);
				PasswordTableOperation.updatePasswordChildTime(detailsItem.itemId, this);
				resultChanged = true;
			}
		}

		if (resultChanged) {
			setResult(RESULT_OK, new Intent());
		}
		super.finish();
	}

	@SuppressWarnings("deprecation")
	public final void chooseHiddenPhoto(){
		// Opens the album picker for hidden photos with the current photo count; results come back
		// as request 8. Without media permission only an information dialog is shown.
		if (AlbumDataTableOperation.hasMediaPermission(this)) {
			Intent it = new Intent();
			it.putExtra("chat","chat");
			it.putExtra("currentId","hidden");
			it.putExtra("currentnums",photoPaths.size());
			it.putExtra("selecttype","passwordhidden");
			it.setClass(this, AlbumsActivity1.class);
			startActivityForResult(it, 8);
		} else {
			Logger.logInfo("PasswordDetalisActivity", "Photos in system album is empty");
			MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(R.string.info);
			dialog.setMessage(R.string.Key_5045_no_photo_album);
			dialog.setSingleButton(R.string.ok, null);
			dialog.show();
		}
	}
	
	@SuppressWarnings("deprecation")
	public final void choosePhoto(){
		// Same as chooseHiddenPhoto but for system photos, with results as request 7.
		if (AlbumDataTableOperation.hasMediaPermission(this)) {
			Intent it = new Intent();
			it.putExtra("chat","chat");
			it.putExtra("currentId","hidden");
			it.putExtra("currentnums",photoPaths.size());
			it.putExtra("selecttype","passwordsystem");
			it.setClass(this, AlbumsActivity1.class);
			startActivityForResult(it, 7);
		} else {
			Logger.logInfo("PasswordDetalisActivity", "Photos in system album is empty");
			MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(R.string.info);
			dialog.setMessage(R.string.Key_5045_no_photo_album);
			dialog.setSingleButton(R.string.ok, null);
			dialog.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Request codes: 1 password create, 2 add column, 3 friend chosen for share, 4 share sent,
		// 5 add-photo menu, 6 camera, 7 system album, 8 hidden album, 9 photo viewer, 10 move.
		// Codes 4 to 9 return inside the switch; the rest reach the shared part below, which runs
		// only for RESULT_OK with data.
		switch (requestCode) {
			case 5:{
				if(resultCode == RESULT_OK){
					String flag = data.getStringExtra("result");
					if("takePhoto".equals(flag)){
						// Cleared before the camera starts and set back when request 6 returns.
						ShakeLockouter.needLockInBg = false;
						mediaPaths = PhotoUtil.launchCameraAltPath(this,6);
					}else if("choosePhoto".equals(flag)){
						choosePhoto();
					}else if("chooseHiddenPhoto".equals(flag)){
						chooseHiddenPhoto();
					}
				}
				return;
			}
			case 6:{
				ShakeLockouter.needLockInBg = true;
				if(resultCode == RESULT_OK){
					if (mediaPaths != null) {
						// The saved photo's path is read from mediaPaths.voicePath afterwards.
						boolean isValid = PhotoUtil.saveCapturedPhoto(screenLong,screenShort,UserSession.getInstance().getCurrentUserId(),mediaPaths,true);
						Logger.logInfo("PasswordDetalisActivity", "Taking photo,then save photo isValid = " + isValid);
						if (isValid) {
				        	String audioPath = mediaPaths.voicePath;
				        	photoPaths.add(audioPath);
				        	if (photoPaths.size() > 0) {
				    			photoGallery.setVisibility(View.VISIBLE);
				    		}
				        	photoAdapter.notifyDataSetChanged();
				        	photoGallery.requestLayout();
						}else{
					        Logger.logInfo("PasswordDetalisActivity", "Taking photo failed resultCode = " + resultCode);
							Toast.makeText(this, R.string.chat_send_photo_fail, Toast.LENGTH_SHORT).show();
						}
					}
				}
				return;
			}

			case 7:{//from album
				if(resultCode == RESULT_OK){
					Bundle bundle = data.getExtras();
		            ArrayList<VisibleAlbumData> albumData = bundle.getParcelableArrayList("datas");
                    // Each picked photo gets its own MediaPaths, and the thread keeps its own
                    // paths, so later iterations replacing mediaPaths do not change which file it
                    // encrypts.
                    for (VisibleAlbumData item : albumData) {
                        if(item != null){
                            final String videoDirPath = item.path;
                            final MediaPaths paths = new MediaPaths();
                            paths.prepareTempPaths();
                            paths.videoDirPath = videoDirPath;
                            mediaPaths = paths;
                            boolean isValid = PhotoUtil.saveCapturedPhoto(screenLong,screenShort,UserSession.getInstance().getCurrentUserId(),mediaPaths,false);
                            Logger.logInfo("PasswordDetalisActivity", "choose sysphoto, then save photo isValid = " + isValid);
                            if(isValid){
                                String audioPath = mediaPaths.voicePath;
                                photoPaths.add(audioPath);
                                if (photoPaths.size() > 0) {
                                    photoGallery.setVisibility(View.VISIBLE);
                                    addPhotoLine4.setVisibility(View.GONE);
                                    addPhotoLine5.setVisibility(View.GONE);
                                }
                                new Thread() {
                                    @Override
                                    public void run() {
                                        LocalCrypto localCrypto = new LocalCrypto();
                                        MediaPaths current = paths;
                                        // Encryption runs off the UI thread from the picked file
                                        // to the temp audioPath; the path is already in the list
                                        // before it finishes.
                                        localCrypto.encryptFileToPath(current.videoDirPath, current.audioPath, UserSession.getInstance().getCurrentUserId());
                                    }
                                }.start();
                            }else{
                                Logger.logInfo("PasswordDetalisActivity", "choose photo failed resultCode = " + resultCode);
					    	    Toast.makeText(this, R.string.chat_send_photo_fail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
					photoAdapter.notifyDataSetChanged();
					photoGallery.requestLayout();
				}
				return;
			}
			case 8:{
				if(resultCode == RESULT_OK) {
					Bundle bundle = data.getExtras();
					ArrayList<AlbumData> albumData = bundle.getParcelableArrayList("datas");
					for (AlbumData item : albumData) {
						if (item != null) {
							boolean couldEncrypt = savePhotoFromAlbum(item);
							Logger.logInfo("PasswordDetalisActivity", "choose sysphoto, then save photo isValid = " + couldEncrypt);
							if (couldEncrypt) {
								String audioPath = mediaPaths.voicePath;
								photoPaths.add(audioPath);
								if (photoPaths.size() > 0) {
									photoGallery.setVisibility(View.VISIBLE);
									addPhotoLine4.setVisibility(View.GONE);
									addPhotoLine5.setVisibility(View.GONE);
								}
							} else {
								Logger.logInfo("PasswordDetalisActivity", "choose photo failed resultCode = " + resultCode);
								Toast.makeText(this, R.string.chat_send_photo_fail, Toast.LENGTH_SHORT).show();
							}
						}
					}
					photoAdapter.notifyDataSetChanged();
					photoGallery.requestLayout();
				}
				return;
			}
			case 9:{
				if(resultCode == RESULT_OK){
					// pos comes back as a string; if it does not parse, position stays -1 and
					// nothing is removed.
					String pos = data.getStringExtra("pos");
					int position=-1;
					try{
						position = Integer.valueOf(pos);
					}catch(Exception ex){

					}

					if (photoPaths.size() > 0 && position>=0) {
						photoPaths.remove(position);
					}
					if (photoPaths.size() > 0) {
						photoGallery.setVisibility(View.VISIBLE);
						addPhotoLine4.setVisibility(View.GONE);
						addPhotoLine5.setVisibility(View.GONE);
					}
					photoAdapter.notifyDataSetChanged();
					photoGallery.requestLayout();
				}
				return;
			}
			case 4:{
				// After a share is sent the manager screen comes to the top, clearing screens
				// above it, and this one closes.
				Intent i = new Intent(PasswordDetalisActivity.this, PasswordManagerActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
				return;
			}

			case 10: {
				if(resultCode == RESULT_OK) {
					// Passes the move result up and closes with forceFinish so finish does not
					// overwrite it.
					setResult(RESULT_OK, data);
					forceFinish = true;
					finish();
				}
				break;
			}

			default:
				break;
		}


		Logger.logInfo("PasswordDetalisActivity", " onActivityResult == data== null : " + (data == null));
		if (resultCode == RESULT_OK && null != data) {
			dataChanged = true;
			PasswordItem item = data.getParcelableExtra("item");
			if (null != item) {
				// The returned row's label index becomes its default, so the name watcher compares
				// against it.
				item.defaultIndex = item.lockLevel;
			}

            if(requestCode == 2){
                // isNewGroup puts the row in a fresh group at groupId; otherwise it is appended to
                // that group, which must already exist.
                if (data.getBooleanExtra("isNewGroup", false)) {
                    ArrayList<PasswordItem> nesItemGroups = new ArrayList<PasswordItem>();
                    nesItemGroups.add(item);
                    itemGroups.put(data.getIntExtra("groupId", 1), nesItemGroups);
                } else {
                    ArrayList<PasswordItem> itemGroups = this.itemGroups.get(data.getIntExtra("groupId", 1));
                    itemGroups.add(item);
                }
            } else if(requestCode == 1) {
                ArrayList<PasswordItem> itemGroups = this.itemGroups.get(data.getIntExtra("groupId", 1));
                // Request 1 returns the generated password separately, and the row replaces the
                // one at the saved group and index.
                item.account = data.getStringExtra("password");

                itemGroups.set(data.getIntExtra("index", 0), item);
            } else if (requestCode == 3) {
                // The friend-picker result is reused as the chat intent, with share text and photo
                // list added; request 4 handles the return.
                data.setClass(this, ChatListViewActivity.class);
				data.putExtra("message_params_password_manager_share_type", "message_params_password_manager_share_type");
                int groupType = data.getIntExtra("groupType", 0);
                String groupId = data.getStringExtra("groupId");
                String groupName = data.getStringExtra("groupName");
					data.putExtra("groupType", groupType);
					data.putExtra("groupId", groupId);
					data.putExtra("groupName", groupName);
                data.putExtra("shareContent", buildShareCode());
					data.putParcelableArrayListExtra("datas", buildAlbumDataList());
                startActivityForResult(data, 4);
                return;
            }
            // Rebuilds the fields for every result that got this far, including requests 1 and 2.
            refreshViews();
		}
	}

	public final ArrayList<AlbumData> buildAlbumDataList() {
		// Wraps each photo path as an AlbumData whose title is the path, for the datas extra of
		// the chat intent.
		ArrayList<AlbumData> albumDataList = new ArrayList<AlbumData>();
		for (int i = 0; i < photoPaths.size(); i++) {
			AlbumData item = new AlbumData();
			item.title = photoPaths.get(i);

			albumDataList.add(item);
		}

		return albumDataList;
	}
	
	public final String buildShareCode() {
		// One "label : value" line per filled row. The first row overall is the title row and
		// comes from the title fields, not the item; later rows with a blank value are skipped and
		// a blank label prints as empty. The last newline is cut, and null means nothing was
		// written; e.g. title Bank and a row User=bob give the title label, " : Bank", a newline,
		// then "User : bob".
		boolean isFirst = true;
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<Integer, ArrayList<PasswordItem>> entry : itemGroups.entrySet()) {
			ArrayList<PasswordItem> passwords = entry.getValue();
			int size = passwords.size();
			for (int i = 0; i < size; ++i) {
				if (isFirst) {
					isFirst = false;
					if (!isBlank(titleValueEdit.getText().toString())) {
						builder.append(titleNameEdit.getText().toString());
						builder.append(" : ");
						builder.append(titleValueEdit.getText().toString());
						builder.append("\n");
					}
					continue;
				}
				
				PasswordItem item = passwords.get(i);
				if (isBlank(item.account)) {
					continue;
				}
				
				builder.append(isBlank(item.title) ? "" : item.title);
				builder.append(" : ");
				builder.append(item.account);
				builder.append("\n");
			}
		}

		if (builder.length() == 0) {
			return null;
		}
		
		Logger.logInfo("PasswordDetalisActivity", " buildShareCode == builder length:" + builder.length());
		builder.delete(builder.length() - 1, builder.length());
		return builder.toString();
	}
	
	public final boolean isBlank(String value) {
		// Null, empty and whitespace-only strings all count as blank.
		return ((null == value) || (0 == value.trim().length()));
	}

	public void showMessage(String msg) {
		// Non-cancelable dialog with a single button; addPhoto uses it for the photo limit.
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.activation_dialog_title);
		dialog.setMessageText(msg);
		dialog.setSingleButton(R.string.more_activity_rate_ok, null);
		dialog.setCancelable(false);
		dialog.show();
	}
	
	/**
	 * 对图片进行居中剪裁。
	 */
	public Bitmap cropBitmap(Bitmap input, int minSize) {
		// Returns a square from the middle of the bitmap, scaled up when its side is below
		// minSize. E.g. 300x500 gives a 300-pixel square starting 100 pixels down, scaled by 450 /
		// 300 = 1.5 for minSize 450, and a null input gives null.
		if (null == input) {
			return null;
		}
		
		final int width = input.getWidth();
		final int height = input.getHeight();
		int smallSize = width;
		int top = 0;
		int left = 0;
		if (height > width) {
			smallSize = width;
			left = (height - width) / 2;
			if (left < 0) {
				left = 0;
			}
		} else if (width > height) {
			smallSize = height;
			top = (width - height) / 2;
			if (top < 0) {	
				top = 0;
			}
		}

		final Matrix matrix = new Matrix();
		if (smallSize < minSize) {
			float scale = minSize * 1.0f / smallSize;
			matrix.postScale(scale, scale);
		} else {
			matrix.postScale(1, 1);
		}

		// createBitmap takes x then y, so top holds the horizontal offset and left the vertical
		// one.
		return Bitmap.createBitmap(input, top, left, smallSize, smallSize, matrix, true);
	}
	
	public final boolean isNonAscii(String str) {
		// Compares UTF-8 byte length with char count; a character outside ASCII takes more than
		// one byte, so "ab" gives 2 and 2 and returns false while "aé" gives 3 and 2 and returns
		// true.
		int ss, s1;
		try {
			ss = str.getBytes("UTF-8").length;
			s1 = str.length();
			return ss != s1;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return false;
	}
}
