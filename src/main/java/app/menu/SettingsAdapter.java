/*
 * Backs a plain list view with an in-memory list of setting rows, each showing a title and an
 * optional subtitle. Rows are appended with addItem and dropped with clearItems; getView reuses a
 * passed-in row view or inflates a new one, then fills it from the item at that position.
 */
package app.menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.emw.arnix.R;

import java.util.ArrayList;

public class SettingsAdapter extends BaseAdapter {
    private ArrayList<SettingItem> items = new ArrayList<>();
    private Context context;

    public SettingsAdapter(Context context) {
        this.context = context;
    }

    public void addItem(SettingItem item) {
        items.add(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is only the position, not the item's itemId, so it changes when items are
        // cleared and added again.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = View.inflate(context, R.layout.item_setting, null);
        }

        SettingItem item = (SettingItem)getItem(i);

        TextView labelText = view.findViewById(R.id.label_text);
        TextView metaText = view.findViewById(R.id.meta_text);
        labelText.setText(item.title);

        // A null or empty subtitle hides the meta line with GONE so it takes no space; a reused
        // row is reset in both cases.
        if (item.subtitle != null && !item.subtitle.isEmpty()) {
            metaText.setText(item.subtitle);
            metaText.setVisibility(View.VISIBLE);
        } else {
            metaText.setVisibility(View.GONE);
        }

        return view;
    }

    public void clearItems() {
        items.clear();
    }

    public static class SettingItem {
        public int itemId;
        public String title;
        public String subtitle;

        public SettingItem(int itemId) {
            this.itemId = itemId;
        }
    };
}
