/*
 * A full-screen, focusable popup over the host activity that searches chat group messages as the
 * user types. Each text change either shows results or returns to the hint view. In mode 1, a
 * background SearchTask queries the message table and fills a MessageAdapter. Any other mode shows
 * a suggestion adapter. The list, the empty view and the hint view are switched so that each state
 * method leaves exactly one of them visible. Opening through showAsDropDown centres the popup,
 * resets it to the hint and brings up the keyboard.
 */
package app.search.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chatgroup.ChatGroupMessageItem;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.message.list.MessageAdapter;
import app.imagecache.AsyncTaskBase;
import app.ui.pager.SearchResultAdapter;
import app.util.display.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;

public class SearchPopupWindow extends PopupWindow {
    //Used to search content;
    public EditText searchInput;
    //Used to close searchbox;
    public View cancelButton;
    //Used to show suggestions or search results;
    public RecyclerView resultList;
    //For Other wrapper;
    public View hintView, emptyView;

    //Change between suggestion and message search mode;
    public int mode=0;
    //Used to show suggestion in search mode;
    public SearchResultAdapter suggestAdapter;
    //Used to show search result and messages;

    public MessageAdapter messageAdapter;
    //Host context;
    public Context context;
    //Host activity window; its decor view anchors the popup;
    public final Window window;
    //Open keyboard asynchronously;
    public Handler handler = new Handler();
    //Common variables;
    public int popupWidth;

    public SearchPopupWindow(Context context) {
        super(context);
        this.context = context;
        // The context must be an Activity, since its window is taken by a cast; any other context
        // throws ClassCastException.
        window = ((Activity)this.context).getWindow();
        View view = LayoutInflater.from(this.context).inflate(R.layout.fragment_search_main_view, null);
        // Zero measure specs are UNSPECIFIED, so the view reports the width it wants. popupWidth
        // records that width, although the popup is later set to fill its parent.
        view.measure(0, 0);
        setContentView(view);
        // The transparent ColorDrawable background, together with the outside-touchable flag, lets
        // taps outside the content dismiss the popup.
        setBackgroundDrawable(new ColorDrawable());

        setFocusable(true);
        setOutsideTouchable(true);
        setTouchable(true);

        popupWidth = view.getMeasuredWidth();

        // Initialize controls and actions;
        bindViews(view);
        // Pans the window instead of resizing it when the keyboard opens, which keeps the input in
        // view.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Goes back to the hint view and raises the keyboard; text already typed is not cleared.
     */
    public void resetState() {
        showIdle();
        focusInput();
    }


    /**
     * Queries the message table off the main thread for the first keyword and hands the list to
     * the message adapter when it completes.
     */
    public class SearchTask extends AsyncTaskBase<String, Void, List<ChatGroupMessageItem>> {
        @Override
        public List<ChatGroupMessageItem> doInBackground(String... keywords) {
            return ChatGroupMessageTableOperation.searchChatGroupItems(context, keywords[0]);
        }

        @Override
        public void onPostExecute(List<ChatGroupMessageItem> result) {
            // A null result leaves the adapter and views unchanged. An empty list clears the rows
            // and swaps in the empty view, which showResults had hidden.
            if (result != null) {
                messageAdapter.setItems(result);
                if (result.size() == 0) {
                    showEmpty();
                }
            }
        }
    }

    public void bindViews(View view) {
        resultList  = (RecyclerView) view.findViewById(R.id.recyc_view);
        hintView    = view.findViewById(R.id.other_view);
        searchInput = (EditText) view.findViewById(R.id.content_view);
        emptyView   = view.findViewById(R.id.ll_empty);
        cancelButton= view.findViewById(R.id.cancle_view);

        resultList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // The list starts hidden, and showResults is the only place that makes it visible.
        resultList.setVisibility(View.INVISIBLE);
        bindListeners();
    }

    public final void runSearch() {
        // The adapter is built once, with select mode and this popup set before it is attached,
        // because its row views take both only when they are created.
        if (null == messageAdapter) {
            messageAdapter = new MessageAdapter(context);
            messageAdapter.setSelectMode(true);
            messageAdapter.setSearchPopup(this);
        }
        // The list may hold the suggestion adapter after a switch of mode.
        if (resultList.getAdapter() != messageAdapter) {
            resultList.setAdapter(messageAdapter);
        }

        // Each call starts a new task with the full current text, so typing three letters runs
        // three searches.
        final String keyword = searchInput.getText().toString();

        messageAdapter.setKeyword(keyword);
        new SearchTask().execute(new String[]{keyword});
    }

    @Override
    public void dismiss() {
        // Every close path, including the cancel button, also hides the keyboard.
        DisplayUtil.hideKeyboard(context);
        super.dismiss();
    }

    public void showResults() {
        // Mode 1 searches messages; any other value, including the default 0, shows the suggestion
        // adapter.
        if (1 == mode) {
            runSearch();
        } else {
            if (null == suggestAdapter) {
                suggestAdapter = new SearchResultAdapter(context);
            }
            if (resultList.getAdapter() != suggestAdapter) {
                resultList.setAdapter(suggestAdapter);
            }

            suggestAdapter.setKeyword(searchInput.getText().toString());

            List<String> results = new ArrayList<>();
            results.add("1234556");
            results.add("1234556");
            results.add("1234556");
            results.add("1234556");
            results.add("1234556");
            suggestAdapter.setItems(results);
        }

        // The list is shown at once, before a message search returns; SearchTask may then replace
        // it with the empty view.
        resultList.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.INVISIBLE);
        hintView.setVisibility(View.INVISIBLE);
    }

    public void showEmpty() {
        resultList.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.VISIBLE);
        hintView.setVisibility(View.INVISIBLE);
    }

    public void bindListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text of only whitespace counts as empty, so typing spaces keeps the hint view.
                if (s.toString().trim().length() > 0) {
                    showResults();
                } else {
                    showIdle();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void showIdle() {
        resultList.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.INVISIBLE);
        hintView.setVisibility(View.VISIBLE);
    }
    /**
     * The mode is only stored. It takes effect on the next text change and does not change the
     * list already shown.
     */
    public void setMode(int searchMode) {
        mode = searchMode;
    }

    public void focusInput() {
        // Waits 100 ms on the handler, which belongs to the thread that built the popup. A call
        // made right after showing therefore runs once the popup is on screen.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null == searchInput) {
                    return;
                }

                // requestFocus is queued on the input, so it runs after toggleKeyboard below has
                // already been called.
                searchInput.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null == searchInput) {
                            return;
                        }

                        searchInput.requestFocus();
                    }
                });
                DisplayUtil.toggleKeyboard(context, searchInput);
            }
        }, 100);
    }

    // For popup window;
    @Override
    public void showAsDropDown(View v) {
        // The anchor v is ignored: the popup is always centred on the host window's decor view,
        // then reset to the hint view with the keyboard up.
        showAtLocation(window.getDecorView(), Gravity.CENTER, 0, 0);
        resetState();
    }
}
