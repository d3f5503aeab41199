/*
 * Shows the built-in manual as a list of images under two tab buttons. Choosing a tab disables its
 * button, clears the adapter and starts an ImageLoadTask that decodes that tab's drawables off the
 * UI thread and adds them to the list one at a time as they arrive. The inherited destroyed flag
 * and the task's cancelled state are checked on the UI thread so that no image is added after
 * canSwitchTo or a tab change has cleared the list.
 */
package com.lanvolio.standalone.scene.manual;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.config.Localizer;
import app.device.ListItem;
import app.diagnostics.BitmapLoader;
import app.menu.ManualAdapter;

import com.emw.arnix.R;
import com.lanvolio.standalone.utils.BaseSceneFragment;

import java.util.List;

public class ManualFragment extends BaseSceneFragment {

    /**
     * Drawable resources for each tab, shown in array order.
     */
    private static final int[] page1Images = {
            R.drawable.manual_1_01,
            R.drawable.manual_1_02,
            R.drawable.manual_1_03,
            R.drawable.manual_1_04
    };
    private static final int[] page2Images = {
            R.drawable.manual_2_01,
            R.drawable.manual_2_02,
            R.drawable.manual_2_03,
            R.drawable.manual_2_04
    };

    private Button type1Button;
    private Button type2Button;
    private ManualAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_manual;
    }

    @Override
    protected void setupViews(ViewGroup root) {
        // Without a context the views are left unbound.
        Context context = getContext();
        if (context == null)
            return;

        TextView titleText = root.findViewById(R.id.title_text);
        titleText.setText(Localizer.translate("l10n_contents_title_manual"));

        type1Button = root.findViewById(R.id.manual_type_1_btn);
        type1Button.setText(Localizer.translate("l10n_manual_tab_1"));
        type1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showType(1);
            }
        });

        type2Button = root.findViewById(R.id.manual_type_2_btn);
        type2Button.setText(Localizer.translate("l10n_manual_tab_2"));
        type2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showType(2);
            }
        });

        adapter = new ManualAdapter(context);

        ListView listView = root.findViewById(R.id.listview);
        listView.setAdapter(adapter);

        // The first tab is loaded as soon as the views are ready.
        showType(1);
    }

    @Override
    public boolean canSwitchTo(BaseSceneFragment sceneFragment) {
        // Marks the scene as leaving before clearing the images, so progress updates still queued
        // from a running task are dropped; the switch is never refused.
        destroyed = true;
        adapter.clearImages();
        return true;
    }

    private void showType(int type) {
        // The shown tab's button is disabled so pressing it again cannot restart the same load;
        // for example showType(2) leaves only the first button enabled.
        type1Button.setEnabled(type != 1);
        type2Button.setEnabled(type != 2);

        // A load still running for the other tab is cancelled first; the images that it already
        // published are dropped in onProgressUpdate, so none reach the adapter after the clear.
        cancelLoadTask();
        adapter.clearImages();
        loadTask = new ImageLoadTask().execute(type);
    }

    @Override
    public void onOptionItemClicked(int id) {
    }

    @Override
    public int getSceneId() {
        return 4;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public List<ListItem> getMenuItems() {
        return null;
    }

    @SuppressLint("StaticFieldLeak")
    private class ImageLoadTask extends AsyncTask<Integer, Bitmap, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            int[] images;
            // Any value other than 1 selects the second tab's images.
            if(params[0] == 1)
                images = page1Images;
            else
                images = page2Images;

            for (int iconId : images) {
                Bitmap icon = BitmapLoader.loadResource(iconId);
                // Each bitmap is published as soon as it is decoded, so the list fills image by
                // image instead of after the whole page.
                publishProgress(icon);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap ... bitmaps) {
            // Runs on the UI thread; skip once the scene is leaving or the load was cancelled, so
            // the adapter is not refilled after canSwitchTo or showType cleared it.
            if (destroyed || isCancelled()) {
                return;
            }

            adapter.addImage(bitmaps[0]);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Void result) {
            // AsyncTask does not call onPostExecute for a cancelled task, so only the leaving
            // state is checked before the final refresh.
            if (destroyed) {
                return;
            }
            adapter.notifyDataSetChanged();
        }
    }
}
