package standin.host;

import android.app.ActivityManager;
import android.os.Debug;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Stand-in for the memory figures of processes that ActivityManager gives, which Robolectric
 * lacks (it returns null): the app's own process reports what Debug.getMemoryInfo reads for it,
 * any other process an empty record.
 */
@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager
{
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids)
    {
        Debug.MemoryInfo[] result = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++)
        {
            result[i] = new Debug.MemoryInfo();
            if (pids[i] == Process.myPid())
            {
                Debug.getMemoryInfo(result[i]);
            }
        }
        return result;
    }
}
