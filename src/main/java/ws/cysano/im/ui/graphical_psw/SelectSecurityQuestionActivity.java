/*
 * Lists the security questions from R.array.security_question_array with the caller's "index"
 * extra preselected. When a row is tapped, it returns that question's text and position as the
 * "question" and "index" extras.
 */
package ws.cysano.im.ui.graphical_psw;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import app.security.question.SecurityQuestionAdapter;
import app.util.ClickDebounce;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

public class SelectSecurityQuestionActivity extends BaseActivity implements View.OnClickListener {
	public StretchListView listView;

	public final void setupList() {
		SecurityQuestionAdapter adapter = new SecurityQuestionAdapter(R.array.security_question_array, this);
		adapter.setSelectedPosition(getIntent().getIntExtra("index", -1));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The question text is read from the tapped row's view, not from the array.
				TextView tv = (TextView) view.findViewById(R.id.text_view);
				String value = tv.getText().toString();
				// The launching Intent is reused as the result, so its incoming "index" extra is
				// overwritten with the tapped position.
				Intent intent = getIntent();
				intent.putExtra("question", value);
				intent.putExtra("index", position);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	public final void initViews() {
		listView = (StretchListView) findViewById(R.id.listview);
		listView.setDivider(null);
	}

	@Override
	public void onClick(View v) {
		if (ClickDebounce.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.common_title_back_rl:
			// This empty result carries no "question" extra, so SecurityQuestionActivity keeps its
			// current choice even though the code is RESULT_OK.
			setResult(RESULT_OK, new Intent());
			finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_security_question_layout);
		initViews();
		setupList();
		setCommonTitle(getString(R.string.shape_psw_select_security_question));
	}
}
