package com.lanvolio.standalone.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Process;

import app.diagnostics.DisplayInfo;

import java.util.ArrayList;

/**
 * The application: it keeps the session that Intro starts (the static singletons it registers
 * stay referenced here), counts the living activities and ends the process on exit.
 */
public class DSApplication extends Application
{
    private final ArrayList<Object> sessionObjects = new ArrayList<>();
    private boolean session = false;
    private boolean exiting = false;
    private int activityCount = 0;
    private Activity lastActivity = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        DisplayInfo.init(this);
    }

    /** Counts a new activity; false while the process is on its way out. */
    public boolean acquire()
    {
        if (exiting)
        {
            return false;
        }
        activityCount++;
        return true;
    }

    public void release()
    {
        if (activityCount > 0)
        {
            activityCount--;
        }
    }

    public void restoreSession()
    {
        session = true;
    }

    public boolean hasSession()
    {
        return session;
    }

    public void addSessionObject(Object object)
    {
        sessionObjects.add(object);
    }

    public void rememberActivity(Activity activity)
    {
        lastActivity = activity;
    }

    /** Ends the session and the process, as Android ends an app. */
    public void exitApp(Activity activity)
    {
        exiting = true;
        session = false;
        sessionObjects.clear();
        if (lastActivity != null && lastActivity != activity && !lastActivity.isFinishing())
        {
            lastActivity.finish();
        }
        lastActivity = null;
        Process.killProcess(Process.myPid());
    }
}
