/*
 * Shared base for the scenes shown by Main. onCreateView inflates getLayoutId and makes a
 * main-looper Handler. onActivityCreated binds the optional menu and option buttons, then calls
 * setupViews and layoutMenu in that order. onDestroyView marks the scene destroyed, cancels
 * loadTask and drops the handler's pending callbacks, so posted work cannot reach views that are
 * gone. startPending lets one startActivityForResult through until the next onResume.
 * initDeviceList wires a device list and its toggle button, and setDeviceListVisible reports each
 * show or hide to visibilityListener.
 */
package com.lanvolio.standalone.utils;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.config.GlobalVars;
import app.device.DeviceInfo;
import app.device.ListItem;

import com.emw.arnix.R;
import com.lanvolio.standalone.scene.Main;

import java.util.ArrayList;
import java.util.List;

/**
 * A scene that Main shows in its content layer, or one of its menus. The scene inflates its
 * layout, then setupViews and layoutMenu run once the view is in place (layoutMenu again on each
 * configuration change). getSceneId is the scene id (side menu entry) and getScreenOrientation
 * the screen orientation it asks for. A title bar in the layout gets its menu and option buttons
 * bound to Main's side and option menus; a player-style device bar gets its device list.
 */
public abstract class BaseSceneFragment extends Fragment
{
    /**
     * setDeviceListVisible calls this on every call, even when the list's visibility does not
     * actually change.
     */
    public interface VisibilityListener
    {
        void onHide();
        void onShow();
    }

    /** While set, Main keeps its menus closed. */
    public boolean busy = false;

    /**
     * False from onCreateView until onDestroyView sets it, so work that finishes late can tell
     * whether the view still exists.
     */
    protected boolean destroyed = false;
    /**
     * Set by a launch through startActivityForResult and cleared in onResume; while it is true,
     * further launches are ignored.
     */
    protected boolean startPending = false;
    /**
     * cancelLoadTask cancels this task and sets it to null, and onDestroyView calls
     * cancelLoadTask.
     */
    protected AsyncTask loadTask = null;
    /**
     * Runs on the main looper; onDestroyView removes every callback and message still queued on
     * it.
     */
    protected Handler handler = null;
    protected View menuButton = null;
    protected View optionButton = null;
    protected BaseSceneFragment childScene = null;

    /**
     * These stay null until initDeviceList runs; isDeviceListShown and setDeviceListVisible check
     * deviceListView before using it.
     */
    protected ListView deviceListView = null;
    protected View selectDeviceLayer = null;
    protected View selectDeviceButton = null;
    protected DeviceSelectAdapter deviceAdapter = null;
    protected VisibilityListener visibilityListener = null;

    /**
     * The layout resource that onCreateView inflates each time the view is made.
     */
    protected abstract int getLayoutId();

    /**
     * Called once per onActivityCreated with the inflated root, after the menu and option buttons
     * are bound and before layoutMenu.
     */
    protected abstract void setupViews(ViewGroup layer);

    public abstract void onOptionItemClicked(int id);

    public abstract String getTitle();

    public abstract List<ListItem> getMenuItems();

    /**
     * Does nothing by default. It runs after setupViews and again on each configuration change
     * while a view exists.
     */
    protected void layoutMenu(ViewGroup layer)
    {
    }

    /**
     * onCreateView calls this each time the view is made, so a recreated view gets a fresh
     * handler.
     */
    protected void createHandler()
    {
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Reset here so that a fragment whose view is made again after onDestroyView counts as
        // alive.
        destroyed = false;
        createHandler();
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The cast requires the layout's root to be a ViewGroup.
        ViewGroup layer = (ViewGroup) getView();
        menuButton = layer.findViewById(R.id.menu_btn);
        // The button is optional; a layout without menu_btn leaves menuButton null and binds
        // nothing.
        if (menuButton != null)
        {
            menuButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    getMainActivity().toggleSideMenu(true);
                }
            });
        }
        optionButton = layer.findViewById(R.id.option_btn);
        if (optionButton != null)
        {
            optionButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    getMainActivity().toggleOptionMenu(true);
                }
            });
        }

        // setupViews runs before layoutMenu, so layoutMenu can rely on the views that setupViews
        // prepared.
        setupViews(layer);
        layoutMenu(layer);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // getView is null when the configuration changes while no view exists; layoutMenu only
        // runs when a view is present.
        View layer = getView();
        if (layer != null)
        {
            layoutMenu((ViewGroup) layer);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Once the scene resumes, the next startActivityForResult is allowed again.
        startPending = false;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        destroyed = true;
        // Cancelling the task and clearing the handler stops pending work from touching the views
        // that were just dropped.
        cancelLoadTask();
        if (handler != null)
        {
            // A null token removes every callback and message queued on this handler.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        // A second launch before this scene resumes is dropped, as in BaseActivity.
        if (startPending)
        {
            return;
        }
        // The flag is set before the launch, and only onResume clears it.
        startPending = true;
        super.startActivityForResult(intent, requestCode);
    }

    public Main getMainActivity()
    {
        // The cast requires the host activity to be Main.
        return (Main) getActivity();
    }

    public void cancelLoadTask()
    {
        if (loadTask != null)
        {
            // cancel(true) may interrupt the task's running thread. Clearing the field makes a
            // second call do nothing.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /** Shows another scene in Main's content layer. */
    protected void openScene(Class<? extends BaseSceneFragment> sceneClass)
    {
        try
        {
            // newInstance needs a public no-argument constructor. If it fails, the trace is
            // printed and the scene stays as it is.
            getMainActivity().switchScene(sceneClass.newInstance());
        }
        catch (java.lang.InstantiationException | IllegalAccessException e)
        {
            e.printStackTrace();
        }
    }

    protected void setTitleBarVisible(boolean visible)
    {
        View layer = getView();
        // This works with no view or no title bar, and Main's padding is updated in either case.
        View titleBar = layer == null ? null : layer.findViewById(R.id.title_bar_layer);
        if (titleBar != null)
        {
            titleBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        getMainActivity().setMenuLayersPadding(visible);
    }

    /** The scene id: its entry in the side menu. */
    public int getSceneId()
    {
        // -1 means the scene has no side menu entry.
        return -1;
    }

    /** The screen orientation that the scene asks for. */
    public int getScreenOrientation()
    {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * By default every switch away from this scene is allowed.
     */
    public boolean canSwitchTo(BaseSceneFragment next)
    {
        return true;
    }

    /** A menu opens or closes over the scene. */
    public void onMenuToggled()
    {
    }

    /** The network state changed (NetworkStateReceiver's codes). */
    public void onNetworkStateChanged(int netState)
    {
    }

    /** A permission that the scene asked for was granted or denied. */
    public void onPermissionResult(String permission, boolean granted)
    {
    }

    public boolean isDeviceListShown()
    {
        // False before initDeviceList has run and while the list is GONE.
        return deviceListView != null && deviceListView.getVisibility() == View.VISIBLE;
    }

    /** The back key, while isDeviceListShown: the list closes. */
    public void onBackPressed()
    {
        setDeviceListVisible(false);
    }

    protected void initDeviceList(ViewGroup root)
    {
        // The layout must contain device_listview and select_device_btn, because both are used
        // below without a null check.
        deviceListView = root.findViewById(R.id.device_listview);
        selectDeviceLayer = root.findViewById(R.id.select_device_layer);
        selectDeviceButton = root.findViewById(R.id.select_device_btn);
        // The adapter starts empty; refreshDevices fills it.
        deviceAdapter = new DeviceSelectAdapter(getContext());
        deviceListView.setAdapter(deviceAdapter);
        selectDeviceButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each click flips the list: a hidden list is shown, a shown list is hidden.
                setDeviceListVisible(!isDeviceListShown());
            }
        });
    }

    protected void setDeviceListVisible(boolean visible)
    {
        // Before initDeviceList has run, the call does nothing, including no listener call.
        if (deviceListView == null)
        {
            return;
        }
        deviceListView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (selectDeviceButton != null)
        {
            // The button's selected state follows the list's visibility.
            selectDeviceButton.setSelected(visible);
        }
        if (visibilityListener != null)
        {
            if (visible)
            {
                visibilityListener.onShow();
            }
            else
            {
                visibilityListener.onHide();
            }
        }
    }

    /** The stored devices by name, the current one marked. */
    public static class DeviceSelectAdapter extends BaseAdapter
    {
        /**
         * The Context used to inflate each row.
         */
        private final Context context;
        private final ArrayList<DeviceInfo> devices = new ArrayList<>();
        private DeviceInfo current = null;

        public DeviceSelectAdapter(Context context)
        {
            this.context = context;
        }

        /**
         * It clears first, so the list is replaced rather than appended to. It then loads
         * GlobalVars' current profile and profile list and redraws.
         */
        public void refreshDevices()
        {
            clearDevices();
            setDevices(GlobalVars.getCurrentProfile(), GlobalVars.getProfiles());
            notifyDataSetChanged();
        }

        public void clearDevices()
        {
            devices.clear();
            current = null;
        }

        /**
         * Entries are appended to the ones already held, so without clearDevices first they would
         * repeat. A null list only changes the current device.
         */
        public void setDevices(DeviceInfo current, List<DeviceInfo> list)
        {
            this.current = current;
            if (list != null)
            {
                devices.addAll(list);
            }
        }

        @Override
        public int getCount()
        {
            return devices.size();
        }

        @Override
        public Object getItem(int position)
        {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The id is the row position, so it carries no identity across refreshes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row is reused as it is. The cast requires item_simple_text to have a
            // TextView as its root.
            TextView view = (TextView) (convertView != null ? convertView
                    : View.inflate(context, R.layout.item_simple_text, null));
            DeviceInfo device = devices.get(position);
            view.setText(device.name);
            // Devices are matched by deviceIndex rather than by object, so an equal-index copy of
            // the current profile is still marked.
            view.setSelected(current != null && current.deviceIndex == device.deviceIndex);
            return view;
        }
    }
}
