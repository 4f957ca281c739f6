/*
 * Feeds a ListView with note records and filters them by text. Two lists are kept: filteredNotes
 * is the full source that every filtering pass starts from, and notes is what getCount, getItem
 * and getView show. updateNotes resets both, while publishResults replaces only notes. Each row
 * shows a record's content as its title and its title field, read as a timestamp, formatted
 * relative to now. When a filter yields no rows the list is hidden and the empty view shown, and
 * this reverses when rows return.
 */
package app.notes.ui;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import app.chat.util.DateTimeUtils;
import j.a.a.g.model.RecordInfo;
import app.util.TextUtil;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ws.cysano.burnerline.R;

public class NoteListAdapter extends BaseAdapter implements Filterable {

    public Context context;
    public List<RecordInfo> notes;
    public List<RecordInfo> filteredNotes;
    public NoteFilter filter;

    public TextView emptyView;
    public ListView listView;

    public NoteListAdapter(Context context, List<RecordInfo> list, TextView emptyView, ListView listView) {
        this.context = context;
        this.emptyView = emptyView;
        this.listView = listView;
        // A non-null list is assigned to both fields directly, so later changes the caller makes
        // to it show up here; a null list becomes two separate empty lists.
        if (list != null) {
            this.notes = list;
            this.filteredNotes = list;
        } else {
            this.notes = new ArrayList<>();
            this.filteredNotes = new ArrayList<>();
        }
    }

    /**
     * Both fields now point at the new list, so an active filter is dropped until the filter runs
     * again; no change notification is sent from here.
     */
    public void updateNotes(List<RecordInfo> newNotes) {
        notes = newNotes;
        filteredNotes = newNotes;
    }

    @Override
    public int getCount() {
        return notes == null ? 0 : notes.size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new NoteFilter();
        return filter;
    }

    @Override
    public RecordInfo getItem(int i) {
        return notes.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        NoteViewHolder noteViewHolder;
        View noteView;
        // A fresh row is inflated and its two TextViews are cached in a holder on the row's tag; a
        // recycled row reuses that holder instead of looking the views up again.
        if (view == null) {
            noteViewHolder = new NoteViewHolder();
            noteView = LayoutInflater.from(context).inflate(R.layout.note_item, null);
            noteViewHolder.titleView = (TextView) noteView.findViewById(R.id.note_item_title);
            noteViewHolder.timeView = (TextView) noteView.findViewById(R.id.note_item_time);
            noteView.setTag(noteViewHolder);
        } else {
            noteView = view;
            noteViewHolder = (NoteViewHolder) noteView.getTag();
        }
        RecordInfo noteState = notes.get(i);
        noteViewHolder.titleView.setText(noteState.content);
        Log.d("NoteAdapter", "getView() | note.time:" + noteState.title);
        // The record's title field is treated as the timestamp string that formatTime expects.
        noteViewHolder.timeView.setText(formatTime(noteState.title));

        return noteView;
    }

    public class NoteViewHolder {
        public TextView titleView;
        public TextView timeView;
    }

    /**
     * Parsing through a ParsePosition reports a mismatch by returning null rather than throwing,
     * so callers must expect null.
     */
    public final Date parseDate(String time) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        ParsePosition pos = new ParsePosition(0);
        Date strtodate = formatter.parse(time, pos);

        return strtodate;
    }

    /**
     * For a "yyyy-MM-dd HH:mm:ss" string the result is characters 11 to 16 ("HH:mm") when the time
     * is today, a localized weekday when it falls in the current week, and otherwise the first 10
     * characters ("yyyy-MM-dd"). An unparseable string gives a null date whose getTime throws, and
     * that is caught, so the result stays "".
     */
    public final String formatTime(String time) {
        if (TextUtil.isEmpty(time)) {
            return "";
        }
        String result = "";
        try {
            Date today = new Date();
            Date then = parseDate(time);
            if (DateUtils.isToday(then.getTime())) {
                Log.d("NoteAdapter", "if(DateUtils.isToday(then.getTime()))");
                result = time.substring(11, 16).trim();
            } else if (DateTimeUtils.isSameWeek(today, then)) {
                Log.d("NoteAdapter", "if(DateUtil.isSameWeekDates(today, then))");
                result = DateTimeUtils.getLocalizedWeekday(time, context);
            } else {
                Log.d("NoteAdapter", "else");
                result = time.substring(0, 10);
            }
        } catch (Throwable e) {

        }

        return result;
    }

    public class NoteFilter extends Filter {

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            List<RecordInfo> tempList = new ArrayList<>();
            // An empty or null constraint passes the whole source list through as the same
            // instance.
            if (TextUtils.isEmpty(constraint)) {
                tempList = filteredNotes;
            } else {
                for (RecordInfo note : filteredNotes) {
                    String detail = note.detail;
                    // Matching is a case-sensitive substring test on the detail field, not on the
                    // content shown in the row; a null detail never matches.
                    if (detail != null && detail.contains(constraint)) {
                        tempList.add(note);
                    }
                }
            }
            FilterResults filterResults = new FilterResults();
            filterResults.values = tempList;
            filterResults.count = tempList.size();
            return filterResults;
        }

        @Override
        public void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Only the displayed list is replaced; filteredNotes keeps the full source for the
            // next pass.
            notes = (ArrayList<RecordInfo>) filterResults.values;
            if (filterResults.count > 0) {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }
}
