/*
 * Base fragment that reaches its host through a typed BaseToolbarActivity reference and forwards
 * UI work, toasts and argument bundles to it. onAttach sets the reference and onDetach clears it.
 * Outside that window every forwarding helper does nothing. runOnActivity also drops work once
 * onDestroy has set the destroyed flag. It also offers bounded thread joins, debug logging under
 * the class's simple name and activity starts that do not throw.
 */
package com.beldero.hear.app.aid.base;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Keeps a typed reference to the host activity and stops forwarding work once onDestroy() has run.
 */
public abstract class BaseFragment extends androidx.fragment.app.Fragment {
    protected BaseToolbarActivity activity;
    /**
     * Set once by the first onDestroy and never reset, so later runOnActivity calls and repeated
     * onDestroy calls return early.
     */
    private boolean destroyed;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try
        {
            activity = (BaseToolbarActivity) context;
        }
        catch (ClassCastException e)
        {
            // Replaces the cast failure with one whose message names the required host type; the
            // caught exception is not attached as the cause.
            throw new ClassCastException(context.toString() + " must implement " + BaseToolbarActivity.class.getName());
        }
    }

    protected void runOnActivity(Runnable runnable)
    {
        if ( destroyed ) return;
        if ( null == runnable ) return;

        // activity is null before onAttach and after onDetach, so a runnable passed then is
        // silently dropped.
        if ( null != activity ) activity.runOnUiThread(runnable);
    }

    protected void joinThread(Thread thread, int time)
    {
        if ( null == thread ) return;

        try
        {
            logDebug("join: BEGIN");
            // Waits at most time milliseconds and returns even if the thread is still running; per
            // Thread.join, a time of 0 waits with no limit.
            thread.join(time);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        finally
        {
            logDebug("join: END");
        }
    }

    /**
     * Always false here; the method is public and non-final, so a subclass can report its own
     * loading state.
     */
    public boolean isLoading()
    {
        return false;
    }

    protected void logDebug(final String what)
    {
        if ( null == what ) return;

        Log.d(getClass().getSimpleName(), what);
    }

    protected boolean startActivityForResultSafe(Intent intent, int code)
    {
        // Returns false for a null intent or when no activity can handle it, and true once the
        // start call returns normally.
        if ( null == intent ) return false;

        try
        {
            startActivityForResult(intent, code);
        }
        catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    protected Bundle createActionBundle(int action)
    {
        Bundle bundle = new Bundle();
        // The tag is this fragment's tag, or null if it was added without one, so the receiving
        // activity can tell which fragment sent the action.
        bundle.putInt("action", action);
        bundle.putString("tag", getTag());
        return bundle;
    }

    protected void showToastById(int id)
    {
        if ( null != activity ) activity.showToastById(id);
    }

    protected void sendToActivity(Bundle bundle)
    {
        // Delivered synchronously to the host's onReadArguments, which is empty in
        // BaseToolbarActivity unless the host overrides it.
        if ( null != activity ) activity.onReadArguments(bundle);
    }

    @Override
    public void onDestroy() {
        // A repeated call returns without calling super.onDestroy a second time.
        if ( destroyed ) return;

        destroyed = true;

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // From here on, showToastById, sendToActivity and runOnActivity become no-ops.
        activity = null;
    }
}
