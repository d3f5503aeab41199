/*
 * Shows the saved device profiles in a list that supports selecting, swiping and dragging, and
 * routes the fragment's add, QR-scan, edit, import, export and delete actions. setupViews builds
 * the list and the floating add overlay, sets badge slot 3 to the device count, and probes the
 * barcode detector once to decide whether QR scanning is offered. The add, edit and import screens
 * are launched with request code 43804160, and an OK result reloads the adapter and badge through
 * refreshList. The QR scanner uses 43804161 and, on OK, chains into the edit screen. Deletions
 * write to DeviceDatabase first, then update the shared GlobalVars profile list, then reload the
 * adapter.
 */
package com.lanvolio.standalone.scene.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.DeviceDatabase;
import app.config.GlobalVars;
import app.config.Localizer;
import app.device.DeviceInfo;
import app.device.ListItem;
import app.diagnostics.DebugMode;
import app.diagnostics.DisplayInfo;
import app.menu.DeviceListAdapter;

import androidx.documentfile.provider.DocumentFile;

import com.emw.arnix.R;
import com.lanvolio.standalone.scene.player.PlayerFragment;
import com.lanvolio.standalone.utils.BaseSceneFragment;
import com.lanvolio.standalone.utils.DeviceShareCodec;
import com.lanvolio.standalone.utils.SafStorage;
import com.lanvolio.standalone.view.OverlayButton;
import com.lanvolio.standalone.view.swipe.SwipeCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeviceManagerFragment extends BaseSceneFragment {
    private DeviceListAdapter deviceListAdapter;
    private OverlayButton overlayButton;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Starts true and is overwritten in setupViews by the detector probe. scanQrCode reads it, so
     * the menu entry and the overlay QR button both refuse to scan when the detector is not
     * operational.
     */
    private boolean cameraAvailable = true;

    /**
     * Receives clicks from the two overlay buttons and dispatches on the Integer tag set in
     * setupOverlayButton: 0 for manual add, 1 for QR scan.
     */
    private class OverlayClickListener implements OverlayButton.OnOverlayListener {
        @Override
        public void onVisibilityChanged(boolean visible) {}

        @Override
        public void onButtonClick(View button) {
            Integer tag = (Integer) button.getTag();

            if (tag == 0) {
                addDevice();
            } else if (tag == 1) {
                scanQrCode();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device_manager;
    }

    @Override
    public List<ListItem> getMenuItems() {
        List<ListItem> items = new ArrayList<>();

        // Menu ids 1 to 5 must match the cases in onOptionItemClicked. Id 2 is the QR entry that
        // setupViews enables or disables.
        items.add(new ListItem(Localizer.translate("l10n_add_device_manual"), 1));
        items.add(new ListItem(Localizer.translate("l10n_add_device_qr"), 2));
        items.add(new ListItem(Localizer.translate("l10n_export_device"), 3));
        items.add(new ListItem(Localizer.translate("l10n_import_device"), 4));

        // The delete-all entry, id 5, is added only when GlobalVars.isDnsImportSupported() returns
        // true, so case 5 in onOptionItemClicked can only be reached then.
        if (GlobalVars.isDnsImportSupported())
            items.add(new ListItem(Localizer.translate("l10n_delete_all"), 5));

        return items;
    }

    @Override
    public String getTitle() {
        return "deviceOption";
    }

    @Override
    public int getSceneId() {
        return 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 43804160 covers the add, edit and import screens; a non-OK result from them
        // leaves the list untouched.
        if (requestCode == 43804160 && resultCode == Activity.RESULT_OK) {
            refreshList();
        } else if (requestCode == 43804161 && resultCode == Activity.RESULT_OK) {
            startPending = false;
            // The scan result opens the edit screen under the edit request code, so saving there
            // returns through the first branch and refreshes the list.
            startActivityForResult(new Intent(getContext(), EditDevice.class), 43804160);
        }
    }

    private void setupOverlayButton(ViewGroup root) {
        final ImageButton addButton = root.findViewById(R.id.add_btn);

        // This button only opens the overlay; the chosen action arrives later through
        // OverlayClickListener.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // show full menu by clicking an add button
                overlayButton.show();
            }
        });

        overlayButton = root.findViewById(R.id.overlay_button);
        overlayButton.setAnchor(addButton);
        overlayButton.setOnOverlayListener(new OverlayClickListener());
        overlayButton.setUpperButtons();
        overlayButton.setIndentOffsetDp(25);
        overlayButton.setButtonOffsetDp(15);

        Button manualButton = (Button) View.inflate(getContext(), R.layout.item_overlay_button, null);
        Button qrButton = (Button) View.inflate(getContext(), R.layout.item_overlay_button, null);

        manualButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.manual_light, 0, 0, 0);
        qrButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.qrcode_light, 0, 0, 0);

        // These tags are the values OverlayClickListener.onButtonClick compares against, so
        // changing one means changing both places.
        manualButton.setTag(0);
        qrButton.setTag(1);
        manualButton.setText(Localizer.translate("l10n_add_device_manual"));
        qrButton.setText(Localizer.translate("l10n_add_device_qr"));

        overlayButton.setUpperButtons(qrButton, manualButton);
    }

    private void setupRecyclerView(ViewGroup root) {
        deviceListAdapter = new DeviceListAdapter(getContext());
        // Selecting a row makes that device the current profile before the player opens. Editing
        // stores it as the pending profile before EditDevice starts, whereas addDevice clears the
        // pending profile instead.
        deviceListAdapter.setListener(new DeviceListAdapter.Listener() {
            @Override
            public void onSelect(DeviceInfo dev) {
                GlobalVars.setCurrentProfile(dev);
                openScene(PlayerFragment.class);
            }

            @Override
            public void onRemove(DeviceInfo dev) {
                confirmRemoveDevice(dev);
            }

            @Override
            public void onEdit(DeviceInfo dev) {
                GlobalVars.setPendingProfile(dev);
                Intent intent = new Intent(getContext(), EditDevice.class);
                startActivityForResult(intent, 43804160);
            }

            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                // itemTouchHelper is assigned further down this method, but this callback only
                // runs once the user starts a drag, by which time the field is set.
                itemTouchHelper.startDrag(viewHolder);
            }

            @Override
            public void onDragEnd(RecyclerView.ViewHolder viewHolder) {
                // The new order is saved once, when the drag ends, and only then is the adapter
                // notified.
                deviceListAdapter.saveOrder();
                deviceListAdapter.notifyChanged();
            }
        });

        RecyclerView recyclerView = root.findViewById(R.id.listview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(deviceListAdapter);

        // The swipe callback is given the same adapter, and the helper built from it is the one
        // onStartDrag uses to begin drags.
        SwipeCallback callback = new SwipeCallback(deviceListAdapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onOptionItemClicked(int itemId) {
        // Case 4 launches ImportDevice with the same request code as edits, so a successful import
        // refreshes the list through onActivityResult.
        switch (itemId) {
            case 1:
                addDevice();
                break;
            case 2:
                scanQrCode();
                break;
            case 3:
                exportDevices();
                break;
            case 4:
                Intent intent = new Intent(getContext(), ImportDevice.class);
                startActivityForResult(intent, 43804160);
                break;
            case 5:
                confirmDeleteAll();
                break;
        }

        // Keeps the option menu open whichever item was chosen, including unknown ids.
        getMainActivity().setMenuOpen(true);
    }

    @Override
    protected void setupViews(ViewGroup root) {
        // Setup title text
        TextView titleView = root.findViewById(R.id.title_text);
        titleView.setText(Localizer.translate("l10n_contents_title_device_list"));

        // setupRecyclerView has to run before the badge update, because it creates the adapter
        // whose item count is read there.
        setupRecyclerView(root);
        setupOverlayButton(root);

        getMainActivity().setBadgeCount(3, deviceListAdapter.getItemCount());

        // The detector is built only to ask isOperational and is released straight away. Its
        // answer sets cameraAvailable and decides whether menu id 2 is enabled.
        com.google.android.gms.vision.barcode.BarcodeDetector detector = new com.google.android.gms.vision.barcode.BarcodeDetector.Builder(getActivity())
                .build();

        cameraAvailable = detector.isOperational();
        detector.release();

        getMainActivity().setMenuItemEnabled(2, cameraAvailable);
    }

    @Override
    public void onPermissionResult(String permission, boolean granted) {
        // Only the camera permission is handled here; results for other permissions are ignored.
        if ("android.permission.CAMERA".equals(permission)) {
            if (granted) {
                // The pending profile is cleared before scanning, as in addDevice, so no profile
                // from an earlier edit stays set.
                GlobalVars.setPendingProfile(null);
                Intent intent = new Intent(getContext(), QRScanner.class);
                startActivityForResult(intent, 43804161);
            } else {
                String message = Localizer.translate("l10n_permission_denied");
                DisplayInfo.showToast(getContext(), message, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Reloads the adapter's data, notifies the list and resyncs badge slot 3 with the new count.
     * It is used after edits, imports and deletes.
     */
    private void refreshList() {
        deviceListAdapter.reload();
        deviceListAdapter.notifyChanged();
        getMainActivity().setBadgeCount(3, deviceListAdapter.getItemCount());
    }

    private void addDevice() {
        GlobalVars.setPendingProfile(null);
        Intent intent = new Intent(getContext(), EditDevice.class);
        startActivityForResult(intent, 43804160);
    }

    private void scanQrCode() {
        // Checked here as well as through the disabled menu entry, because the overlay QR button
        // stays clickable.
        if (!cameraAvailable) {
            String message = Localizer.translate("l10n_not_supprt_qr_code");
            DisplayInfo.showToast(getContext(), message, Toast.LENGTH_SHORT);
            return;
        }

        String permission = "android.permission.CAMERA";
        String rationale = Localizer.translate("l10n_permission_desc_camera");
        // The result comes back through onPermissionResult.
        getMainActivity().requestPermission(permission, rationale, "permissionCamera");
    }

    /**
     * Serialises the GlobalVars profiles to JSON with DeviceShareCodec, writes the text to
     * export.pion through SafStorage, then looks that document up again in order to share it.
     */
    private void exportDevices() {
        List<DeviceInfo> devices = GlobalVars.getProfiles();
        Context context = getContext();

        // A fragment without a context returns here and writes nothing.
        if (context == null)
            return;

        SafStorage helper = GlobalVars.getHelper(context);
        String text = DeviceShareCodec.toJson(devices);

        String filePath = "export.pion";

        helper.writeText(context, text, filePath);

        DocumentFile exportedDoc = helper.findDocument(filePath);

        // Shares only when the written document is found and exists; otherwise it only logs,
        // and only in debug mode.
        if (exportedDoc != null && exportedDoc.exists()) {
            Uri uri = exportedDoc.getUri();

            // A file: URI is converted into a content URI through FileProvider, using the package
            // name plus ".provider" as authority; for example, package com.example.app gives
            // com.example.app.provider. Any other URI is shared as it is.
            if (uri.toString().startsWith("file")) {
                File file = SafStorage.getExistingFile(uri.toString());

                if (file == null) {
                    String errorText = Localizer.translate("l10n_error");
                    DisplayInfo.showToast(context, errorText, Toast.LENGTH_SHORT);

                    Log.e("3R_MngDevice", "Failed to get export list file");

                    return;
                }

                String authority = context.getPackageName() + ".provider";
                uri = FileProvider.getUriForFile(context, authority, file);
            }

            // The document is offered as a generic binary stream through a chooser titled with
            // l10n_share_title.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, Localizer.translate("l10n_share_title")));
        } else {
            if (DebugMode.debugMode)
                Log.e("3R_MngDevice", "Failed to save export list file");
        }
    }

    private void confirmDeleteAll() {
        String message = Localizer.translate("l10n_remove_all_device");

        // The dialog is not cancelable, so only its two buttons can close it.
        new AlertDialog.Builder(getActivity())
                .setTitle(Localizer.translate("l10n_info"))
                .setMessage(message)
                .setPositiveButton(Localizer.translate("l10n_delete"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The database is cleared before the GlobalVars list is set to null, and
                        // refreshList then reloads the adapter from that emptied state.
                        DeviceDatabase.clearDevices();
                        GlobalVars.setProfiles(null);
                        refreshList();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(Localizer.translate("l10n_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void confirmRemoveDevice(final DeviceInfo device) {
        String message = Localizer.format("l10n_remove_device", device.name);

        new AlertDialog.Builder(getActivity())
                .setTitle(Localizer.translate("l10n_info"))
                .setMessage(message)
                .setPositiveButton(Localizer.translate("l10n_delete"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Profiles are re-read from DeviceDatabase after the delete, so GlobalVars
                        // matches storage before the adapter reloads.
                        DeviceDatabase.deleteDevice(device);
                        GlobalVars.setProfiles(DeviceDatabase.getDevices());
                        refreshList();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(Localizer.translate("l10n_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }
}
