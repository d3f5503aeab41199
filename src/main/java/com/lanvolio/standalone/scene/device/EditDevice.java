/*
 * Edits one device profile held in a working DeviceInfo and saves it to DeviceDatabase. onCreate
 * copies the pending profile into that object, each bind method fills one section of the form from
 * it and wires listeners, and the save button runs collectInput, validateInput, isNameDuplicated
 * and saveDevice in that order, stopping at the first check that returns true. The
 * encryptedPasswordShown flag is shared by the password watcher, the encryption checkbox and
 * collectInput to keep a stored encrypted password from being edited in place or encrypted twice.
 * On a successful save the global profile list is reloaded, RESULT_OK is set and the screen
 * finishes.
 */
package com.lanvolio.standalone.scene.device;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.config.DeviceDatabase;
import app.config.GlobalVars;
import app.config.Localizer;
import app.device.DeviceInfo;
import app.diagnostics.Converter;
import app.diagnostics.DebugMode;
import app.diagnostics.DisplayInfo;

import com.emw.arnix.R;
import com.lanvolio.standalone.utils.BaseActivity;
import com.lanvolio.standalone.utils.DeviceShareCodec;
import com.lanvolio.standalone.utils.UiHelper;

import java.util.List;

/**
 * Adds a new device or edits one passed in through the pending profile; deviceIndex above 0 means
 * an existing device.
 */
public class EditDevice extends BaseActivity {

    private EditText nameInput;
    private EditText addressInput;
    private TextView addressLabel;
    private EditText portInput;
    private CheckBox magicIpCheck;
    private EditText idInput;
    private EditText passwordInput;
    private CheckBox eventRecordCheck;
    private CheckBox advSearchCheck;
    private CheckBox highresCheck;
    private CheckBox autoLoginCheck;
    private CheckBox encryptionCheck;
    /**
     * True while the password field still holds the stored encrypted password untouched; the first
     * text change or unchecking encryption clears it.
     */
    private boolean encryptedPasswordShown;

    /**
     * Working object the form is filled from when binding and written into by collectInput; it is
     * what gets validated and saved.
     */
    private DeviceInfo device;

    public EditDevice() {
        device = new DeviceInfo();
        encryptedPasswordShown = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_device);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        DisplayInfo.setStatusBarColorRes(this, R.color.indicator_color_light);

        DeviceInfo source = GlobalVars.getPendingProfile();
        // The pending profile is cleared when this screen finishes (onDestroy), so a later open
        // starts empty unless a new one is set, while a recreated screen reads it again.
        if (source != null) {
            device.copyFrom(source);
        }

        // The bind methods run after the copy because they read device to prefill the views, and
        // before the two calls below, which use views these methods look up.
        bindButtons();
        bindServerSection();
        bindLoginSection();
        bindOptionSection();
        bindQrCode();

        // The checkboxes were set before their listeners were attached, so the starting label,
        // port and credential states are applied here explicitly.
        setMagicIpMode(device.magicIp);
        setCredentialsEnabled(device.autoLogin);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            GlobalVars.setPendingProfile(null);
        }
    }

    private void bindButtons() {
        TextView titleText = findViewById(R.id.title_text);
        if (device.deviceIndex > 0) {
            titleText.setText(Localizer.translate("l10n_edit_device"));
        } else {
            titleText.setText(Localizer.translate("l10n_add_device"));
        }

        ImageButton closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageButton saveButton = findViewById(R.id.save_btn);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are copied into device first because the checks below read device, not
                // the views. validateInput and isNameDuplicated report a problem by returning
                // true, and finish runs only when saveDevice succeeds, so any failure leaves the
                // form open for another try.
                collectInput();
                if (validateInput())
                    return;
                if (isNameDuplicated())
                    return;
                if (saveDevice()) {
                    finish();
                }
            }
        });

    }

    @SuppressLint("CutPasteId")
    private void bindServerSection() {
        TextView sectionText = findViewById(R.id.server_section_text);
        sectionText.setText(Localizer.translate("l10n_server_info"));

        View nameLayer = findViewById(R.id.device_name_layer);
        TextView labelText = nameLayer.findViewById(R.id.label_text);
        labelText.setText(Localizer.translate("l10n_name"));
        nameInput = nameLayer.findViewById(R.id.input);
        nameInput.setText(device.name);
        nameInput.setHint(Localizer.translate("l10n_input_required"));
        nameInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);

        View magicIpLayer = findViewById(R.id.magic_ip_layer);
        labelText = magicIpLayer.findViewById(R.id.label_text);
        labelText.setText(Localizer.translate("l10n_magic_ip"));
        magicIpCheck = magicIpLayer.findViewById(R.id.checkbox);
        magicIpCheck.setChecked(device.magicIp);
        magicIpCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setMagicIpMode(isChecked);
            }
        });

        View addressLayer = findViewById(R.id.address_layer);
        // The address label is kept in a field because setMagicIpMode rewrites its text; the other
        // labels are set once here.
        addressLabel = addressLayer.findViewById(R.id.label_text);
        addressInput = addressLayer.findViewById(R.id.input);
        addressInput.setText(device.address);
        addressInput.setHint(Localizer.translate("l10n_input_required"));
        addressInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);

        View portLayer = findViewById(R.id.port_layer);
        labelText = portLayer.findViewById(R.id.label_text);
        labelText.setText(Localizer.translate("l10n_port"));
        portInput = portLayer.findViewById(R.id.input);
        portInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The port is prefilled only for a positive value outside magic IP mode, so a magic IP
        // device, or one with port 0, opens with an empty port field.
        if (device.port > 0 && !device.magicIp) {
            portInput.setText(String.valueOf(device.port));
        }
    }

    @SuppressLint("CutPasteId")
    private void bindLoginSection() {
        TextView sectionText = findViewById(R.id.login_section_text);
        sectionText.setText(Localizer.translate("l10n_login_info"));

        View idLayer = findViewById(R.id.id_layer);
        TextView labelText = idLayer.findViewById(R.id.label_text);
        labelText.setText(Localizer.translate("l10n_id"));
        idInput = idLayer.findViewById(R.id.input);
        idInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        // Stored credentials are shown only when auto login is on; collectInput blanks them when
        // it is off.
        if (device.autoLogin) {
            idInput.setText(device.getUserId());
        }

        View passwordLayer = findViewById(R.id.password_layer);
        labelText = passwordLayer.findViewById(R.id.label_text);
        labelText.setText(Localizer.translate("l10n_password"));
        // In developer mode a long press fills the password field with a fixed string; if the
        // stored encrypted password is still shown, the watcher reacts to that change by clearing
        // the field. Returning false leaves the long click unconsumed.
        labelText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (DebugMode.developerMode) {
                    showPasswordHint();
                }
                return false;
            }
        });
        passwordInput = passwordLayer.findViewById(R.id.input);
        if (device.autoLogin) {
            passwordInput.setText(device.password);
            // A stored encrypted password is flagged as shown so that it is not encrypted again
            // on save, and so the first edit to it clears the field instead of altering
            // ciphertext.
            encryptedPasswordShown = device.encrypted;
        }
        // The watcher is attached only after the stored password has been written, so that initial
        // setText does not trip the clear-on-edit logic.
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (encryptedPasswordShown) {
                    // The flag is cleared before setText("") because that call fires onTextChanged
                    // again; with the flag already false the nested call does nothing. The length
                    // check keeps an edit that already emptied the field, such as select-all and
                    // delete, from showing the dialog.
                    encryptedPasswordShown = false;
                    if (passwordInput.getText().length() > 0) {
                        passwordInput.setText("");
                        UiHelper.showMessageDialog(EditDevice.this, Localizer.translate("l10n_info"),
                                Localizer.translate("l10n_modify_encrypt_pass"));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @SuppressLint("CutPasteId")
    private void bindOptionSection() {
        TextView sectionText = findViewById(R.id.option_section_text);
        sectionText.setText(Localizer.translate("l10n_options"));

        View eventLayer = findViewById(R.id.event_record_layer);
        TextView labelText = eventLayer.findViewById(R.id.label_text);
        labelText.setText(Localizer.translate("l10n_event_record_only"));
        eventRecordCheck = eventLayer.findViewById(R.id.checkbox);
        eventRecordCheck.setChecked(device.eventOnly);

        View advSearchLayer = findViewById(R.id.adv_search_layer);
        labelText = advSearchLayer.findViewById(R.id.label_text);
        labelText.setText(Localizer.translate("l10n_enhanced_search"));
        advSearchCheck = advSearchLayer.findViewById(R.id.checkbox);
        advSearchCheck.setChecked(device.advancedSearch);

        View highresLayer = findViewById(R.id.highres_1div_layer);
        labelText = highresLayer.findViewById(R.id.label_text);
        labelText.setText(Localizer.translate("l10n_highres_channel"));
        highresCheck = highresLayer.findViewById(R.id.checkbox);
        highresCheck.setChecked(device.highRes1Div);

        View autoLoginLayer = findViewById(R.id.auto_login_layer);
        labelText = autoLoginLayer.findViewById(R.id.label_text);
        labelText.setText(Localizer.translate("l10n_auto_login"));
        autoLoginCheck = autoLoginLayer.findViewById(R.id.checkbox);
        autoLoginCheck.setChecked(device.autoLogin);
        autoLoginCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setCredentialsEnabled(isChecked);
            }
        });

        View cryptoLayer = findViewById(R.id.crypto_layer);
        labelText = cryptoLayer.findViewById(R.id.label_text);
        labelText.setText(Localizer.translate("l10n_encryption"));
        encryptionCheck = cryptoLayer.findViewById(R.id.checkbox);
        // Checked when encryption is the global default or the device is stored encrypted, so
        // under that default a plain device is saved encrypted unless the box is unchecked.
        encryptionCheck.setChecked(GlobalVars.isCryptoAsDefault() || device.encrypted);
        // The row is only ever made visible here; when crypto is unsupported it keeps the layout's
        // visibility, while the checkbox state set above still feeds collectInput.
        if (GlobalVars.isCryptoSupported()) {
            cryptoLayer.setVisibility(View.VISIBLE);
        }
        encryptionCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Turning encryption off while the stored ciphertext is shown clears the field,
                // since collectInput would otherwise save that encrypted text with encrypted set
                // to false. Turning it back on needs nothing, as the flag is then already false.
                if (!checked && encryptedPasswordShown) {
                    encryptedPasswordShown = false;
                    if (passwordInput.getText().length() > 0) {
                        passwordInput.setText("");
                        UiHelper.showMessageDialog(EditDevice.this, Localizer.translate("l10n_info"),
                                Localizer.translate("l10n_decrypt_password"));
                    }
                }
            }
        });
    }

    private void bindQrCode() {
        TextView textView = findViewById(R.id.qr_section_text);
        textView.setText(Localizer.translate("l10n_qr_export"));

        ImageView qrCode = findViewById(R.id.qr_code_image);
        // Only an existing device gets a QR code, a square of 180 dp in pixels; it is encoded once
        // from device as loaded in onCreate, so later edits on the form are not in it.
        if (device.deviceIndex > 0) {
            int size = (int) DisplayInfo.dpToPx(180);
            String data = DeviceShareCodec.toQrString(device);
            Bitmap qrBitmap = DeviceShareCodec.createQrBitmap(data, size, size);
            qrCode.setImageBitmap(qrBitmap);
        } else {
            textView.setVisibility(View.GONE);
            qrCode.setVisibility(View.GONE);
        }
    }

    /**
     * Hints mirror validateInput: with auto login on the ID is required and the password optional.
     * Disabling the fields keeps their text; collectInput blanks the values instead.
     */
    private void setCredentialsEnabled(boolean enabled) {
        if (enabled) {
            idInput.setHint(Localizer.translate("l10n_input_required"));
            passwordInput.setHint(Localizer.translate("l10n_input_optional"));
        } else {
            idInput.setHint(null);
            passwordInput.setHint(null);
        }
        idInput.setEnabled(enabled);
        passwordInput.setEnabled(enabled);
    }

    /**
     * Magic IP mode relabels the address field and disables the port, matching validateInput,
     * which skips the port check in that mode; a port typed earlier stays in the field and is
     * still parsed on save.
     */
    private void setMagicIpMode(boolean enabled) {
        if (enabled) {
            addressLabel.setText(Localizer.translate("l10n_magic_ip_name"));
            portInput.setHint(null);
            portInput.setEnabled(false);
        } else {
            addressLabel.setText(Localizer.translate("l10n_ip_address"));
            portInput.setHint(Localizer.translate("l10n_input_required"));
            portInput.setEnabled(true);
        }
    }

    /**
     * Rebuilds every editable field of device from the views on each save press, so a second press
     * after a failed check starts again from the typed text.
     */
    private void collectInput() {
        device.magicIp = magicIpCheck.isChecked();
        device.eventOnly = eventRecordCheck.isChecked();
        device.advancedSearch = advSearchCheck.isChecked();
        device.highRes1Div = highresCheck.isChecked();
        device.autoLogin = autoLoginCheck.isChecked();
        device.encrypted = encryptionCheck.isChecked();
        device.name = nameInput.getText().toString().trim();
        device.address = addressInput.getText().toString().trim();
        // 0 is passed as the fallback value; validateInput rejects any port below 1 unless magic
        // IP is on.
        device.port = Converter.parseIntOrDefault(portInput.getText().toString(), 0);
        if (device.autoLogin) {
            device.userId = idInput.getText().toString().trim();
            device.password = passwordInput.getText().toString();
        } else {
            device.userId = "";
            device.password = "";
        }
        if (device.encrypted) {
            // The user ID is encrypted on every encrypted save because it is reread as typed text
            // from idInput each time.
            device.encryptUserId();
            // When encryptedPasswordShown is still set the password is already encrypted text, so
            // it is left as is to avoid encrypting it twice.
            if (!encryptedPasswordShown) {
                device.encryptPassword();
            }
        }
    }

    /**
     * Returns true when another profile with a different deviceIndex has the same name, ignoring
     * case; the device being edited matches its own deviceIndex and is not counted.
     */
    private boolean isNameDuplicated() {
        if (device.name == null)
            return true;
        List<DeviceInfo> profiles = GlobalVars.getProfiles();
        String deviceName = device.name;
        for (DeviceInfo deviceInfo : profiles) {
            deviceInfo.fillEmptyFields();
            // Example: editing deviceIndex 3 as "Cam" is blocked by a profile with index 5 named
            // "cam" but not by its own stored entry with index 3; a new device still at index 0 is
            // compared against every profile.
            if (deviceName.equalsIgnoreCase(deviceInfo.name) && device.deviceIndex != deviceInfo.deviceIndex) {
                DisplayInfo.showToast(getBaseContext(),
                        Localizer.translate("l10n_device_name_duplicated"), Toast.LENGTH_SHORT);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true on the first failed rule, after its toast, and false when all pass. The rules
     * are a non-empty name, a non-empty address, a port of at least 1 unless magic IP is on, and a
     * non-empty user ID when auto login is on; for example magic IP with port 0 passes.
     */
    private boolean validateInput() {
        if (device.name == null || device.name.isEmpty()) {
            DisplayInfo.showToast(getBaseContext(),
                    Localizer.translate("l10n_no_device_name"), Toast.LENGTH_SHORT);
            return true;
        }
        if (device.address == null || device.address.isEmpty()) {
            DisplayInfo.showToast(getBaseContext(),
                    Localizer.translate("l10n_no_device_address"), Toast.LENGTH_SHORT);
            return true;
        }
        if (!device.magicIp && device.port < 1) {
            DisplayInfo.showToast(getBaseContext(),
                    Localizer.translate("l10n_no_device_port"), Toast.LENGTH_SHORT);
            return true;
        }
        if (device.autoLogin && (device.userId == null || device.userId.isEmpty())) {
            DisplayInfo.showToast(getBaseContext(),
                    Localizer.translate("l10n_no_device_id"), Toast.LENGTH_SHORT);
            return true;
        }
        return false;
    }

    private boolean saveDevice() {
        // deviceIndex 0 marks a device not yet stored; it takes the next index from the database
        // and the same number as its starting sort value.
        if (device.deviceIndex == 0) {
            device.deviceIndex = DeviceDatabase.getNextIndex();
            device.deviceSort = device.deviceIndex;
        }
        // After a failed save device keeps the index it was just given, so a retry skips the
        // branch above and saves under that same index.
        if (!DeviceDatabase.saveDevice(device)) {
            DisplayInfo.showToast(getBaseContext(),
                    Localizer.translate("l10n_failed_to_save_device"), Toast.LENGTH_SHORT);
            return false;
        }
        // The in-memory list is reloaded from the database so later getProfiles calls, including
        // the one in isNameDuplicated, see the saved device.
        GlobalVars.setProfiles(DeviceDatabase.getDevices());
        setResult(RESULT_OK);
        return true;
    }

    private void showPasswordHint() {
        passwordInput.setText("`~!@#$%^&*()_+|-=,./<>?;':[]{}");
    }
}
