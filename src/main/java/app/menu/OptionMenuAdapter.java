package app.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.SettingsStore;
import app.device.ListItem;
import app.diagnostics.Converter;

import com.emw.arnix.R;
import com.lanvolio.standalone.view.swipe.SwipeListener;
import com.lanvolio.standalone.view.swipe.SwipeStateListener;

import java.util.ArrayList;
import java.util.List;

public class OptionMenuAdapter extends RecyclerView.Adapter<OptionMenuAdapter.OptionViewHolder> implements SwipeListener {
    private ArrayList<ListItem> allItems = new ArrayList<>();
    private ArrayList<ListItem> orderedItems = new ArrayList<>();
    private int hiddenCount = 0;

    private Context context = null;
    private OptionMenuListener listener = null;
    private String orderKey = null;
    private String countKey = null;

    public boolean editMode = false;

    public OptionMenuAdapter(Context context) {
        this.context = context;
    }

    public interface OptionMenuListener {
        void onItemMoved(int from, int to);
        void onItemClicked(int position);
        void onItemReleased(RecyclerView.ViewHolder viewHolder);
        void onDragStarted(RecyclerView.ViewHolder viewHolder);
    }

    /**
     * Clearing the keys makes reload a no-op until loadOrder is called again.
     */
    public void reset() {
        orderKey = null;
        countKey = null;
        allItems.clear();
        orderedItems.clear();
    }

    /**
     * Only items in orderedItems are considered, so items added after the last load or selectAll
     * are not counted.
     */
    public List<Integer> getShownIds() {
        List<Integer> result = new ArrayList<>();
        for (ListItem item : orderedItems)
            if (item.shown)
                result.add(item.id);
        return result;
    }

    /**
     * Shows every item, in insertion order, so none is hidden any more.
     */
    public void selectAll() {
        orderedItems.clear();
        hiddenCount = 0;
        for (ListItem item : allItems) {
            item.shown = true;
            orderedItems.add(item);
        }
    }

    /**
     * Writes the current order to the preferences under the keys from the last loadOrder call.
     * Items are stored as comma-separated ids with hidden ones first, and the count of hidden ones
     * is saved separately. For example, visible A(1) shown, B(2) hidden, C(3) shown saves "2,1,3"
     * with a count of 1.
     */
    public void saveOrder() {
        // Hidden items are stored first; their count is saved separately.
        ArrayList<ListItem> list = new ArrayList<>();

        int position = 0;
        for (ListItem item : orderedItems) {
            if (!item.shown) {
                list.add(item);
                ++position;
            }
        }

        for (ListItem item : orderedItems) {
            if (item.shown) {
                list.add(item);
            }
        }

        StringBuilder sb = new StringBuilder();
        for (ListItem item : list) {
            if (sb.length() > 0) sb.append(",");
            sb.append(item.id);
        }

        SharedPreferences prefs = SettingsStore.getPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(orderKey, sb.toString())
                .putInt(countKey, position)
                .apply();
    }

    public void reload() {
        if(orderKey != null && countKey != null)
            loadOrder(orderKey, countKey);
    }

    public void setListener(OptionMenuListener listener) {
        this.listener = listener;
    }

    public void addItems(List<ListItem> items) {
        allItems.addAll(items);
    }

    public void setItemSelected(int id, boolean selected) {
        for (ListItem item : allItems) {
            if (item.id == id) {
                item.checked = selected;
            }
        }
    }

    /**
     * Rebuilds orderedItems from the stored order. Shown ids come first, then the hideCount
     * leading ids at the end, marked hidden. With no stored order, or an order that parses
     * empty, every item is shown in insertion order and hiddenCount stays 0.
     */
    public void loadOrder(String orderKey, String countKey) {
        SharedPreferences prefs = SettingsStore.getPreferences(context);
        String idStr = prefs.getString(orderKey, null);
        int hideCount = prefs.getInt(countKey, 0);

        this.orderKey = orderKey;
        this.countKey = countKey;
        orderedItems.clear();
        hiddenCount = 0;
        List<Integer> orderList = Converter.parseIntList(idStr);
        if (orderList.isEmpty()) {
            orderedItems.addAll(allItems);
            return;
        }

        List<ListItem> allItemsTemp = new ArrayList<>(allItems);

        // Ids at positions from hideCount onward are the shown ones. Stored ids with no matching
        // item are skipped.
        for (int i = hideCount; i < orderList.size(); ++i) {
            for (int j = 0; j < allItemsTemp.size(); ++j) {
                ListItem item = allItemsTemp.get(j);
                if (item.id == orderList.get(i)) {
                    item.shown = true;
                    // The index steps back so the element shifted into slot j is not skipped.
                    // Removing the match also means an id repeated in the stored order is placed
                    // only once.
                    allItemsTemp.remove(j--);
                    orderedItems.add(item);
                }
            }
        }

        // The first hideCount stored ids are the hidden ones. They are appended after the shown
        // items, so hiddenCount counts the tail of orderedItems.
        for (int i = 0; i < hideCount; ++i) {
            for (int j = 0; j < allItemsTemp.size(); ++j) {
                ListItem item = allItemsTemp.get(j);
                if (item.id == orderList.get(i)) {
                    item.shown = false;
                    allItemsTemp.remove(j--);
                    orderedItems.add(item);
                    ++hiddenCount;
                }
            }
        }

        // Items missing from the stored order go before the hidden ones.
        for (ListItem item : allItemsTemp) {
            // Inserting at size minus hiddenCount keeps the hidden items as the tail that
            // getItemCount cuts off. Unlike SideMenuAdapter, the shown flag is left as it was.
            orderedItems.add(orderedItems.size() - hiddenCount, item);
        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public void onItemSwiped(int position) {

    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.item_option_menu, null);
        return new OptionViewHolder(view);
    }

    /**
     * In edit mode this changes savedEnabled, otherwise enabled. Every item with a matching id is
     * updated.
     */
    public void setItemEnabled(int id, boolean enabled) {
        for (ListItem item : allItems) {
            if (item.id == id) {
                if (editMode)
                    item.savedEnabled = enabled;
                else
                    item.enabled = enabled;
            }
        }
    }

    /**
     * Enabling saves the enabled flag into savedEnabled and then enables everything. Disabling
     * restores enabled from savedEnabled, so the two calls are meant to be paired.
     */
    public void setAllEnabled(boolean enable) {
        for (ListItem item : allItems) {
            if (enable) {
                item.savedEnabled = item.enabled;
                item.enabled = true;
            } else {
                item.enabled = item.savedEnabled;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Outside edit mode, the hidden tail of orderedItems is excluded from the list. In edit
        // mode every item is listed so it can be re-enabled.
        return orderedItems.size() - (editMode ? 0 : hiddenCount);
    }

    @Override
    public boolean onItemMoved(int from, int to) {
        // Removing and then inserting keeps every other item's relative order. from and to are
        // adapter positions, which line up with orderedItems because hidden items sit at the end.
        ListItem obj = orderedItems.remove(from);
        orderedItems.add(to, obj);
        notifyItemMoved(from, to);

        if (listener != null) {
            listener.onItemMoved(from, to);
        }

        return true;
    }

    @Override
    public void onBindViewHolder(OptionViewHolder holder, int position) {
        ListItem item = orderedItems.get(position);

        holder.nameText.setTag(item);
        holder.nameText.setText(item.title);
        holder.nameText.setEnabled(item.enabled);
        holder.nameText.setSelected(item.checked);
        holder.nameText.setOnClickListener(onItemClickListener);
        holder.visibilityIcon.setTag(item);
        holder.visibilityIcon.setOnClickListener(onVisibilityClickListener);

        if (editMode) {
            holder.visibilityIcon.setSelected(item.shown);
            holder.visibilityIcon.jumpDrawablesToCurrentState();
            holder.visibilityIcon.setVisibility(View.VISIBLE);
            holder.dragHandle.setVisibility(View.VISIBLE);
        } else {
            holder.visibilityIcon.setVisibility(View.GONE);
            holder.dragHandle.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // In edit mode, tapping the title toggles visibility through the sibling icon's own
            // listener, so both paths share one toggle.
            if (editMode) {
                ViewGroup parent = (ViewGroup)view.getParent();
                parent.findViewById(R.id.visiblility_icon)
                        .performClick();
            } else if (listener != null) {
                ListItem item = (ListItem)view.getTag();
                listener.onItemClicked(item.id);
            }
        }
    };

    private View.OnClickListener onVisibilityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ListItem item = (ListItem)view.getTag();
            if (item != null) {
                // The selected state of the icon mirrors shown, so the new shown value is the
                // inverse of the current selection.
                item.shown = !view.isSelected();
                view.setSelected(!view.isSelected());
            }
        }
    };

    class OptionViewHolder extends RecyclerView.ViewHolder implements SwipeStateListener {
        TextView nameText;
        ImageView visibilityIcon;
        ImageView dragHandle;

        private OptionViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.name_text);
            visibilityIcon = view.findViewById(R.id.visiblility_icon);
            dragHandle = view.findViewById(R.id.drag_handle);
            dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        // listener is not null-checked here, unlike in onCleared. Returning false
                        // leaves the touch event to other handlers.
                        listener.onDragStarted(OptionViewHolder.this);
                    }

                    return false;
                }
            });
        }

        @Override
        public void onSelected() {

        }

        @Override
        public void onCleared() {
            if (listener != null) {
                listener.onItemReleased(this);
            }
        }
    }
}
