/*
 * Drives a reorderable side menu in which each entry can be hidden. addItems collects entries in
 * allItems, and loadOrder or selectAll rebuilds orderedItems from them, keeping hidden entries as
 * a tail whose length is hiddenCount; saveOrder writes orderedItems back to the preferences.
 * getItemCount drops that tail outside edit mode, while in edit mode every entry is bound with a
 * visibility toggle and a drag handle. Drags arrive through onItemMoved and taps are forwarded to
 * the SideMenuListener. Until loadOrder or selectAll runs, orderedItems is empty and nothing is
 * listed.
 */
package app.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.config.SettingsStore;
import app.device.ListItem;
import app.diagnostics.Converter;
import app.diagnostics.DisplayInfo;
import app.config.Localizer;

import com.emw.arnix.R;
import com.lanvolio.standalone.view.swipe.SwipeListener;
import com.lanvolio.standalone.view.swipe.SwipeStateListener;

import java.util.ArrayList;
import java.util.List;

public class SideMenuAdapter extends RecyclerView.Adapter<SideMenuAdapter.SideMenuViewHolder> implements SwipeListener {
    private ArrayList<ListItem> allItems = new ArrayList<>();
    private ArrayList<ListItem> orderedItems = new ArrayList<>();
    /**
     * Set only by loadOrder and selectAll. Visibility toggles do not change it, so the tail that
     * getItemCount cuts off is the one from the last load.
     */
    private int hiddenCount = 0;

    private Context context = null;
    private SideMenuListener listener = null;

    /**
     * The adapter does not notify itself when this flag changes, so the caller has to rebind the
     * list for the new mode to show.
     */
    public boolean editMode = false;

    public SideMenuAdapter(Context context) {
        this.context = context;
    }

    /**
     * Marks every entry shown and lists them in insertion order. Nothing is written to the
     * preferences until saveOrder is called.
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
     * Same format as OptionMenuAdapter, but under the fixed keys "sideMenuOrder" and
     * "sideMenuHideCount". The hidden ids come first, and the count tells how many of them are
     * hidden.
     */
    public void saveOrder() {
        // Hidden items are stored first; their count is saved separately.
        ArrayList<ListItem> list = new ArrayList<>();

        // position ends up as the number of hidden entries, which is the count saved next to the
        // id string.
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

        // For example, orderedItems 5 shown, 7 hidden, 9 hidden gives "7,9,5" with a hide count of
        // 2.
        StringBuilder sb = new StringBuilder();
        for (ListItem item : list) {
            if (sb.length() > 0) sb.append(",");
            sb.append(item.id);
        }

        SharedPreferences prefs = SettingsStore.getPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        // apply writes asynchronously and does not report failure.
        edit.putString("sideMenuOrder", sb.toString())
                .putInt("sideMenuHideCount", position)
                .apply();
    }

    /**
     * Shown ids from position hideCount onward come first, in stored order, followed by the
     * first hideCount ids as a hidden tail. An empty or missing order shows every item.
     */
    public void loadOrder() {
        SharedPreferences prefs = SettingsStore.getPreferences(context);
        String idStr = prefs.getString("sideMenuOrder", null);
        // With no stored count, every stored id is treated as shown.
        int hideCount = prefs.getInt("sideMenuHideCount", 0);

        orderedItems.clear();
        hiddenCount = 0;
        List<Integer> orderList = Converter.parseIntList(idStr);
        // On this path the shown flags are left as they were, but with hiddenCount at 0 every
        // entry is still listed.
        if (orderList.isEmpty()) {
            orderedItems.addAll(allItems);
            return;
        }

        // Matched entries are removed from this copy, so a stored id that repeats matches nothing
        // the second time. Every entry sharing one id is taken at the first position where that id
        // appears.
        List<ListItem> allItemsTemp = new ArrayList<>(allItems);

        // Tracing "7,9,5" with hideCount 2: i=2 adds 5 as shown, then the loop below adds 7 and 9
        // as hidden, giving [5,7,9] with hiddenCount 2.
        for (int i = hideCount; i < orderList.size(); ++i) {
            for (int j = 0; j < allItemsTemp.size(); ++j) {
                ListItem item = allItemsTemp.get(j);
                if (item.id == orderList.get(i)) {
                    item.shown = true;
                    allItemsTemp.remove(j--);
                    orderedItems.add(item);
                }
            }
        }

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

        // Items missing from the stored order are shown, before the hidden ones.
        for (ListItem item : allItemsTemp) {
            // Items not found in the stored order are forced shown here, so newly added menu
            // entries appear.
            item.shown = true;
            // Continuing that example, a new entry 11 goes in at 3-2=1, giving [5,11,7,9], so the
            // hidden tail stays intact.
            orderedItems.add(orderedItems.size() - hiddenCount, item);
        }
    }

    /**
     * Despite its parameter name, onItemClicked receives the entry's id, taken from the tapped
     * view's tag.
     */
    public interface SideMenuListener {
        void onItemMoved(int from, int to);
        void onItemClicked(int position);
        void onItemReleased(RecyclerView.ViewHolder viewHolder);
        void onDragStarted(RecyclerView.ViewHolder viewHolder);
    }

    public void setListener(SideMenuListener listener) {
        this.listener = listener;
    }

    public void addItems(List<ListItem> items) {
        allItems.addAll(items);
    }

    @Override
    public int getItemCount() {
        return orderedItems.size() - (editMode ? 0 : hiddenCount);
    }

    @Override
    public SideMenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.item_side_menu, null);
        return new SideMenuViewHolder(view);
    }

    @Override
    public boolean onItemMoved(int from, int to) {
        // from and to are adapter positions. They match indexes in orderedItems because any hidden
        // entries sit after the listed ones.
        ListItem obj = orderedItems.remove(from);
        orderedItems.add(to, obj);
        notifyItemMoved(from, to);

        if (listener != null) {
            listener.onItemMoved(from, to);
        }

        return true;
    }

    /**
     * Returns false for ids that are not in orderedItems.
     */
    public boolean isItemShown(int id) {
        // Only the first entry with a matching id is checked.
        boolean shown = false;

        for (ListItem item : orderedItems) {
            if (item.id == id) {
                shown = item.shown;
                break;
            }
        }

        return shown;
    }

    @Override
    public void onBindViewHolder(SideMenuViewHolder holder, int position) {
        ListItem item = orderedItems.get(position);

        // The icon and the name carry the Integer id as their tag, while the visibility icon
        // carries the ListItem itself, and each click listener relies on that tag type.
        holder.icon.setTag(item.id);
        holder.icon.setImageResource(item.iconResId);
        holder.icon.setOnClickListener(iconClickListener);

        holder.nameText.setTag(item.id);
        holder.nameText.setText(item.title);
        holder.nameText.setOnClickListener(iconClickListener);

        holder.visibilityIcon.setTag(item);
        holder.visibilityIcon.setOnClickListener(visibilityClickListener);

        if (editMode) {
            holder.visibilityIcon.setSelected(item.shown);
            holder.visibilityIcon.jumpDrawablesToCurrentState();
            holder.visibilityIcon.setVisibility(View.VISIBLE);
            holder.dragHandle.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the icon's space, so the name text stays where it
            // was when switching modes.
            holder.icon.setVisibility(View.INVISIBLE);
        } else {
            holder.visibilityIcon.setVisibility(View.GONE);
            holder.dragHandle.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared by the icon and the name. In edit mode a tap is passed on to the visibility icon
     * found under the same parent, so the whole row toggles visibility.
     */
    private View.OnClickListener iconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (editMode) {
                ViewGroup parent = (ViewGroup)view.getParent();
                parent.findViewById(R.id.visiblility_icon)
                        .performClick();
            } else if (listener != null) {
                // Unboxes the Integer tag set in onBindViewHolder.
                int id = (int)view.getTag();
                listener.onItemClicked(id);
            }
        }
    };

    private View.OnClickListener visibilityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The visibility icon's tag is the ListItem itself, so shown is changed on the same
            // object that saveOrder later reads.
            ListItem item = (ListItem)view.getTag();
            if (item != null) {
                item.shown = !view.isSelected();
                view.setSelected(!view.isSelected());
            }

            // Scans all orderedItems after the toggle to check that at least one remains shown.
            boolean anyShown = false;
            for (ListItem oneItem : orderedItems) {
                if (oneItem.shown)
                    anyShown = true;
            }

            // At least one item must stay visible; otherwise undo the toggle.
            if (!anyShown) {
                // The toast text is looked up through Localizer by key.
                DisplayInfo.showToast(context,
                        Localizer.translate("l10n_empty_side_menu"),
                        Toast.LENGTH_SHORT);

                if (item != null) {
                    // Reverts by toggling once more, which restores both shown and the icon's
                    // selected state.
                    item.shown = !view.isSelected();
                    view.setSelected(!view.isSelected());
                }
            }
        }
    };

    /**
     * Holds the views of one row. Its drag handle starts a drag, and the release of a dragged row
     * is passed to the listener.
     */
    class SideMenuViewHolder extends RecyclerView.ViewHolder implements SwipeStateListener {
        ImageView icon;
        TextView nameText;
        ImageView visibilityIcon;
        ImageView dragHandle;

        private SideMenuViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon_image);
            nameText = view.findViewById(R.id.name_text);
            visibilityIcon = view.findViewById(R.id.visiblility_icon);
            dragHandle = view.findViewById(R.id.drag_handle);
            // The touch is only reported at ACTION_DOWN. Returning false leaves the event to the
            // handle's other handlers.
            dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        listener.onDragStarted(SideMenuViewHolder.this);
                    }

                    return false;
                }
            });
        }

        @Override
        public void onSelected() {

        }

        /**
         * Lets the listener react when a dragged row is let go, for example to save the new order.
         */
        @Override
        public void onCleared() {
            if (listener != null) {
                listener.onItemReleased(this);
            }
        }
    }

    /**
     * Swiping has no effect on the menu entries.
     */
    @Override
    public void onItemSwiped(int position) {

    }
}
