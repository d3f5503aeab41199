/*
 * register creates a receiver and registers it for connectivity broadcasts. The caller then
 * attaches a Handler with setHandler. unregister clears the handler before unregistering, so no
 * message is sent after it. detectState maps the active network to a state code and is public for
 * a direct check. onReceive stores its result in the shared static state before sending the
 * message.
 */
package app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

/**
 * Follows the connectivity broadcasts: each change stores the new state in {@link #state} and then
 * sends message 54784 to the handler. States: 54785 Wi-Fi, 54786 mobile (slow), 54787 another
 * connected network, 54793 no network.
 */
public class NetworkStateReceiver extends BroadcastReceiver
{
    public static final int MESSAGE_NETWORK_CHANGED = 54784;
    public static final int STATE_WIFI = 54785;
    public static final int STATE_MOBILE = 54786;
    public static final int STATE_OTHER = 54787;
    public static final int STATE_NONE = 54793;

    /**
     * Static, so it is shared by every receiver. It stays STATE_NONE until the first broadcast;
     * detectState alone does not update it.
     */
    public static int state = STATE_NONE;

    private Handler handler = null;

    public static NetworkStateReceiver register(Context context)
    {
        NetworkStateReceiver receiver = new NetworkStateReceiver();
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        return receiver;
    }

    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }

    public void unregister(Context context)
    {
        handler = null;
        context.unregisterReceiver(this);
    }

    @SuppressWarnings("deprecation")
    public static int detectState(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but is not connected counts as no network.
        if (info == null || !info.isConnected())
        {
            return STATE_NONE;
        }
        switch (info.getType())
        {
        case ConnectivityManager.TYPE_WIFI:
            return STATE_WIFI;
        case ConnectivityManager.TYPE_MOBILE:
            return STATE_MOBILE;
        // Every network type other than Wi-Fi and mobile, such as Ethernet, maps to STATE_OTHER.
        default:
            return STATE_OTHER;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        state = detectState(context);
        // The state is updated even without a handler, so readers of state see the change before
        // setHandler is called.
        if (handler != null)
        {
            handler.sendEmptyMessage(MESSAGE_NETWORK_CHANGED);
        }
    }
}
