/*
 * Shows the status of downloadable resources, grouped into one list section per entry of
 * IOUtil.FILE_CATEGORIES. A "pending" entry gets every row that is neither finished nor
 * error-stopped, a "not download" entry gets the error-stopped rows, and any other entry gets
 * finished rows whose category equals that entry. The progress bar's maximum is the total row
 * count at creation. While the screen exists, a background task wakes every 500 ms and has the UI
 * thread recount finished plus error-stopped rows to update the bar and its text. Tapping a tagged
 * row opens the viewer for that resource.
 */
package com.ralbelor.clickderm.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbelor.clickderm.R;
import com.ralbelor.clickderm.db.ClickDBHelper;
import com.ralbelor.clickderm.util.IOUtil;
import com.dalverex.SeparatedListCursorAdapter;

public class ResourceStatusActivity extends ActionBarActivity {

    private ProgressBar mProgressBar; // file resource progressbar
    private TextView    mProgressNumber; // file resource progress text
    private ListView mListView;
    private SeparatedListCursorAdapter mSeparatedListAdapter;
    /**
     * Started at the end of onCreate and cancelled and cleared in onDestroy.
     */
    private UpdateTask mUpdateTask;

    /**
     * Create the resource list
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.resource_status);

        mListView = (ListView) findViewById(R.id.resource_listview);
        mProgressBar = (ProgressBar) findViewById(R.id.resource_progress);
        mProgressNumber = (TextView) findViewById(R.id.resource_progress_number);
        mSeparatedListAdapter = new SeparatedListCursorAdapter(this, R.layout.list_header);
        // The maximum is read once here; rows added later raise the progress count but not this
        // maximum.
        setMaxValueProgressBar();
        updateListView(true);

        // The adapter is attached only after every section has been added by updateListView.
        mListView.setAdapter(mSeparatedListAdapter);

        mListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Rows without a tag are ignored; the tag's text is passed to the viewer,
                        // which uses it as a file name in the resources directory.
                        if(view.getTag() != null){
                            Intent intent = new Intent(ResourceStatusActivity.this, ResourceViewerActivity.class);
                            intent.putExtra("INTENT_ACTION_RESOURCE_URL", view.getTag().toString());
                            startActivity(intent);
                        }
                    }

                }
        );

        mUpdateTask = new UpdateTask();
        // Before API 11 execute() already runs tasks in parallel; from 11 it runs them one at a
        // time, so the pool executor is named to keep this endless polling task from holding up
        // other AsyncTasks.
        if(Build.VERSION.SDK_INT < 11){
            mUpdateTask.execute();
        } else {
            mUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the sleeping thread, and the loop ends when it next checks
        // isCancelled.
        mUpdateTask.cancel(true);
        mUpdateTask = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so no menu items are shown.
        return true;
    }

    private void setMaxValueProgressBar(){
        Cursor resourceCursor = getContentResolver().query(
                ClickDBHelper.ResourcesSQLFormat.CONTENT_URI,
                new String[]{
                        "_id",
                        "resource_percentage",
                        "resource_status",
                        "resource_create_time",
                        "resource_end_time",


                        "message",
                        "size",
                        "name",
                        "short_name",
                        "link",
                        "category"
                },
                null,
                null,
                "resource_status ASC, " +
                        "resource_end_time DESC, " +
                        "resource_create_time ASC, " +
                        "_id ASC");

        // Only the row count is needed, so the cursor is closed right away.
        mProgressBar.setMax(resourceCursor.getCount());
        resourceCursor.close();
    }

    private void updateListView(boolean init){
        // Sections are added in the order of this array, which also gives the header text.
        String tmpCategory[] = IOUtil.FILE_CATEGORIES;

        for (int i = 0; i < tmpCategory.length; i++){
            Cursor resourceCursor = null;

            // Category names are matched ignoring case. A row whose status is neither of the two
            // excluded values appears here no matter what its category is.
            if(tmpCategory[i].equalsIgnoreCase("pending")){
                resourceCursor = getContentResolver().query(
                    ClickDBHelper.ResourcesSQLFormat.CONTENT_URI,
                    new String[] {
                            "_id",
                            "resource_percentage",
                            "resource_status",
                            "resource_create_time",
                            "resource_end_time",

                            "message",
                            "size",
                            "name",
                            "short_name",
                            "link",
                            "category"
                    },
                    "resource_status != '50_finished' AND resource_status != '40_error_stop'",
                    null,
                    "resource_status ASC, " +
                    "resource_end_time DESC, " +
                    "resource_create_time ASC, " +
                    "_id ASC");
            }
            else if(tmpCategory[i].equalsIgnoreCase("not download")){
                // Error-stopped rows appear here no matter what their category is, so they are not
                // repeated in the category sections.
                resourceCursor = getContentResolver().query(
                        ClickDBHelper.ResourcesSQLFormat.CONTENT_URI,
                        new String[] {
                                "_id",
                                "resource_percentage",
                                "resource_status",
                                "resource_create_time",
                                "resource_end_time",

                                "message",
                                "size",
                                "name",
                                "short_name",
                                "link",
                                "category"
                        },
                        "resource_status = '40_error_stop'",
                        null,
                        "resource_status ASC, " +
                        "resource_end_time DESC, " +
                        "resource_create_time ASC, " +
                        "_id ASC");
            }
            else {
                // For every other entry, that entry's text is the category value matched, and only
                // finished rows are listed.
                resourceCursor = getContentResolver().query(
                        ClickDBHelper.ResourcesSQLFormat.CONTENT_URI,
                        new String[] {
                                "_id",
                                "resource_percentage",
                                "resource_status",
                                "resource_create_time",
                                "resource_end_time",

                                "message",
                                "size",
                                "name",
                                "short_name",
                                "link",
                                "category"
                        },
                        "resource_status = '50_finished' " +
                        "AND category = '" + tmpCategory[i] + "'",
                        null,
                        "resource_status ASC, " +
                        "resource_end_time DESC, " +
                        "resource_create_time ASC, " +
                        "_id ASC");
            }
            // The activity manages these cursors, which stay open while their sections are shown.
            startManagingCursor(resourceCursor);
            // Only short_name is bound, into the row's resource_item view.
            SimpleCursorAdapter resourceAdapter = new SimpleCursorAdapter(this,
                    R.layout.resource_list_row,
                    resourceCursor,
                    new String[]{"short_name"},
                    new int[]{R.id.resource_item});

            // The entry's text becomes the section header.
            mSeparatedListAdapter.addSection(tmpCategory[i], resourceAdapter);
        }
    }

    private void updateProgressBar(){
        Cursor resourceCursor = getContentResolver().query(
                ClickDBHelper.ResourcesSQLFormat.CONTENT_URI,
                new String[]{
                        "_id",
                        "resource_percentage",
                        "resource_status",
                        "resource_create_time",
                        "resource_end_time",


                        "message",
                        "size",
                        "name",
                        "short_name",
                        "link",
                        "category"
                },
                "resource_status = '50_finished'" +
                " OR resource_status = '40_error_stop'",
                null,
                "resource_status ASC, " +
                        "resource_end_time DESC, " +
                        "resource_create_time ASC, " +
                        "_id ASC");
        // Finished and error-stopped rows both count as done. Example: a maximum of 12 with 9
        // finished and 2 stopped shows "Files downloaded: 11 / 12".
        int count = resourceCursor.getCount();
        resourceCursor.close();
        mProgressBar.setProgress(count);
        mProgressNumber.setText("Files downloaded: " + count + " / " + mProgressBar.getMax());
    }

    // Polls the download progress every half second until cancelled
    private class UpdateTask extends AsyncTask<Void, Void, Void>{

        /**
         * Runs on the UI thread, so the query and the view updates in updateProgressBar happen
         * there, once per publishProgress.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            updateProgressBar();
        }

        @Override
        protected Void doInBackground(Void... params) {
            while (!isCancelled()){
                try{
                    // An interrupt from cancel(true) is swallowed; the loop condition is what
                    // stops the task.
                    Thread.sleep(500);
                }catch (InterruptedException e){
                }
                // Carries no values; it only triggers a refresh on the UI thread.
                publishProgress();
            }

            return null;
        }
    }
}
