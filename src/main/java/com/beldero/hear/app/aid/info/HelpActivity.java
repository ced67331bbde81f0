/*
 * Help screen whose three buttons open the about screen, compose a support email, or open a
 * tutorial URL. onCreate attaches one shared click listener to all three views; it passes the view
 * id through the static dispatchAction to handleClick, which builds and starts the matching
 * Intent. The email chooser is started with request code 2, which onActivityResult recognises only
 * to log it.
 */
package com.beldero.hear.app.aid.info;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.beldero.hear.app.aid.AidConfig;
import com.beldero.hear.app.aid.channel.ChannelPageActivity;
import com.beldero.hear.app.odm.jabees.bhearing.R;

public final class HelpActivity extends ChannelPageActivity {

    private boolean destroyed;

    @Override
    protected void initViews() {
        super.initViews();
        setContentView(R.layout.activity_layout_help);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        tag = "Help-Activity";
        setTitle(R.string.title_app_alias);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                dispatchAction(HelpActivity.this, it.getId());
            }
        };

        for (int id : new int[]{R.id.help_about, R.id.help_support, R.id.help_tutorial}) {
            findViewById(id).setOnClickListener(listener);
        }
    }

    @Override
    protected void onDestroy() {
        // Guards against a second call so super.onDestroy runs at most once.
        if (destroyed) {
            return;
        }
        destroyed = true;
        super.onDestroy();
    }

    public static final void dispatchAction(HelpActivity helpActivity, int id) {
        helpActivity.handleClick(id);
    }

    private final void handleClick(int resId) {
        Intent intent;
        switch (resId) {

            case R.id.help_support:
                String[] mails = new String[]{getString(R.string.help_support_mail)};
                // The subject is the app name followed by the version in parentheses, so a name
                // "X" gives "X(1.0.22)"; it also titles the chooser.
                String subject = new StringBuilder()
                        .append(getString(R.string.app_name))
                        .append("(").append("1.0.22").append(")")
                        .toString();

                // SENDTO with a "mailto:" data URI offers mail apps as targets; the recipient goes
                // in EXTRA_EMAIL as a one-element array.
                intent = Intent.createChooser(
                        new Intent("android.intent.action.SENDTO")
                                .putExtra("android.intent.extra.EMAIL", mails)
                                .putExtra("android.intent.extra.TEXT", "")
                                .putExtra("android.intent.extra.SUBJECT", subject)
                                .setData(Uri.parse("mailto:")),
                        subject
                );
                // If no activity can handle the intent, the exception is only printed and the
                // click has no visible effect.
                try {
                    startActivityForResult(intent, 2);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
                break;

            case R.id.help_about:
                startActivitySafe(new Intent(getApplicationContext(), AboutActivity.class));
                break;

            case R.id.help_tutorial:
                // A null URL makes the click do nothing; if no app can open the URL, the failure
                // is only printed as a stack trace.
                String queryUrl = AidConfig.getSupportUrl();
                if (queryUrl != null) {
                    try {
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(queryUrl)));
                    } catch (ActivityNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the request code used when starting the email chooser; the result code and data
        // are not inspected.
        if (requestCode == 2) {
            logDebug("onActivityResult: send mail requestCode=" + requestCode);
        }
    }
}
