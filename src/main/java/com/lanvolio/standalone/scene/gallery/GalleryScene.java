/*
 * Shows the pictures and videos under the storage's "images" folder as a grid of thumbnails
 * grouped by subfolder, and lets the user open one or delete a selection. setupViews wires the
 * grid and buttons, then settles storage access; each route that ends with access granted calls
 * reloadGallery, which clears the grid and runs LoadMediaTask. The task scans folders and files in
 * the background, adds sections and thumbnails to the grid, and afterwards shows or hides the
 * empty text. A long press or the edit button enters edit mode, and delete asks for confirmation,
 * removes the selected files and reloads.
 */
package com.lanvolio.standalone.scene.gallery;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.config.DeviceDatabase;
import app.config.GlobalVars;
import app.config.Localizer;
import app.config.SettingsStore;
import app.device.ListItem;
import app.diagnostics.BitmapLoader;
import app.diagnostics.Converter;
import app.diagnostics.DisplayInfo;
import app.diagnostics.PermissionUtils;

import androidx.documentfile.provider.DocumentFile;

import com.emw.arnix.R;
import com.lanvolio.standalone.utils.BaseSceneFragment;
import com.lanvolio.standalone.utils.SafStorage;
import com.lanvolio.standalone.view.GalleryTableView;
import com.lanvolio.standalone.view.render.ThumbData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GalleryScene extends BaseSceneFragment
{
	/**
	 * Runs in three steps: the empty text is hidden before the scan, sections and thumbnails are
	 * added to galleryView during the background scan, and the grid layout is refreshed
	 * afterwards.
	 */
	@SuppressLint("StaticFieldLeak")
	private class LoadMediaTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			emptyText.setVisibility(View.INVISIBLE);
		}
		
		@Override
		protected Boolean doInBackground(Void... args) {
			// A null list means the images folder is missing, so the task returns false and the
			// empty text is shown again.
			List<DocumentFile> dirList = loadImageList();
			if (dirList == null) return false;
			
			boolean contentAdded = false;
			for (DocumentFile dir : dirList) {
				// A folder without a name is skipped because both its section title and its entry
				// paths need the name.
				if (dir.getName() == null) continue;
				
				List<MediaEntry> contents = buildEntries(dir);
				// A folder holding no png, jpg, mp4 or avi file gets no section header.
				if (!contents.isEmpty()) {
					galleryView.addSection(dir.getName());
					
					for (MediaEntry entry : contents) {
						ThumbData thumb = galleryView.addThumbnail();
						if (thumb == null) continue;
						
						// The duration stays 0 for images and for videos whose metadata read
						// threw, so those thumbnails get no durationText.
						if (entry.duration > 0)
							thumb.durationText = Converter.formatDateCode(entry.duration, 33536513);
						thumb.filePath = entry.path;
						contentAdded = true;
					}
				}
			}
			// True only when at least one thumbnail was added, which decides whether the empty
			// text is hidden.
			return contentAdded;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// The scene may have been destroyed while the scan ran, and its views are then left
			// untouched.
			if (destroyed) return;
			
			if (result) emptyText.setVisibility(View.GONE);
			else emptyText.setVisibility(View.VISIBLE);
			galleryView.refreshLayout();
		}
		
		private List<DocumentFile> loadImageList() {
			DocumentFile srcDir = storage.findDocument("images");
			if (srcDir == null || !srcDir.exists()) return null;
			
			List<DocumentFile> dirList = new ArrayList<DocumentFile>();
			for (DocumentFile file : srcDir.listFiles()) {
				if (!file.isDirectory()) continue;
				dirList.add(file);
			}
			
			// Folders are sorted by name in descending order, so with "B" and "A", "B" comes
			// first. A comparison that involves a nameless folder counts as equal.
			Collections.sort(dirList, Collections.reverseOrder(new Comparator<DocumentFile>() {
				@Override
				public int compare(DocumentFile o1, DocumentFile o2) {
					String name1 = o1.getName(), name2 = o2.getName();
					if (name1 == null || name2 == null) return 0;
					return name1.compareTo(name2);
				}
			}));
			return dirList;
		}
		
		private List<MediaEntry> buildEntries(DocumentFile dir) {
			List<MediaEntry> contents = new ArrayList<MediaEntry>();
			String pathName = "images/" + dir.getName() + "/";
			
			for (DocumentFile file : dir.listFiles()) {
				if (file.isDirectory()) continue;
				String fileName = file.getName();
				if (fileName == null || fileName.isEmpty()) continue;
				
				MediaEntry entry = null;
				// Only png, jpg, mp4 and avi extensions produce an entry. Any other file is
				// skipped.
				String ext = BitmapLoader.getFileExtension(fileName);
				if (ext.equals("png") || ext.equals("jpg")) {
					entry = new MediaEntry();
					entry.dateTaken = file.lastModified();
					entry.path = pathName + fileName;
				}
				else if (ext.equals("mp4") || ext.equals("avi")) {
					entry = new MediaEntry();
					entry.dateTaken = file.lastModified();
					entry.duration = readVideoTimestamp(file);
					entry.path = pathName + fileName;
				}
				
				if (entry != null) contents.add(entry);
			}
			
			// Entries sort by last-modified time, newest first.
			if (contents.size() > 1) Collections.sort(contents);
			return contents;
		}
		
		/**
		 * Returns 0 when the duration cannot be read, and the caller treats 0 as no video label.
		 */
		private long readVideoTimestamp(DocumentFile file) {
			long timestamp = 0;
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try
			{
				retriever.setDataSource(getContext(), file.getUri());
				long duration = Converter.toLong(retriever.extractMetadata(
						MediaMetadataRetriever.METADATA_KEY_DURATION));
				// The duration is shown as a time of day from midnight, local time, of 2000-01-01.
				if (duration >= 0) {
					// For a 90000 ms video in a zone at UTC+1, the offset is 3600000, so the
					// result is 90000 plus the base minus 3600000.
					timestamp = duration + 946684800000L - java.util.TimeZone.getDefault().getOffset(946684800000L);
				}
			}
			catch (Exception e) { e.printStackTrace(); }
			// The retriever holds a native decoder until it is released.
			finally { try { retriever.release(); } catch (Exception ignored) {} }
			return timestamp;
		}
		
		/**
		 * dateTaken holds the file's last-modified time. duration holds the derived timestamp, or
		 * 0 for images and unreadable videos.
		 */
		private class MediaEntry implements Comparable<MediaEntry>
		{
			String path;
			long dateTaken = 0, duration = 0;
			
			@Override
			public int compareTo(MediaEntry other) {
				// Subtracting this from other gives descending order. With this at 2000 and other
				// at 1000, the value is -1000, so -1 is returned and the newer entry sorts first.
				long value = other.dateTaken - this.dateTaken;
				if (value < 0) return -1;
				else if (value > 0) return 1;
				else return 0;
			}
		}
	}
	
	/**
	 * Handles grid events. A long press enters edit mode and selects the pressed thumb, a click
	 * opens GalleryDetail at the clicked position, and column changes are stored under the
	 * galleryColumnCount key that initGalleryViews reads.
	 */
	private class GalleryListener implements GalleryTableView.OnGalleryListener
	{
		@Override
		public void onThumbnailLongPressed(ThumbData thumb) {
			setEditMode(true);
			if (thumb != null) thumb.selected = true;
		}
		
		@Override
		public void onThumbnailClicked(ThumbData thumb, int position) {
			Intent intent = new Intent(getContext(), GalleryDetail.class);
			intent.putExtra("selectedIndex", position);
			// A RESULT_OK reply to this request makes onActivityResult reload the grid.
			startActivityForResult(intent, CODE_GALLERY_RESULT);
		}
		
		@Override
		public void onColumnCountChanged(int count) {
			Context context = getContext();
			if (context == null) return;
			SettingsStore.getPreferences(context).edit()
					.putInt("galleryColumnCount", count).apply();
		}
	}
	
	private static final int CODE_GALLERY_RESULT = 0x29CC800;
	
	private TextView emptyText;
	private GalleryTableView galleryView;
	private ImageButton editButton, deleteButton, cancelButton;
	private SafStorage storage;
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Two replies are handled here. The detail screen's OK result reloads the grid, and the
		// storage access reply is passed to storage, which reports whether access was granted.
		if (requestCode == CODE_GALLERY_RESULT && resultCode == Activity.RESULT_OK) {
			reloadGallery();
		}
		else if (requestCode == SafStorage.RC_SAF_PERMISSION) {
			Context context = getContext();
			if (context == null) return;
			
			if (storage.onActivityResult(context, requestCode, resultCode, data)) {
				reloadGallery();
			}
			else {
				DisplayInfo.showToast(getContext(),
					Localizer.translate("l10n_permission_denied"), Toast.LENGTH_SHORT);
				emptyText.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	protected void setupViews(ViewGroup layer) {
		((TextView) layer.findViewById(R.id.title_text)).setText(
				Localizer.translate("l10n_contents_title_gallery"));
		emptyText = layer.findViewById(R.id.empty_text);
		emptyText.setText(Localizer.translate("l10n_empty_gallery"));
		
		// initGalleryViews runs before any load is started, so galleryView is set by the time
		// reloadGallery uses it.
		initGalleryViews();
		
		Context context = getContext();
		if (context == null) return;
		storage = GlobalVars.getHelper(context);
		
		// Below Android Q, access comes from the runtime storage permission, and the answer
		// arrives in onPermissionResult. From Q on, the scene loads directly if the working directory
		// is writable and otherwise asks for access through storage.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			getMainActivity().requestPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Localizer.translate("l10n_permission_desc_gallery"), "permissionStorage");
		}
		else if (storage.isWorkingDirWritable()) {
			reloadGallery();
		}
		else {
			showStoragePermissionDialog();
		}
	}
	
	@Override
	public void onPermissionResult(String permission, boolean granted) {
		// Only the answer for the storage permission is acted on. Answers for other permissions
		// are ignored.
		if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
			if (granted) reloadGallery();
			else {
				DisplayInfo.showToast(getContext(),
					Localizer.translate("l10n_permission_denied"), Toast.LENGTH_SHORT);
				emptyText.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public List<ListItem> getMenuItems() {
		// With null items, OptionMenu.updateItems resets its list and adds nothing.
		return null;
	}

	@Override
	public int getScreenOrientation() {
		return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
	}

	@Override
	public int getSceneId() {
		return 2;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_gallery;
	}
	
	@Override
	public void onOptionItemClicked(int id) {
		;
	}
	
	/**
	 * Edit mode swaps the buttons: menu and edit hide, delete and cancel show, and the grid
	 * switches its selection mode. Passing false restores the opposite state.
	 */
	private void setEditMode(boolean enabled) {
		menuButton.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
		editButton.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
		deleteButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
		cancelButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
		galleryView.setEditMode(enabled);
	}
	
	private void showDeleteConfirmDialog() {
		new AlertDialog.Builder(getActivity())
		.setTitle(Localizer.translate("l10n_info"))
		.setMessage(Localizer.translate("l10n_delete_delete_selection"))
		.setPositiveButton(Localizer.translate("l10n_delete"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The files are removed first, and only then does edit mode end.
				deleteSelectedItems();
				setEditMode(false);
				dialog.dismiss();
			}
		})
		.setNegativeButton(Localizer.translate("l10n_cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setCancelable(true).show();
	}
	
	private void showStoragePermissionDialog() {
		// The dialog cannot be cancelled, so the only way out is the access request.
		new AlertDialog.Builder(getActivity())
		.setTitle(Localizer.translate("l10n_permission_title"))
		.setMessage(Localizer.translate("l10n_permission_saf"))
		.setPositiveButton(Localizer.translate("l10n_okay"), new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				// onActivityResult handles the reply under SafStorage.RC_SAF_PERMISSION.
				GlobalVars.getHelper(getContext()).requestStorageAccessFragment(GalleryScene.this);
				dialog.dismiss();
			}
		})
		.setCancelable(false).show();
	}
	
	/**
	 * Returns early without a context or a view, and galleryView and the buttons then stay unset.
	 */
	private void initGalleryViews() {
		Context context = getContext();
		if (context == null) return;
		
		View layer = getView();
		if (layer == null) return;
		SharedPreferences preferences = SettingsStore.getPreferences(context);
		// The column count defaults to 3 until onColumnCountChanged stores another value.
		int columnCount = preferences.getInt("galleryColumnCount", 3);
		
		galleryView = layer.findViewById(R.id.gallery_view);
		galleryView.setOnGalleryListener(new GalleryListener());
		galleryView.setColumnCount(columnCount);
		
		editButton = layer.findViewById(R.id.edit_btn);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditMode(true);
			}
		});
		
		deleteButton = layer.findViewById(R.id.delete_btn);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing selected, delete only shows a toast and opens no dialog.
				if (!galleryView.hasSelectedThumbnail()) {
					DisplayInfo.showToast(getContext(), Localizer.translate(
							"l10n_gallery_no_selection"), Toast.LENGTH_SHORT);
					return;
				}
				showDeleteConfirmDialog();
			}
		});
		
		cancelButton = layer.findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditMode(false);
			}
		});
	}
	
	private void reloadGallery() {
		// The grid is cleared first because the task only adds sections, so a reload would
		// otherwise append to the old ones.
		galleryView.clearAll();
		loadTask = new LoadMediaTask().execute();
	}
	
	/**
	 * For each selected path, the file and its cached thumbnail are dropped and the media scanner
	 * is told of the file. The whole list then reloads.
	 */
	private void deleteSelectedItems() {
		Context context = getContext();
		if (context == null) return;
		
		for (String path : galleryView.getSelectedList()) {
			// Found before the delete, so the media scanner can be told which file went.
			DocumentFile file = storage.findDocument(path);
			SafStorage.deleteDocument(file);
			DeviceDatabase.removeThumbnail(path);
			
			// A path without a document still has its cached thumbnail removed, but nothing is
			// sent to the media scanner.
			if (file == null)
				continue;
			
			PermissionUtils.scanMediaFile(context, file);
		}
		
		reloadGallery();
	}
}
