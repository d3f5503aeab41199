/*
 * Keeps its own copy of the list from GlobalVars.getProfiles, so drags reorder only that copy.
 * saveOrder then writes the sort positions, stores the list through DeviceDatabase and gives
 * GlobalVars a fresh list. Each row holder remembers the DeviceInfo it was last bound to. Its
 * taps, its buttons and its drag handle all report to the single Listener. A drag begins on the
 * handle's touch-down, and onCleared reports its end. reload rebuilds the copy without redrawing
 * the rows; notifyChanged redraws them.
 */
package app.menu;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.DeviceDatabase;
import app.config.GlobalVars;
import app.device.DeviceInfo;

import com.emw.arnix.R;
import com.lanvolio.standalone.view.swipe.SwipeListener;
import com.lanvolio.standalone.view.swipe.SwipeStateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored devices in their saved order: a tap selects a device, its buttons edit or remove it,
 * and its handle drags it to another place, which saveOrder keeps.
 */
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> implements SwipeListener
{
    /**
     * Receives every row action. Each call comes from a row holder and passes that row's current
     * device or the holder itself.
     */
    public interface Listener
    {
        void onSelect(DeviceInfo dev);
        void onRemove(DeviceInfo dev);
        void onEdit(DeviceInfo dev);
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
        void onDragEnd(RecyclerView.ViewHolder viewHolder);
    }

    private final Context context;
    /**
     * The rows in the order shown. Indexes here are adapter positions, so onItemMoved and
     * saveOrder work on the list directly.
     */
    private final ArrayList<DeviceInfo> devices = new ArrayList<>();
    /**
     * Null until setListener is called. Every callback checks it, so taps made before then are
     * dropped.
     */
    private Listener listener = null;

    public DeviceListAdapter(Context context)
    {
        this.context = context;
        // Fills the list straight away, so the first layout already has rows.
        reload();
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public void reload()
    {
        devices.clear();
        List<DeviceInfo> profiles = GlobalVars.getProfiles();
        // A null profile list leaves the adapter empty instead of failing.
        if (profiles != null)
        {
            devices.addAll(profiles);
        }
    }

    public void notifyChanged()
    {
        notifyDataSetChanged();
    }

    /** Stores the shown order as each device's sort position. */
    public void saveOrder()
    {
        // Example: after the third device is dragged to the top, the loop writes 0, 1 and 2 in the
        // new order, overwriting the old sort values.
        for (int i = 0; i < devices.size(); i++)
        {
            devices.get(i).deviceSort = i;
        }
        DeviceDatabase.saveDevices(devices);
        // Passes a copy of the list, so later drags in this adapter do not reorder the list
        // GlobalVars holds until the next saveOrder.
        GlobalVars.setProfiles(new ArrayList<>(devices));
    }

    @Override
    public int getItemCount()
    {
        return devices.size();
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The row is inflated without a parent, so its layout params are set by hand to fill the
        // list's width.
        View view = View.inflate(context, R.layout.item_device, null);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position)
    {
        DeviceInfo device = devices.get(position);
        // The holder keeps the device because its click listeners are set once, in its
        // constructor. They act on whichever device the holder was bound to last.
        holder.device = device;
        holder.nameText.setText(device.name);
        holder.addressText.setText(device.address);
    }

    @Override
    public boolean onItemMoved(int from, int to)
    {
        // Removing and then inserting at the target shifts the rows in between. For example,
        // moving from 0 to 2 in [A, B, C] gives [B, C, A].
        devices.add(to, devices.remove(from));
        notifyItemMoved(from, to);
        // Returning true accepts each step of the drag. Nothing is stored until saveOrder runs.
        return true;
    }

    @Override
    public void onItemSwiped(int position)
    {
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder implements SwipeStateListener
    {
        DeviceInfo device;
        final TextView nameText;
        final TextView addressText;

        DeviceViewHolder(View view)
        {
            super(view);
            nameText = view.findViewById(R.id.name_text);
            addressText = view.findViewById(R.id.meta_text);
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (listener != null) listener.onSelect(device);
                }
            });
            view.findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (listener != null) listener.onEdit(device);
                }
            });
            view.findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (listener != null) listener.onRemove(device);
                }
            });
            ImageView dragHandle = view.findViewById(R.id.drag_handle);
            dragHandle.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent e)
                {
                    // Only the touch-down starts a drag. Returning false leaves the event
                    // unconsumed, so other touch handling still sees it.
                    if (e.getAction() == MotionEvent.ACTION_DOWN && listener != null)
                    {
                        listener.onStartDrag(DeviceViewHolder.this);
                    }
                    return false;
                }
            });
        }

        @Override
        public void onSelected()
        {
        }

        @Override
        public void onCleared()
        {
            // Called when the touch helper lets go of this row; the listener learns here that the
            // drag has ended.
            if (listener != null) listener.onDragEnd(this);
        }
    }
}
