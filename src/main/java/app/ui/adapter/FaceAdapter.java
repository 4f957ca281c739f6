/*
 * Shows one page of emoji faces in a grid and edits an EditText when a face is tapped. The
 * constructor builds every cell up front, sets its image from SmileyHelper tables and attaches a
 * click handler, so getView only returns the prebuilt view for a position. A face tap inserts the
 * face's six-character code at the cursor and rebuilds the text, so codes render as images through
 * buildFaceSpannable. The delete key removes either a whole code or a single character before the
 * cursor.
 */
package app.ui.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.chat.bottombar.ChatTabPanel;
import app.chat.util.SmileyHelper;

import ws.cysano.burnerline.R;

public class FaceAdapter extends BaseAdapter {
    public static final String TAG = FaceAdapter.class.getSimpleName();

    public Context context;
    public String[] faceNames;
    public View[] faceViews;
    public ImageView[] faceImageViews;
    public RelativeLayout[] faceRelativeLayouts;
    public EditText editText;
    public SmileyHelper faceResources;
    /**
     * Derived from screen height as 55 minus the rounded hundreds above 800; a height of 1280
     * gives 55 - round(4.8) = 50.
     */
    public float scale;
    public int width;
    public int height;
    public int columns;

    public FaceAdapter(Context context, EditText editText, String[] faceNames, int width, int height, int columns) {

        this.context = context;
        this.editText = editText;
        this.faceNames = faceNames;

        // SmileyHelper is initialised before its instance and static tables are read below.
        SmileyHelper.init(context);
        this.faceResources = SmileyHelper.getInstance();
        this.width = width;
        this.height = height;
        this.scale = 55 - Math.round((height - 800) / 100f);
        this.columns = columns;
        faceViews = new View[faceNames.length];
        faceRelativeLayouts = new RelativeLayout[faceNames.length];
        faceImageViews = new ImageView[faceNames.length];

        // A width of 720 gives 110 - 2 = 108. With scale 50 and height 1280, the height is 50/800
        // * 1280 = 80. Both values are written to the log.
        int relativeWidth = (int) (width / 6.5) - 2;
        int relativeHeight = (int) ((scale / 800f) * height);

        Log.i("ImageFaceAdapter", "relativeWidth = " + relativeWidth + " relativeHeight = " + relativeHeight + " sHeight = " + height);

        // A cell is created for every name, but only non-empty names get an image and a click
        // handler.
        for (int i = 0, nameLength = faceNames.length; i < faceNames.length; i++) {
            final String faceName = faceNames[i];
            faceViews[i] = LayoutInflater.from(this.context).inflate(R.layout.chat_face_image, null);

            faceRelativeLayouts[i] = (RelativeLayout) faceViews[i].findViewById(R.id.face_relativelayout);

            faceImageViews[i] = (ImageView) faceViews[i].findViewById(R.id.face_imageview);

            if (!"".equals(faceName)) {
                // A page whose size equals the compact size takes images from faceLayouts, and any
                // other page from faceLayoutsAlt. The index is the page size constant times
                // columns plus the cell position.
                if (ChatTabPanel.FACE_PAGE_SIZE_COMPACT == nameLength) {
                    this.faceImageViews[i].setImageResource(SmileyHelper.faceLayouts[ChatTabPanel.FACE_PAGE_SIZE_COMPACT * columns + i]);
                } else {
                    this.faceImageViews[i].setImageResource(SmileyHelper.faceLayoutsAlt[ChatTabPanel.FACE_PAGE_SIZE_WIDE * columns + i]);
                }

                faceRelativeLayouts[i].setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // A name containing delete acts as a backspace key.
                        if (faceName.contains("delete")) {
                            //当点击键盘上的删除键时
                            int selectionStart = editText.getSelectionStart();
                            Editable editable = editText.getText();
                            // Face codes are six characters long, so the six characters before the
                            // cursor are compared with every smiley code.
                            int begin = selectionStart - 6;
                            boolean isFace = false;

                            if (begin >= 0) {
                                String s = editable.subSequence(begin, selectionStart).toString();

                                for (String smileKey : SmileyHelper.smileyCodes) {
                                    if (s.equals(smileKey)) {
                                        isFace = true;

                                        break;
                                    }
                                }
                            }

                            // Nothing is deleted at the start of the text. Otherwise the whole
                            // code is removed when it matched, or else one character.
                            if (selectionStart > 0) {

                                if (isFace) {
                                    editable.delete(begin, selectionStart);
                                } else {
                                    editable.delete(selectionStart - 1, selectionStart);
                                }
                            }
                        } else {
                            //如果按的是表情键盘的其中一个按键，则获取该按键所表示的文字表情，并附加到输入框上
                            Editable text = editText.getEditableText();
                            int selectionStart = editText.getSelectionStart();

                            // getSelectionStart returns -1 when there is no cursor, and this guard
                            // skips the insert in that case.
                            if ((selectionStart >= 0) && (selectionStart <= text.length())) {
                                editText.getText().insert(selectionStart, faceName);
                                // setText replaces the content with a SpannableString of images,
                                // which resets the cursor. The cursor is therefore placed back 6
                                // characters after the point where the code was inserted.
                                editText.setText(buildFaceSpannable(editText.getText().toString()));
                                selectionStart += 6;
                                editText.setSelection(selectionStart);
                                editText.invalidate();
                            }
                        }
                    }
                });
            }
        }
    }

    //把文本中的表情代码替换为对应的表情图片
    public final SpannableString buildFaceSpannable(String input) {
        // Each search starts at i and finds the next backslash-u-e, then takes the six characters
        // from there and spans them with an ImageSpan if the map knows them. With a code at index
        // 2, the span covers 2 to 8 and the next search starts at 8. A code cut off at the end of
        // the string makes substring throw, which ends the scan.
        SpannableString spannableString = new SpannableString(input);

        int start = 0;
        int end = 0;

        for (int i = 0; i < input.length(); ++i) {
            start = input.indexOf("\\ue", i);
            end = start + 6;

            if (start == -1 || end == -1) {
                break;
            }

            try {
                String key = input.substring(start, end);

                // Unknown codes stay as plain text.
                if (key != null && SmileyHelper.smileyCodeMap.containsKey(key)) {
                    int resId = SmileyHelper.smileyCodeMap.get(key);
                    ImageSpan span = new ImageSpan(context, resId, DynamicDrawableSpan.ALIGN_BOTTOM);
                    spannableString.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            } catch (Exception e) {
                break;
            }

            // Together with the loop's ++i, this starts the next search right after the current
            // code.
            i = end - 1;
        }

        return spannableString;
    }

    @Override
    public int getCount() {
        return faceNames.length;
    }

    @Override
    public Object getItem(int position) {
        return faceNames[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the view built in the constructor and ignores convertView, so each position always
     * shows its own cell.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return faceViews[position];
    }
}
