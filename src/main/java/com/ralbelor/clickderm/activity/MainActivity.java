/*
 * Shows the main menu and warns once, on creation, if either external storage or the app's
 * internal files directory has less than 10 MB free. Its four buttons lead to the procedure
 * chooser (only once storage is prepared), the case list, the upload status list, or closing this
 * screen. Each forward navigation copies this activity's launching-intent extras onto the new
 * intent, so whatever the caller supplied (for example the user ID the procedure list filters on)
 * travels along. Each resume broadcasts an upload action, and the options menu opens the resource
 * status screen.
 */
package com.ralbelor.clickderm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.ralbelor.clickderm.R;
import com.ralbelor.clickderm.db.ClickDBHelper;
import com.ralbelor.clickderm.util.ActivityUtil;
import com.ralbelor.clickderm.util.ContextUtil;

/**
 * MainActivity is the primary landing point for
 * the app.
 * If the storage space is below 10mb, a warning is
 * displayed.
 */
public class MainActivity extends ActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be inflated before the findViewById calls below, or they would return
        // null and the listener setup would fail.
        setContentView(R.layout.main);


        // Warn when less than 10 megabytes are free
        if (
                (ActivityUtil.megabytesAvailable(Environment.getExternalStorageDirectory()) < 10.0f) ||
                        (ActivityUtil.megabytesAvailable(this.getFilesDir()) < 10.0f)
                ) {
            // Because the two checks are joined with ||, low space in either location is enough to
            // show the warning; the popup does not stop the buttons from being wired up.
            ContextUtil.popupMessage(
                    this,
                    getString(R.string.storage_space_low_title),
                    getString(R.string.storage_space_low_suggestion));
        }

        // Open Wizard
        findViewById(R.id.Main_open_procedure).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Make sure we have a card to write to before letting the user
                        // do anything else.
                        if (ActivityUtil.prepareStorage(v.getContext())) {
                            // Only reached when storage preparation reports success; otherwise the
                            // user gets the unavailable-storage popup and stays here.
                            chooseProcedure();
                        } else {
                            ContextUtil.popupMessage(
                                    v.getContext(),
                                    getString(R.string.Main_storage_unavailable_title),
                                    getString(R.string.Main_storage_unavailable_body));
                        }

                    }
                }
        );

        // View Cases
        findViewById(R.id.Main_view_cases).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewCases();
            }

        });

        // Upload Status
        findViewById(R.id.Main_upload_status).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        viewUploadStatus();
                    }

                }
        );

        // Log out
        findViewById(R.id.Main_log_out).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Log out only finishes this activity; nothing else is cleared here.
                        finish();
                    }

                }
        );


    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, which includes the first start after onCreate and each return from
        // another screen, so the upload action is requested repeatedly, not once.
        Intent intent = new Intent("com.ralbelor.clickderm.intent.action.UPLOAD");
        sendBroadcast(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_resource_id:
                Intent intent = new Intent(this, ResourceStatusActivity.class);
                startActivity(intent);
                return true;
            default:
                // Items not handled here are passed to the superclass so its default handling
                // still applies.
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Procedure chooser
     */
    private void chooseProcedure() {

        // An implicit VIEW on the procedures content URI; the system picks the receiving activity
        // from that URI rather than from a named class.
        final Intent intent = new Intent(
                Intent.ACTION_VIEW,
                ClickDBHelper.ProcedureSQLFormat.CONTENT_URI);
        // Forwards all extras this activity was started with, which is how the user ID reaches the
        // procedure list.
        intent.putExtras(getIntent());
        startActivity(intent);

    }

    private void viewCases() {

        // An explicit intent, unlike the procedure and upload screens, which are reached through
        // content URIs.
        final Intent intent = new Intent(
                this,
                ViewCasesActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);

    }

    private void viewUploadStatus() {

        // Same pattern as chooseProcedure, but on the uploads URI; the extras are forwarded here
        // too.
        final Intent intent = new Intent(
                Intent.ACTION_VIEW,
                ClickDBHelper.UploadsSQLFormat.CONTENT_URI);
        intent.putExtras(getIntent());
        startActivity(intent);

    }
}
