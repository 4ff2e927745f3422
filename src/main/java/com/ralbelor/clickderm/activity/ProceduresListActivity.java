/*
 * Lists the procedures at the launching intent's data URI, limited to groups the user belongs to,
 * in two sections: "New Case" for procedures whose is_followup is 0 and "Append" for all others,
 * each sorted by title. Tapping a row clears any stored case data and starts the procedure at that
 * row's URI for a result. When that run returns, the case data is cleared again, and on RESULT_OK
 * the uploads list opens and this screen closes.
 */
package com.ralbelor.clickderm.activity;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.ralbelor.clickderm.R;
import com.ralbelor.clickderm.db.ClickDBHelper;
import com.ralbelor.clickderm.util.ActivityUtil;
import com.dalverex.SeparatedListAdapter;

public class ProceduresListActivity extends ListActivity {

    /**
     * Request code used to recognise the procedure run's result in onActivityResult.
     */
    private static final int PROCEDURE_RUNNER_RESULT = 1;

    /**
     * "_id" must be present because cursor adapters need a column with that name for row IDs.
     */
    private static final String[] PROJECTION = new String[] {
            "_id",
            "title",
            "author"
    };

    /**
     * Create the procedure List
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.procedure_list);

        // Obtain the user ID for filtering restrictions
        final int userId = getIntent().getIntExtra(
                "com.ralbelor.clickderm.UserId",
                0);

        // Both filters use the same group subquery and differ only in is_followup: 0 means new
        // case, any other value means follow-up. The ? is bound to the user ID, which is 0 when
        // the extra is missing. Example: a user in groups 2 and 5 sees only procedures of those
        // groups.
        String reportSelection = "group_id IN (SELECT group_id FROM user_group WHERE user_id = ?) AND (is_followup = 0)";
        String followupSelection = "group_id IN (SELECT group_id FROM user_group WHERE user_id = ?) AND (is_followup != 0)";

        // Retrieve the new case procedures of the user's groups.
        Cursor reportCursor = managedQuery(
                getIntent().getData(),
                PROJECTION,
                reportSelection,
                new String[] {Integer.toString(userId)},
                "title ASC");

        // Display all procedures using an adapter
        SimpleCursorAdapter reportAdapter = new SimpleCursorAdapter(this,
                R.layout.procedure_list_row,
                reportCursor,
                new String[] {
                        "title"
                },
                new int[] {
                        R.id.ProcedureList_row_top_text
                });

        // Retrieve the follow-up procedures of the user's groups.
        Cursor followupCursor = managedQuery(
                getIntent().getData(),
                PROJECTION,
                followupSelection,
                new String[] {Integer.toString(userId)},
                "title ASC");

        // Display all procedures using an adapter
        SimpleCursorAdapter followupAdapter = new SimpleCursorAdapter(this,
                R.layout.procedure_list_row,
                followupCursor,
                new String[] {
                        "title"
                },
                new int[] {
                        R.id.ProcedureList_row_top_text
                });

        // Sections appear in the order added, "New Case" above "Append", each under a header built
        // from list_header.
        SeparatedListAdapter separatedAdapter = new SeparatedListAdapter(this, R.layout.list_header);
        separatedAdapter.addSection("New Case", reportAdapter);
        separatedAdapter.addSection("Append", followupAdapter);
        setListAdapter(separatedAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode) {

            // Any result from the procedure run is handled here, cancel included.
            case PROCEDURE_RUNNER_RESULT:

                // Case data is cleared whatever the outcome, so the next procedure starts fresh.
                ActivityUtil.forgetCaseData(this);

                switch(resultCode) {
                    // Only a successful run moves on; any other result code leaves the user on
                    // this list.
                    case RESULT_OK:

                        final Intent intent = new Intent(
                                Intent.ACTION_VIEW,
                                ClickDBHelper.UploadsSQLFormat.CONTENT_URI);
                        startActivity(intent);

                        // Finishing means Back from the uploads list does not return to this list.
                        finish();

                        break;
                }

                break;
        }

    }


    @Override
    protected void onListItemClick(
            final ListView listView,
            final View view,
            final int position,
            final long id) {


        // Cleared before launch so the new run does not see data left by an earlier one.
        ActivityUtil.forgetCaseData(this);

        // Kick off procedure runner
        final Uri runUri = ContentUris.withAppendedId(
                getIntent().getData(),
                id);
        // The row's id is appended to the list's base URI; this relies on the adapter reporting
        // each row's procedure _id as its id.
        final Intent intent = new Intent(
                Intent.ACTION_VIEW,
                runUri);
        // Extras, including the user ID, are passed on to the procedure run.
        intent.putExtras(getIntent());
        startActivityForResult(intent, PROCEDURE_RUNNER_RESULT);

    }

}
