/*
 * Hosts one scene fragment at a time in the contents layer, with a side menu and an option menu
 * from the layout placed over it. onCreate sets up the native layer, DraManager and a network
 * receiver. The first onResume picks a start scene from the startMenuIndex preference, and
 * switchScene swaps scenes, applies each scene's orientation and resets both menus. Touch dispatch
 * and the back key close an open menu first; back then goes to the device list, and otherwise
 * needs two presses within two seconds to leave. Network changes reach the current scene and are
 * passed as a status code to DraManager for every profile.
 */
package com.lanvolio.standalone.scene;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import app.config.GlobalVars;
import app.config.Localizer;
import app.config.SettingsStore;
import app.device.DeviceInfo;
import app.diagnostics.DebugMode;
import app.diagnostics.DisplayInfo;
import app.network.NetworkStateReceiver;

import com.emw.arnix.R;
import com.lanvolio.standalone.dra.DraManager;
import com.lanvolio.standalone.dra.Dra2JniLib;
import com.lanvolio.standalone.scene.device.DeviceManagerFragment;
import com.lanvolio.standalone.scene.gallery.GalleryScene;
import com.lanvolio.standalone.scene.menu.OptionMenu;
import com.lanvolio.standalone.scene.menu.SideMenu;
import com.lanvolio.standalone.scene.player.PlayerFragment;
import com.lanvolio.standalone.scene.setting.SettingFragment;
import com.lanvolio.standalone.utils.BaseActivity;
import com.lanvolio.standalone.utils.BaseSceneFragment;
import com.lanvolio.standalone.utils.UiHelper;

import java.util.List;

public class Main extends BaseActivity
{
    private NetworkStateReceiver networkReceiver = null;
    /**
     * Set only by switchScene and null until the first onResume picks a scene; the menu methods
     * return early while it is null.
     */
    private BaseSceneFragment currentScene = null;
    private SideMenu sideMenu = null;
    private OptionMenu optionMenu = null;
    private DraManager draManager = null;
    /**
     * True for two seconds after a first back press; a second press in that window goes to the
     * default back handling.
     */
    private boolean exitPending = false;
    /**
     * Both open flags are changed only by the show and hide methods; touch dispatch and the back
     * key read them.
     */
    private boolean sideMenuOpen = false;
    private boolean optionMenuOpen = false;

    /**
     * Both menus are declared in the activity layout and found by id, so this must run after
     * setContentView.
     */
    private void bindMenus()
    {
        FragmentManager fm = getFragmentManager();

        sideMenu = (SideMenu) fm.findFragmentById(R.id.main_side_menu);
        optionMenu = (OptionMenu) fm.findFragmentById(R.id.main_option_menu);
    }

    /**
     * A stored index from 0 to 3 picks its scene when the side menu has that entry. Otherwise the
     * player is chosen if there is a current profile and a player entry. Failing that, the first
     * present entry among device manager, gallery and settings is taken, with the player as the
     * last resort. For example, index 2 with no gallery entry, a current profile and a player
     * entry gives the player.
     */
    private void selectStartScene()
    {
        SharedPreferences pref = SettingsStore.getPreferences(getBaseContext());
        int selectedOption = pref.getInt("startMenuIndex", -1);
        Class<? extends BaseSceneFragment> currentClass;

        // preference not set or the prefer scene removed
        if (selectedOption == 0 && sideMenu.hasMenu(0))
        {
            currentClass = DeviceManagerFragment.class;
        }
        else if (selectedOption == 1 && sideMenu.hasMenu(1))
        {
            currentClass = PlayerFragment.class;
        }
        else if (selectedOption == 2 && sideMenu.hasMenu(2))
        {
            currentClass = GalleryScene.class;
        }
        else if (selectedOption == 3 && sideMenu.hasMenu(3))
        {
            currentClass = SettingFragment.class;
        }
        else
        {
            if (GlobalVars.getCurrentProfile() != null && sideMenu.hasMenu(1))
            {
                currentClass = PlayerFragment.class;
            }
            else if (sideMenu.hasMenu(0))
            {
                currentClass = DeviceManagerFragment.class;
            }
            else if (sideMenu.hasMenu(2))
            {
                currentClass = GalleryScene.class;
            }
            else if (sideMenu.hasMenu(3))
            {
                currentClass = SettingFragment.class;
            }
            else
            {
                currentClass = PlayerFragment.class;
            }
        }

        try
        {
            // newInstance needs a public no-argument constructor. If it fails, the error is only
            // printed and currentScene stays null, so the next onResume tries again.
            BaseSceneFragment scene = currentClass.newInstance();
            switchScene(scene);
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean handleCustomMessage(Message msg)
    {
        // The state is read from the receiver's static field, not from the message. With no
        // network only a toast is shown and the scene is not told. Device status is updated in
        // every case.
        if (msg.what == NetworkStateReceiver.MESSAGE_NETWORK_CHANGED)
        {
            int state = NetworkStateReceiver.state;
            if (state == NetworkStateReceiver.STATE_NONE)
            {
                String msg2 = Localizer.translate("l10n_network_disconnect");
                DisplayInfo.showToast(getBaseContext(), msg2, Toast.LENGTH_LONG);
            }
            else
            {
                currentScene.onNetworkStateChanged(state);
            }

            updateDeviceStatus(NetworkStateReceiver.state);
        }
        else if (msg.what == 33541376)
        {
            exitPending = false;
        }

        return false;
    }

    /**
     * The scene is notified on every call, even when the menu was already closed, as happens in
     * switchScene.
     */
    public void hideSideMenu(boolean animated)
    {
        if (currentScene == null)
        {
            return;
        }
        currentScene.onMenuToggled();

        sideMenu.closeMenu(animated);
        sideMenuOpen = false;
    }

    /**
     * Refused while the scene is busy or a progress indicator shows, in which case optionMenuOpen
     * stays false.
     */
    public void showOptionMenu(boolean animated)
    {
        if (currentScene == null)
        {
            return;
        }
        if (currentScene.busy) // can't open now
        {
            return;
        }
        if (UiHelper.isProgressShowing(this)) // can't open now
        {
            return;
        }

        currentScene.onMenuToggled();

        optionMenu.openMenu(animated);
        optionMenuOpen = true;
    }

    public void showSideMenu(boolean animated)
    {
        if (currentScene == null)
        {
            return;
        }
        if (currentScene.busy) // can't open now
        {
            return;
        }
        if (UiHelper.isProgressShowing(this)) // can't open now
        {
            return;
        }

        currentScene.onMenuToggled();

        sideMenu.openMenu(animated);
        sideMenuOpen = true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Every event is consumed here, so nothing underneath reacts.
        if (touchDisabled)
        {
            Log.i("3R_Main", "Touch disabled");
            return true;
        }

        if (UiHelper.isProgressShowing(this))
        {
            Log.i("3R_Main", "Progressing, touch disabled");
            return true;
        }

        // A touch right of the side menu's width is consumed, and only its down event closes the
        // menu, so the rest of that gesture is swallowed as well. For example, with a 300 px menu,
        // a down at x=500 closes it.
        if (sideMenuOpen)
        {
            if (sideMenu != null)
            {
                float width = sideMenu.getMenuWidth();
                if (ev.getX() > width)
                {
                    if (ev.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        hideSideMenu(true);
                    }
                    return true;
                }
            }
        }

        if (optionMenuOpen)
        {
            if (optionMenu != null)
            {
                // The option menu sits at the right edge, so the area outside it is left of the
                // screen width minus the menu width. For example, a 1080 px screen and a 400 px
                // menu close it on a down below x=680.
                float width = getResources().getDisplayMetrics().widthPixels;
                width = width - optionMenu.getMenuWidth();
                if (ev.getX() < width)
                {
                    if (ev.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        hideOptionMenu(true);
                    }
                    return true;
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    public List<Integer> getControlButtonKeys()
    {
        return optionMenu.getShownIds();
    }

    public void toggleOptionMenu(boolean animated)
    {
        if (optionMenuOpen)
        {
            hideOptionMenu(animated);
        }
        else
        {
            showOptionMenu(animated);
        }
    }

    public void refreshSideMenu()
    {
        if (sideMenu != null && currentScene != null)
        {
            DisplayInfo.applyStatusBar(this, R.color.indicator_color_light, false);

            int sceneId = currentScene.getSceneId();
            sideMenu.selectMenu(sceneId);
        }
    }

    public void refreshOptionMenu()
    {
        optionMenu.updateItems(currentScene);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        DisplayInfo.setStatusBarColorRes(this, R.color.indicator_color_light);

        // Network changes arrive as messages on handler and are checked in handleCustomMessage.
        networkReceiver = NetworkStateReceiver.register(this);
        networkReceiver.setHandler(handler);


        // The native layer is set up before DraManager is fetched; onDestroy undoes the two in
        // reverse order.
        Dra2JniLib.draInit();
        draManager = DraManager.getInstance();

        bindMenus();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        draManager.release();
        Dra2JniLib.draExit();

        if (networkReceiver != null)
        {
            networkReceiver.unregister(this);
        }

        if (app != null)
        {
            app.exitApp(this);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Back is handled in order: the side menu, then the option menu, then the scene's device
        // list, then the two-press exit.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (sideMenuOpen)
            {
                hideSideMenu(true);
                return true;
            }

            if (optionMenuOpen)
            {
                hideOptionMenu(true);
                return true;
            }

            // With the device list shown, back goes to the scene instead of counting toward
            // exit.
            if (currentScene.isDeviceListShown())
            {
                currentScene.onBackPressed();
                return true;
            }

            // When exitPending is already true, the key falls through to the default handling
            // below.
            if (!exitPending)
            {
                exitPending = true;

                String msg = Localizer.translate("l10n_press_back_for_exit");
                DisplayInfo.showToast(getBaseContext(), msg, Toast.LENGTH_SHORT);
                handler.sendEmptyMessageDelayed(33541376, 2000);
                return true;
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            toggleSideMenu(true);
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results are forwarded only when a scene exists and on Android 6 or later.
        if (currentScene != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            currentScene.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else
        {
            if (DebugMode.debugMode)
            {
                Log.w("3R_Main", "Request permission result ignored");
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Only the first resume, or one after a failed scene creation, picks a start scene; later
        // resumes keep the current one.
        if (currentScene == null)
        {
            selectStartScene();
        }
    }

    /**
     * With top true, the three layers start below the title bar height; false lets them cover the
     * full height. switchScene always passes true.
     */
    public void setMenuLayersPadding(boolean top)
    {
        ViewGroup sideMenuLayer = findViewById(R.id.main_side_menu_layer);
        ViewGroup optionMenuLayer = findViewById(R.id.main_option_menu_layer);
        View dimmedLayer = findViewById(R.id.main_dimmed_layer);

        int padding = getResources().getDimensionPixelSize(R.dimen.title_bar_height);
        if (!top)
        {
            padding = 0;
        }

        sideMenuLayer.setPadding(0, padding, 0, 0);
        optionMenuLayer.setPadding(0, padding, 0, 0);
        dimmedLayer.setPadding(0, padding, 0, 0);
    }

    public void rebootDevice()
    {
        // Reboot is handled only by the player scene; any other scene ignores it.
        if (currentScene instanceof PlayerFragment)
        {
            PlayerFragment player = (PlayerFragment) currentScene;
            player.rebootDevice();
        }
    }

    public void toggleSideMenu(boolean animated)
    {
        if (sideMenuOpen)
        {
            hideSideMenu(animated);
        }
        else
        {
            showSideMenu(animated);
        }
    }

    public void setMenuItemChecked(int menuId, boolean selected)
    {
        optionMenu.setItemSelected(menuId, selected);
    }

    public void setMenuItemEnabled(int menuId, boolean enabled)
    {
        optionMenu.setItemEnabled(menuId, enabled);
    }

    public BaseSceneFragment getCurrentScene()
    {
        return currentScene;
    }

    @Override
    protected void onPermissionResult(String pref, boolean ok)
    {
        if (currentScene != null)
        {
            currentScene.onPermissionResult(pref, ok);
        }
    }

    public void hideOptionMenu(boolean animated)
    {
        if (currentScene == null)
        {
            return;
        }
        currentScene.onMenuToggled();

        optionMenu.closeMenu(animated);
        optionMenuOpen = false;
    }

    /** A menu took its size and hid itself; the one marked in the side menu follows the scene. */
    public void onMenuLaidOut()
    {
        refreshSideMenu();
    }

    /** Keeps the option menu open, or closes it, after a scene handled one of its items. */
    public void setMenuOpen(boolean open)
    {
        if (open)
        {
            showOptionMenu(true);
        }
        else
        {
            hideOptionMenu(true);
        }
    }

    public void setBadgeCount(int index, int count)
    {
        sideMenu.setBadgeCount(index, count);
    }

    /**
     * Maps the network state to a code for DraManager: 1 for wifi or mobile, 2 for other, and 0
     * for anything else, including no network. The code is applied to every profile, so STATE_WIFI
     * sets 1 on each device. Nothing is sent when there are no profiles.
     */
    private void updateDeviceStatus(int netState)
    {
        List<DeviceInfo> list = GlobalVars.getProfiles();
        if (list.isEmpty())
        {
            return;
        }

        int st;
        switch (netState)
        {
            case NetworkStateReceiver.STATE_WIFI:
            case NetworkStateReceiver.STATE_MOBILE:
                st = 1;
                break;

            case NetworkStateReceiver.STATE_OTHER:
                st = 2;
                break;

            default:
                st = 0;
                break;
        }

        for (DeviceInfo info : list)
        {
            draManager.setNetworkBroken(info, st);
        }
    }

    /**
     * getSceneId serves as a scene identity here: a scene with the same value as the current
     * one is not reloaded.
     */
    public void switchScene(BaseSceneFragment scene)
    {
        if (currentScene != null && currentScene.getSceneId() == scene.getSceneId())
        {
            return;
        }

        // The current scene may refuse the switch, which leaves everything unchanged.
        if (currentScene != null && !currentScene.canSwitchTo(scene))
        {
            return;
        }

        setMenuLayersPadding(true);

        // clear any fullScreen
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.main_contents_layer, scene);
        // commitAllowingStateLoss lets a switch go through after the activity state has been
        // saved, at the cost of that switch being lost if the state is restored.
        ft.commitAllowingStateLoss();

        // currentScene changes at once, though the transaction runs later, so the calls below
        // already act for the new scene.
        currentScene = scene;

        // lock or unlock screen orientation
        int orientation = currentScene.getScreenOrientation();
        setRequestedOrientation(orientation);

        refreshSideMenu();
        // Both menus are closed without animation, and each close also notifies the new scene
        // through onMenuToggled.
        hideSideMenu(false);
        hideOptionMenu(false);
        optionMenu.updateItems(currentScene);
    }
}
