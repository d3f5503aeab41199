/*
 * Samples one process's Dalvik-plus-native PSS and keeps the latest value, its room under the
 * large memory class, the peak and a running average, all in KB.
 */
package app.diagnostics;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

public class MemoryMonitor {

    public int totalMemoryKb = 0;
    public int processPssKb = 0;
    public int availableKb = 0;
    public int peakPssKb = 0;
    public int averagePssKb = 0;

    private int sampleCount = 0;

    public void sampleMemory(Context context, int pid) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) { return; }
        int[] pids = new int[] { pid };
        Debug.MemoryInfo[] info = activityManager.getProcessMemoryInfo(pids);
        this.totalMemoryKb = activityManager.getLargeMemoryClass() << 10; // MB -> KB
        this.processPssKb = info[0].dalvikPss + info[0].nativePss;
        this.availableKb = this.totalMemoryKb - this.processPssKb;
        if (this.peakPssKb < this.processPssKb) { this.peakPssKb = this.processPssKb; }
        // Capping the count at 100 makes later samples weigh 1/100: avg 300 with pss 400 gives
        // (300·99 + 400)/100 = 301.
        if (100 > this.sampleCount) { this.sampleCount++; }
        // With count n, avg = (avg·(n−1) + pss)/n; e.g. avg 200, n 3, pss 500 gives 300.
        this.averagePssKb = (this.averagePssKb * (this.sampleCount - 1) + this.processPssKb) / this.sampleCount;
    }

}
