/*
 * Base activity that sets up the toolbar, holds at most one current toast and one current dialog,
 * and offers lookup, bundle-read and activity-start helpers that return defaults instead of
 * failing. onCreate runs the initViews hook before setupToolbar, so the toolbar and its title view
 * are looked up only after whatever initViews does, and it then passes the window's decor view to
 * AidHelper. Showing a new toast or dialog first cancels or dismisses the held one, and onPause
 * and onDestroy clear both. Once setupToolbar finds a title view, setTitle writes there. The debug
 * menu item asks for a signed number and hands it to the onStatusChanged hook.
 */
package com.beldero.hear.app.aid.base;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.beldero.hear.app.aid.AidHelper;
import com.beldero.hear.app.odm.jabees.bhearing.R;
import com.beldero.hear.lib.util.ArrayParser;
import com.beldero.hear.lib.util.BaseUtil;

import java.util.Arrays;

public abstract class BaseToolbarActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Filled lazily by logDebug with the simple class name and cleared in onDestroy, so a later
     * log call sets it again.
     */
    protected String tag;
    private boolean destroyed;
    /**
     * The toast last shown through showToast, or null when none is held.
     */
    private Toast toast;
    private TextView titleView;
    private Dialog dialog;

    /**
     * Walks the ids in order, each lookup searching inside the view found by the previous one. For
     * ids (A, B), A is found under view and then B under A. If A is missing the loop stops and
     * null comes back. The cast to T is unchecked, so a wrong type fails at the caller's
     * assignment.
     */
    protected static <T extends View> T findViewIn(View view, int... array)
    {
        if ( null == view ) return null;
        if ( null == array ) return null;
        if ( 0 == array.length ) return null;

        for ( int id : array )
        {
            view = view.findViewById(id);

            if ( null == view ) break;
        }

        return BaseUtil.orDefault((T)view, null);
    }

    protected static <T> T getBundleValue(Bundle bundle, String key, T defVal)
    {
        // A null or empty key, a null bundle, a missing key and a stored null value all yield
        // defVal.
        if ( TextUtils.isEmpty(key) ) return defVal;
        if ( null == bundle || !bundle.containsKey(key) ) return defVal;

        Object what = bundle.get(key);
        if ( null == what ) return defVal;

        return BaseUtil.orDefault((T)what, defVal);
    }

    /**
     * The first id is resolved in the activity's content and the rest go to findViewIn. {A}
     * returns view A; {A, B, C} finds A, then B inside A, then C inside B.
     */
    protected <T extends View> T findViewByPath(int... array)
    {
        if ( null == array ) return null;
        if ( 0 == array.length ) return null;

        View view = findViewById(array[0]);
        if ( null == view ) return null;

        if ( 1 == array.length ) return BaseUtil.orDefault((T)view, null);

        // length >= 2
        return findViewIn(view, Arrays.copyOfRange(array, 1, array.length));
    }


    protected void presentDialog(Dialog dialog)
    {
        // The dismissal happens before the null check, so presentDialog(null) just closes the
        // current dialog.
        dismissCurrentDialog();

        if ( null == dialog ) return;

        this.dialog = dialog;
        this.dialog.show();
    }

    protected void onReadArguments(Bundle bundle)
    {
        //Intentionally empty
    }

    protected void initViews()
    {
        //Intentionally empty
    }

    protected void logDebug(final String what)
    {
        if ( null == what ) return;

        // The tag is computed on first use and again after onDestroy has cleared it.
        if ( null == tag ) tag = getClass().getSimpleName();

        Log.d(tag, what);
    }


    protected boolean startActivityForResultSafe(Intent intent, int code)
    {
        // Returns false for a null intent or when no activity handles it.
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

    protected boolean startActivitySafe(Intent intent)
    {
        // Same contract as startActivityForResultSafe, without a result code.
        if ( null == intent ) return false;

        try
        {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }


    protected void showToastById(int id)
    {
        // getString throws Resources.NotFoundException for an id that is not a string resource.
        showToast(getString(id));
    }

    protected void showToast(final String what)
    {
        // Cancelling the held toast first means a fast series of calls replaces the message
        // instead of queueing several toasts.
        cancelToast();

        toast = Toast.makeText(this, what, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    protected void cancelToast()
    {
        if ( null == toast ) return;

        toast.cancel();
        // Clearing the field makes a second cancelToast a no-op.
        toast = null;
    }

    protected void dismissCurrentDialog()
    {
        if ( null == dialog ) return;

        dialog.dismiss();
        dialog = null;
    }

    protected void setupToolbar()
    {
        Toolbar toolbar = findViewById(R.id.activity_toolbar);
        // Layouts without R.id.activity_toolbar skip all toolbar setup, and setTitle then falls
        // back to the framework title.
        if ( null == toolbar ) return;

        setSupportActionBar(toolbar);

        // Keeping titleView lets setTitle write into the toolbar's own text view instead of the
        // action bar title.
        titleView = toolbar.findViewById(R.id.activity_title);
        if ( null != titleView ) titleView.setText(getTitle());

        androidx.appcompat.app.ActionBar bar = getSupportActionBar();
        if ( null == bar ) return;

        // The action bar title is blanked so the title shows only through titleView and does not
        // appear twice.
        bar.setTitle("");
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeAsUpIndicator(R.drawable.ic_back);
    }

    /**
     * Receives the number typed into the debug dialog, or Integer.MIN_VALUE as the parse fallback.
     */
    protected void onStatusChanged(int status)
    {
        //Intentionally empty
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initViews must run before setupToolbar, since the toolbar is found through findViewById
        // on whatever content initViews leaves in place.
        initViews();
        setupToolbar();

        Window window = getWindow();
        // getWindow can return null, and in that case null is passed to setupDecorView.
        View view = (null != window ? window.getDecorView() : null);

        AidHelper.Companion.setupDecorView(view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Subclasses that call super get this debug item on every options menu.
        menu.add(0, R.id.action_debug, 0, R.string.label_debug);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        // Repeated calls return early, so cleanup and super.onDestroy run once.
        if ( destroyed ) return;

        destroyed = true;

        cancelToast();
        dismissCurrentDialog();

        titleView = null;
        toast = null;
        dialog = null;

        // Clearing the tag makes any later logDebug call recompute it.
        tag = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();

        // The toolbar's up arrow acts as the back button.
        if ( id == android.R.id.home )
        {
            onBackPressed();
            return true;
        }

        if ( id == R.id.action_debug )
        {
            dismissCurrentDialog();

            final EditText editText = new EditText(this);
            editText.setHint(R.string.debug_test_number);
            // Signed numeric input, so negative test numbers can be entered.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);

            presentDialog(
                    new androidx.appcompat.app.AlertDialog.Builder(BaseToolbarActivity.this)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the positive button has this listener, and the check
                                    // ignores any other button value.
                                    if ( DialogInterface.BUTTON_POSITIVE != which ) return;

                                    // Integer.MIN_VALUE is the fallback passed to parseIntOr, and
                                    // onStatusChanged receives it as is.
                                    onStatusChanged(ArrayParser.parseIntOr(editText.getText().toString().trim(), Integer.MIN_VALUE));
                                }
                            })
                            .setTitle(R.string.label_debug)
                            .setView(editText)
                            .create()
            );
        }


        // The debug branch does not return true; after the dialog is shown, control still falls
        // through to super.
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Toast and dialog are cleared on pause so neither stays on screen while the activity is
        // in the background.
        cancelToast();
        dismissCurrentDialog();
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // Before setupToolbar finds a title view, or when there is none, the title goes to the
        // framework.
        if ( null == titleView )
        {
            super.setTitle(title);
        }
        else
        {
            titleView.setText(title);
        }
    }

}
