/*
 * Builds five fixed entries, ids 0 to 4, and gives them to SideMenuAdapter, which applies its
 * stored order. A tap passes the entry's id to newScene and switches the activity to the new
 * fragment. Rows are marked when they attach, and again on selectMenu or setBadgeCount; markRow
 * reads each row's id from its name text's tag. The edit button toggles edit mode and saves and
 * reloads the order when edit mode ends; closeMenu drops unsaved edits. layoutMenu sizes the panel
 * and closes it without animation. Opening and closing slide the panel and fade the activity's
 * dimmed layer together.
 */
package com.lanvolio.standalone.scene.menu;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.Localizer;
import app.device.ListItem;
import app.diagnostics.DisplayInfo;
import app.menu.SideMenuAdapter;

import com.emw.arnix.R;
import com.lanvolio.standalone.scene.device.DeviceManagerFragment;
import com.lanvolio.standalone.scene.gallery.GalleryScene;
import com.lanvolio.standalone.scene.manual.ManualFragment;
import com.lanvolio.standalone.scene.player.PlayerFragment;
import com.lanvolio.standalone.scene.setting.SettingFragment;
import com.lanvolio.standalone.utils.BaseSceneFragment;
import com.lanvolio.standalone.view.swipe.SwipeCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The scene navigator at the left edge, the counterpart of OptionMenu: one entry a scene (its id
 * is the scene's getSceneId), the current one marked. When hidden it is shifted left by
 * menuWidth - handleSize. Edit mode orders and hides entries, kept by SideMenuAdapter.
 */
public class SideMenu extends BaseSceneFragment
{
    /**
     * Belongs to the activity's layout, not this fragment's, so setupViews looks it up through the
     * main activity.
     */
    private View dimmedLayer = null;
    private ImageButton editButton = null, restoreButton = null;
    /**
     * Both stay zero until layoutMenu runs; closeMenu reads them to find the hidden offset.
     */
    private int menuWidth = 0, handleSize = 0;
    /**
     * -1 matches no entry, so no row is marked before selectMenu is called.
     */
    private int selectedId = -1;
    /**
     * -1 keeps the badge hidden. A count of zero or more shows it on the device list row, except
     * in edit mode.
     */
    private int deviceCount = -1;

    private RecyclerView recyclerView;
    private SideMenuAdapter adapter;
    private ItemTouchHelper touchHelper;

    public int getMenuWidth()
    {
        return menuWidth;
    }

    public boolean hasMenu(int sceneId)
    {
        // Needs the adapter that setupViews creates; it cannot answer before the views are set up.
        return adapter.isItemShown(sceneId);
    }

    public void selectMenu(int sceneId)
    {
        selectedId = sceneId;
        // Only attached rows are updated here. Rows that attach later are marked by the attach
        // listener.
        markRows();
    }

    /** The device count shown beside the device list entry. */
    public void setBadgeCount(int index, int count)
    {
        deviceCount = count;
        // The index argument plays no part; the single count goes to the device list row.
        markRows();
    }

    private List<ListItem> buildItems()
    {
        List<ListItem> items = new ArrayList<>();
        // Each id must match a case in newScene. Id 0 is also the row that markRow gives the
        // badge.
        items.add(newItem("l10n_contents_title_device_list", 0, R.drawable.side_menu_device_list));
        items.add(newItem("l10n_contents_title_player", 1, R.drawable.side_menu_player));
        items.add(newItem("l10n_contents_title_gallery", 2, R.drawable.side_menu_gallery));
        items.add(newItem("l10n_contents_title_setting", 3, R.drawable.side_menu_setting));
        items.add(newItem("l10n_contents_title_manual", 4, R.drawable.side_menu_manual));
        return items;
    }

    private static ListItem newItem(String key, int id, int icon)
    {
        // Titles are translated once, when the list is built, so a later language change needs a
        // new list.
        ListItem item = new ListItem(Localizer.translate(key), id);
        item.iconResId = icon;
        return item;
    }

    private static BaseSceneFragment newScene(int id)
    {
        switch (id)
        {
        case 0: return new DeviceManagerFragment();
        case 1: return new PlayerFragment();
        case 2: return new GalleryScene();
        case 3: return new SettingFragment();
        case 4: return new ManualFragment();
        // An unknown id gives null, and the click handler then does nothing.
        default: return null;
        }
    }

    private void markRow(View row)
    {
        TextView nameText = row.findViewById(R.id.name_text);
        // A row without a tag is never selected and never shows the badge.
        Object id = nameText.getTag();
        row.setSelected(id != null && (int) id == selectedId);
        TextView badge = row.findViewById(R.id.badge_text);
        boolean shown = id != null && (int) id == 0 && deviceCount >= 0 && !adapter.editMode;
        badge.setVisibility(shown ? View.VISIBLE : View.GONE);
        // The text is set even while the badge is hidden, so the count is current when the badge
        // shows again.
        badge.setText(String.valueOf(deviceCount));
    }

    private void markRows()
    {
        if (recyclerView == null)
        {
            return;
        }
        for (int i = 0; i < recyclerView.getChildCount(); i++)
        {
            markRow(recyclerView.getChildAt(i));
        }
    }

    private void setupRecyclerView(ViewGroup layer)
    {
        adapter = new SideMenuAdapter(getContext());
        adapter.addItems(buildItems());
        // The stored order is applied to the fixed list built just above.
        adapter.loadOrder();
        adapter.setListener(new SideMenuAdapter.SideMenuListener()
        {
            @Override
            public void onItemMoved(int from, int to) {}

            @Override
            public void onItemClicked(int id)
            {
                BaseSceneFragment scene = newScene(id);
                if (scene != null)
                {
                    // Each tap builds a new fragment, even when that scene is already shown.
                    getMainActivity().switchScene(scene);
                }
            }

            @Override
            public void onItemReleased(RecyclerView.ViewHolder viewHolder) {}

            @Override
            public void onDragStarted(RecyclerView.ViewHolder viewHolder)
            {
                // A drag begins only when the adapter reports one, and it goes through the touch
                // helper that the swipe callback drives.
                touchHelper.startDrag(viewHolder);
            }
        });

        recyclerView = layer.findViewById(R.id.side_menu_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener()
        {
            @Override
            public void onChildViewAttachedToWindow(View view)
            {
                // Gives rows that scroll or rebind into view their selection and badge, because
                // markRows reaches only attached rows.
                markRow(view);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {}
        });

        touchHelper = new ItemTouchHelper(new SwipeCallback(adapter));
        touchHelper.attachToRecyclerView(recyclerView);

        editButton = layer.findViewById(R.id.side_menu_edit_button);
        editButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Leaving edit mode keeps the new order and the hidden entries.
                if (adapter.editMode)
                {
                    adapter.saveOrder();
                    adapter.loadOrder();
                }
                // Toggles using the mode as it was before the click. setEditMode also refreshes
                // every row and the two buttons.
                setEditMode(!adapter.editMode);
            }
        });

        restoreButton = layer.findViewById(R.id.side_menu_restore_button);
        restoreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The restore button shows only in edit mode. Its change is kept only if the edit
                // button then ends edit mode; closeMenu drops it.
                adapter.selectAll();
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void setEditMode(boolean edit)
    {
        adapter.editMode = edit;
        // A full refresh, because edit mode affects every row.
        adapter.notifyDataSetChanged();
        editButton.setSelected(edit);
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // edit mode toggles.
        restoreButton.setVisibility(edit ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void setupViews(ViewGroup layer)
    {
        dimmedLayer = getMainActivity().findViewById(R.id.main_dimmed_layer);
        View menuLayer = layer.findViewById(R.id.side_menu_layer);
        // Consuming every touch on the panel stops taps on its empty parts from reaching the views
        // beneath it.
        menuLayer.setOnTouchListener(new View.OnTouchListener()
        {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent e)
            {
                return true;
            }
        });

        setupRecyclerView(layer);
    }

    @Override
    protected void layoutMenu(ViewGroup layer)
    {
        int screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
        int maxWidth = (int) getResources().getDimension(R.dimen.option_menu_max_width);
        // The panel is as wide as the screen, capped at option_menu_max_width. For example, a 1080
        // px screen with a 900 px cap gives 900.
        int layerWidth = Math.min(screenWidth, maxWidth);

        ViewGroup.LayoutParams layerParams = layer.getLayoutParams();
        layerParams.width = layerWidth;
        layerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layer.setLayoutParams(layerParams);
        layer.requestLayout();

        menuWidth = layerWidth;
        handleSize = (int) getResources().getDimension(R.dimen.menu_handle_size);
        // Starts closed, without animation, now that the width and handle size are known.
        closeMenu(false);
        // The activity is told only after the panel has its size and its closed position.
        getMainActivity().onMenuLaidOut();
    }

    public void closeMenu(boolean animate)
    {
        ViewGroup layer = (ViewGroup) getView();
        // There is nothing to move before the fragment's view exists.
        if (layer == null) return;

        // Closing while editing drops the unsaved order.
        if (adapter.editMode)
        {
            adapter.loadOrder();
            setEditMode(false);
        }

        // Leaves handleSize pixels on screen. For example, a width of 900 with a 48 px handle
        // gives -852.
        float hiddenX = -(menuWidth - handleSize);
        // The duration follows the remaining distance in density-independent pixels, at 0.8 ms per
        // unit. For example, 852 px at density 3 gives about 227 ms; a panel that is already
        // closed gets 0.
        long duration = (long) (Math.abs(hiddenX - layer.getTranslationX()) / DisplayInfo.getDensity() * 0.8f);
        if (animate)
        {
            AccelerateInterpolator interpolator = new AccelerateInterpolator();
            layer.animate().translationX(hiddenX).setInterpolator(interpolator).setDuration(duration).start();
            // The layer is made invisible only when the fade ends, so it keeps covering the screen
            // while it fades out.
            dimmedLayer.animate().alpha(0.f).setInterpolator(interpolator).setDuration(duration)
                    .setListener(new Animator.AnimatorListener()
                    {
                        @Override public void onAnimationStart(Animator animation) {}
                        @Override public void onAnimationRepeat(Animator animation) {}
                        @Override public void onAnimationCancel(Animator animation) {}
                        @Override public void onAnimationEnd(Animator animation)
                        {
                            dimmedLayer.setVisibility(View.INVISIBLE);
                        }
                    }).start();
        }
        else
        {
            layer.setTranslationX(hiddenX);
            dimmedLayer.setAlpha(0.f);
            dimmedLayer.setVisibility(View.INVISIBLE);
        }
    }

    public void openMenu(boolean animate)
    {
        ViewGroup layer = (ViewGroup) getView();
        if (layer == null) return;

        // Uses the same 0.8 ms per density-independent pixel as closeMenu, over the distance back
        // to 0.
        long duration = (long) (Math.abs(layer.getTranslationX()) / DisplayInfo.getDensity() * 0.8f);
        if (animate)
        {
            DecelerateInterpolator interpolator = new DecelerateInterpolator();
            layer.animate().translationX(0).setInterpolator(interpolator).setDuration(duration).start();
            // Made visible before fading in, because a closed menu left it invisible.
            dimmedLayer.setVisibility(View.VISIBLE);
            dimmedLayer.animate().alpha(1.f).setInterpolator(interpolator).setDuration(duration)
                    .setListener(null).start();
        }
        else
        {
            layer.setTranslationX(0);
            dimmedLayer.setAlpha(1.f);
            dimmedLayer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The side menu has no option items, so clicks on them are ignored.
     */
    @Override
    public void onOptionItemClicked(int id)
    {
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_side_menu;
    }

    @Override
    public List<ListItem> getMenuItems()
    {
        // No option items and no title belong to the navigator itself.
        return null;
    }

    @Override
    public String getTitle()
    {
        return null;
    }
}
