/*
 * Hosts the option items of the current scene in a list whose rows can be dragged and swiped, and
 * passes item clicks on to that scene's onOptionItemClicked. layoutMenu sizes the panel to the
 * screen width, capped by a dimension, and stores the width and handle size that openMenu and
 * closeMenu use. It then starts the panel closed and notifies the main activity. updateItems
 * refills the list from a scene's menu items and a saved order keyed by the scene's title, unless
 * the list is being edited. The edit button toggles an edit mode that saves the order when it
 * ends, while closeMenu also ends edit mode but reloads without saving.
 */
package com.lanvolio.standalone.scene.menu;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.device.ListItem;
import app.diagnostics.DisplayInfo;
import app.menu.OptionMenuAdapter;

import com.emw.arnix.R;
import com.lanvolio.standalone.utils.BaseSceneFragment;
import com.lanvolio.standalone.view.swipe.SwipeCallback;

import java.util.List;

/**
 * Option menu that slides horizontally. When hidden, it is shifted right by menuWidth - handleSize,
 * so handleSize pixels stay on screen.
 */
public class OptionMenu extends BaseSceneFragment
{
	/**
	 * dimmedLayer belongs to the main activity. It fades in with openMenu and out with closeMenu.
	 */
	private View dimmedLayer = null;
	private ImageButton editButton = null, restoreButton = null;
	/**
	 * Both values stay 0 until layoutMenu runs, and the closed position and animation durations
	 * are derived from them.
	 */
	private int menuWidth = 0, handleSize = 0;
	private String menuKey = null;
	
	private RecyclerView recyclerView;
	private OptionMenuAdapter adapter;
	private ItemTouchHelper touchHelper;
	
	public int getMenuWidth() {
		return menuWidth;
	}
	
	public List<Integer> getShownIds() {
		return adapter.getShownIds();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		View layer = getView();
		if (layer == null) return;
	}
	
	private void setupRecyclerView(ViewGroup layer) {
		adapter = new OptionMenuAdapter(getContext());
		adapter.setListener(new OptionMenuAdapter.OptionMenuListener() {
			@Override
			public void onDragStarted(RecyclerView.ViewHolder viewHolder) {
				// touchHelper is assigned later in this method, before the list can receive any
				// drag.
				touchHelper.startDrag(viewHolder);
			}
			@Override
			public void onItemReleased(RecyclerView.ViewHolder viewHolder) {}
			@Override
			public void onItemMoved(int fromPosition, int toPosition) {}
			
			@Override
			public void onItemClicked(int id) {
				// Clicks go to the scene the main activity currently shows, not to this fragment.
				BaseSceneFragment current = getMainActivity().getCurrentScene();
				if (current != null) current.onOptionItemClicked(id);
			}
		});
		
		recyclerView = layer.findViewById(R.id.option_menu_list);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(adapter);
		
		SwipeCallback callback = new SwipeCallback(adapter);
		touchHelper = new ItemTouchHelper(callback);
		touchHelper.attachToRecyclerView(recyclerView);
		
		editButton = layer.findViewById(R.id.option_menu_edit_button);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ending edit mode saves the new order and reloads before the flag flips. Entering
				// edit mode skips the save.
				if (adapter.editMode) {
					adapter.saveOrder();
					adapter.reload();
				}
				
				adapter.editMode = !adapter.editMode;
				// setAllEnabled receives the new mode, so items are enabled while editing and
				// passed false when editing ends.
				adapter.setAllEnabled(adapter.editMode);
				adapter.refresh();
				editButton.setSelected(adapter.editMode);
				restoreButton.setVisibility(adapter.editMode ? View.VISIBLE : View.INVISIBLE);
			}
		});
		
		restoreButton = layer.findViewById(R.id.option_menu_restore_button);
		restoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.selectAll();
				adapter.refresh();
			}
		});
	}
	
	public void setItemEnabled(int id, boolean enabled) {
		adapter.setItemEnabled(id, enabled);
		adapter.refresh();
	}
	
	public void updateItems(BaseSceneFragment scene) {
		// While editing, a scene change leaves the list as it is, so the order being edited is not
		// replaced.
		if (adapter.editMode)
			return;
		
		menuKey = scene.getTitle();
		// The keys come from the title: a scene titled Camera gives CameraOrder and
		// CameraHideCount.
		String orderKey = menuKey + "Order", countKey = menuKey + "HideCount";
		
		List<ListItem> items = scene.getMenuItems();
		
		// The list is reset even when items is null, so a scene without items leaves it empty.
		adapter.reset();
		if (items != null) {
			adapter.addItems(items);
			adapter.loadOrder(orderKey, countKey);
		}
		adapter.refresh();
	}
	
	@Override
	protected void setupViews(ViewGroup layer) {
		dimmedLayer = getMainActivity().findViewById(R.id.main_dimmed_layer);
		View menuLayer = layer.findViewById(R.id.option_menu_layer);
		// The panel consumes every touch, so touches on it never reach the views beneath.
		menuLayer.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility") @Override
			public boolean onTouch(View v, MotionEvent e) {
				return true;
			}
		});
		
		setupRecyclerView(layer);
	}

	@Override
	protected void layoutMenu(ViewGroup layer) {
		int screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
		int maxWidth = (int) getResources().getDimension(R.dimen.option_menu_max_width);
		// The width is the screen width capped at option_menu_max_width. A 1080 px screen with an
		// 820 px cap gives 820.
		int layerWidth = (screenWidth > maxWidth ? maxWidth : screenWidth);
		
		ViewGroup.LayoutParams layerParams = layer.getLayoutParams();
		layerParams.width = layerWidth;
		layerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		
		layer.setLayoutParams(layerParams);
		layer.requestLayout();
		
		menuWidth = layerWidth;
		handleSize = (int) getResources().getDimension(R.dimen.menu_handle_size);
		// The panel starts closed without animation, and the main activity is told only after the
		// sizes are known.
		closeMenu(false);
		getMainActivity().onMenuLaidOut();
	}
	
	public void closeMenu(boolean animate) {
		ViewGroup layer = (ViewGroup) getView();
		if (layer == null) return;
		
		// Closing while editing leaves edit mode through reload and never calls saveOrder.
		if (adapter.editMode) {
			adapter.editMode = false;
			adapter.reload();
			adapter.refresh();
			editButton.setSelected(false);
			restoreButton.setVisibility(View.INVISIBLE);
		}
		
		float currentX = layer.getTranslationX();
		// The duration scales with the distance left in dp. With menuWidth 820, handleSize 60,
		// currentX 0 and density 2, it is 760 / 2 * 0.8 = 304 ms.
		long duration = (long) (Math.abs(menuWidth - handleSize - currentX) /
				DisplayInfo.getDensity() * 0.8f);
		if (animate) {
			AccelerateInterpolator interpolator = new AccelerateInterpolator();
			layer.animate().translationX(menuWidth - handleSize).setInterpolator(
					interpolator).setDuration(duration).start();
			dimmedLayer.animate().alpha(0.f).setInterpolator(interpolator).setDuration(
					duration).setListener(new Animator.AnimatorListener() {
				@Override public void onAnimationStart(Animator animation) {}
				@Override public void onAnimationRepeat(Animator animation) {}
				@Override public void onAnimationCancel(Animator animation) {}
				// The dimmed layer turns invisible only after the fade ends.
				@Override public void onAnimationEnd(Animator animation) {
					dimmedLayer.setVisibility(View.INVISIBLE);
				}
			}).start();
		}
		else {
			layer.setTranslationX(menuWidth - handleSize);
			dimmedLayer.setAlpha(0.f);
			dimmedLayer.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setItemSelected(int id, boolean selected) {
		adapter.setItemSelected(id, selected);
		adapter.refresh();
	}
	
	public void openMenu(boolean animate) {
		ViewGroup layer = (ViewGroup) getView();
		if (layer == null) return;
		
		// The duration uses the distance back to 0. At translation 760 and density 2 it is 760 / 2
		// * 0.8 = 304 ms.
		float spaceX = Math.abs(layer.getTranslationX());
		long duration = (long) (spaceX / DisplayInfo.getDensity() * 0.8f);
		if (animate) {
			DecelerateInterpolator interpolator = new DecelerateInterpolator();
			layer.animate().translationX(0).setInterpolator(interpolator).setDuration(
					duration).start();
			// The layer is made visible before it fades in, so the fade can be seen.
			dimmedLayer.setVisibility(View.VISIBLE);
			dimmedLayer.animate().alpha(1.f).setInterpolator(interpolator).setDuration(
					duration).setListener(null).start();
		}
		else {
			layer.setTranslationX(0);
			dimmedLayer.setAlpha(1.f);
			dimmedLayer.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onOptionItemClicked(int id) {
		;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_option_menu;
	}
	
	@Override
	public List<ListItem> getMenuItems() {
		return null;
	}
	
	@Override
	public String getTitle() {
		return null;
	}
}
