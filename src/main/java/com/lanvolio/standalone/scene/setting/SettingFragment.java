/*
 * Shows the settings list: a P2P server switch entry when more than one host is configured, and an
 * app version entry. Tapping the switch entry advances the server index, stores it in the
 * preferences, updates GlobalVars and rebuilds the list so the subtitle names the new server.
 * refreshItems is the only place items are built and it clears the adapter first, so repeated
 * calls never duplicate entries.
 */
package com.lanvolio.standalone.scene.setting;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.config.GlobalVars;
import app.config.Localizer;
import app.config.ServerConfig;
import app.config.SettingsStore;
import app.diagnostics.DebugMode;
import app.device.ListItem;
import app.menu.SettingsAdapter;

import com.emw.arnix.R;
import com.lanvolio.standalone.utils.BaseSceneFragment;

import java.util.List;

public class SettingFragment extends BaseSceneFragment {

    private SettingsAdapter adapter;

    private void switchP2pServer() {
        // Advances to the next host and wraps: with 3 hosts, index 2 becomes 3, which is reset to
        // 0.
        int nextServer = GlobalVars.getServerIndex() + 1;
        if (nextServer >= ServerConfig.hosts.length) {
            nextServer = 0;
        }
        SharedPreferences preferences = SettingsStore.getPreferences(getContext());
        // Written with apply, which saves in the background, before the in-memory index is
        // changed.
        preferences.edit().putInt("p2pServerIndex", nextServer).apply();

        GlobalVars.setServerIndex(nextServer);
        refreshItems();
        adapter.notifyDataSetChanged();
    }

    private void refreshItems() {
        adapter.clearItems();

        // Item id 1 marks the entry onItemClick acts on; its subtitle key ends in the server
        // index, for example l10n_p2p_switch_0 for the first host.
        if (ServerConfig.hosts.length > 1) {
            SettingsAdapter.SettingItem item = new SettingsAdapter.SettingItem(1);
            item.title = Localizer.translate("l10n_p2p_switch");
            item.subtitle = Localizer.translate("l10n_p2p_switch_" + GlobalVars.getServerIndex());
            adapter.addItem(item);
        }

        try {
            PackageInfo packageInfo = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);

            SettingsAdapter.SettingItem item = new SettingsAdapter.SettingItem(0);
            item.title = Localizer.translate("l10n_version");
            // Name and code joined by a dot, for example name 2.1 with code 45 gives 2.1.45.
            item.subtitle = packageInfo.versionName + "." + packageInfo.versionCode;
            adapter.addItem(item);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setupViews(ViewGroup root) {
        TextView titleText = root.findViewById(R.id.title_text);
        titleText.setText(Localizer.translate("l10n_contents_title_setting"));
        DebugMode.attachDebugTrigger(titleText, null);

        adapter = new SettingsAdapter(getContext());
        refreshItems();

        ListView listView = root.findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // Only the switch entry (id 1) reacts; taps on the version entry (id 0) do
                // nothing.
                SettingsAdapter.SettingItem item = (SettingsAdapter.SettingItem) adapter.getItem(index);
                if (item.itemId == 1) {
                    switchP2pServer();
                }
            }
        });
    }

    @Override
    public void onOptionItemClicked(int id) {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting;
    }

    @Override
    public int getSceneId() {
        return 3;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public List<ListItem> getMenuItems() {
        return null;
    }
}
