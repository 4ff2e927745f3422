/*
 * Runs one procedure for one patient as a stack of pages inside a ViewAnimator: an entry page for
 * patient id and facility, one wrapped page per procedure element in the order the branching tree
 * gives, then a submission page. nextPage pushes a page and prevPage pops one, so the shown view
 * is always the last child, and each wrapper's tag holds its ProcedurePage. On upload or draft, a
 * password dialog unlocks a signing key. queueProcedure then builds the answers JSON from the
 * stacked pages and starts CreateUploadTask, which writes an encrypted package into a new uploads
 * row. Location, page position, facility and answers are kept across recreation through the
 * saved-state bundle, and onCreate replays nextPage to rebuild the stack.
 */
package com.ralbelor.clickderm.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.ralbelor.clickderm.R;
import com.ralbelor.clickderm.auth.LocalAuthentication;
import com.ralbelor.clickderm.db.ClickDBHelper;
import com.ralbelor.clickderm.db.ClickDBHelper.ImageSQLFormat;
import com.ralbelor.clickderm.db.ClickDBHelper.UploadsSQLFormat;
import com.ralbelor.clickderm.db.UploadStatusProvider;
import com.ralbelor.clickderm.encryption.PackedEncryptedOutput;
import com.ralbelor.clickderm.model.Answer;
import com.ralbelor.clickderm.model.Procedure;
import com.ralbelor.clickderm.procedure.PictureElement;
import com.ralbelor.clickderm.procedure.ProcedureElement;
import com.ralbelor.clickderm.procedure.ProcedureElement.BundledResource;
import com.ralbelor.clickderm.procedure.ProcedurePage;
import com.ralbelor.clickderm.procedure.ProcedureParseException;
import com.ralbelor.clickderm.util.ActivityUtil;
import com.ralbelor.clickderm.util.ContextUtil;
import com.ralbelor.clickderm.util.IOUtil;
import com.dalverex.AsyncActivity;
import com.dalverex.DetachableProgressTask;
import com.dalverex.DetachableTask;
import com.dalverex.DownloadFileTask;
import com.dalverex.OnActivityResultListener;
import com.crittercism.app.Crittercism;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcedureRunnerActivity extends AsyncActivity implements View.OnClickListener,
                                                                     AdapterView.OnItemSelectedListener {
    private static final String TAG = ProcedureRunnerActivity.class.getSimpleName();

    /**
     * Accuracy limit in metres, as Location.getAccuracy reports it: a fix with accuracy above 0
     * and below 50 ends location updates.
     */
    private static final float GOOD_ENOUGH_PRECISION = 50;
    /**
     * Sentinel stored in locationPrecision when only a last-known fix of unknown age was found; a
     * real accuracy is never negative, so it cannot be mistaken for one.
     */
    private static final double LOCATION_REPORTED_BUT_OUTDATED = -1;
    /**
     * Sentinel stored in locationPrecision before any position is known; while it holds,
     * queueProcedure leaves latitude, longitude and precision out of the JSON.
     */
    private static final double LOCATION_NEVER_REPORTED = -2;

    private static final int DIALOG_EARLY_PROCEDURE_EXIT = 1;


    private static final int OPTION_DISCARD_EXIT = 0;

    /**
     * View ids for the entry page, the two wrapper buttons and the submission page; onClick
     * dispatches on them, and currentPageId uses the two page ids to mark the non-question pages.
     */
    private static final int PAGE_ID_ENTRY = 100000001;
    private static final int BUTTON_ID_PREVIOUS = 100000002;
    private static final int BUTTON_ID_NEXT = 100000003;
    private static final int PAGE_SUBMISSION = 100000000;
    /**
     * Spinner row for one facility; id 0 is the "no facility selected" row, which nextPage
     * rejects. toString gives the name the adapter shows.
     */
    private static class SpinnerFacilityHolder {
    	SpinnerFacilityHolder(int id, String name){
    		this.id = id;
    		this.name = name;
    	}
    	public int id;
    	public String name;
    	public String toString() {
    		return name;
    	}
    	
    }
    public static final String QUESTION_INTENT_KEY = "questionId";

    /**
     * Maps a request code to the question that started that activity; startActivityForResult fills
     * it, onActivityResult reads it, and it survives recreation in the saved bundle.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Integer> pendingActivityResults = new HashMap<Integer, Integer>();

    private ViewAnimator baseViews;

    /**
     * Id of the page now shown: an element id, PAGE_ID_ENTRY or PAGE_SUBMISSION. After recreation,
     * onCreate replays nextPage until this id is reached again.
     */
    private int currentPageId = PAGE_ID_ENTRY;
    private String mStartTime;
    private String mEndTime;
    private String mDuration;
    private EditText patientIdEntry;
    private int facilityId;
    /**
     * Holds an accuracy in metres or one of the two negative sentinels above.
     */
    private double locationPrecision = LOCATION_NEVER_REPORTED;
    private double longitude;
    private double latitude;

    private Procedure procedure;
    private LocationListener locListener;


    /**
     * Walks the page tree depth-first and returns the first page visited after current, or null
     * when current is last. The shared useNext flag is set on reaching current, and the next page
     * visited is returned. A page's branch lists are searched before its following siblings, one
     * list per answer from getAnswers. Example: top level [A, C], with A branching to [B]. From A,
     * the flag is set and the walk descends into [B], so B is returned. From B, the branch sets
     * the flag and returns null, so the top loop goes on and returns C.
     */
    private ProcedurePage nextPage(ProcedurePage pages[], ProcedurePage current) {
        if(pages == null) return null;
        for(ProcedurePage page : pages) {
            if(useNext) return page;
            if(page == current) useNext = true;
            if(page.branchings != null) {
                for(Answer ans : page.element.getAnswers()) {
                    ProcedurePage res = nextPage(page.branchings.get(ans.getId()), current);
                    if(res != null) return res;
                }
            }
        }
        return null;
    }

    /**
     * Search state shared by the recursive calls; it must be cleared before each search, which the
     * one-argument overload does.
     */
    private boolean useNext;
    private ProcedurePage nextPage(ProcedurePage current) {
        useNext = false;
        return nextPage(procedure.pages, current);
    }

    /**
     * Pushes the page that follows the one shown. From the entry page it first requires a
     * non-blank patient id and a chosen facility, then starts at the procedure's first page. From
     * a question page it refuses to move while a required element is unanswered. When no page
     * follows, it pushes the submission page with its four buttons. An early return leaves
     * currentPageId and the stack unchanged.
     */
    private void nextPage() {
        View toAdd = null;
        if(currentPageId == PAGE_ID_ENTRY) {
            if(TextUtils.isEmpty(patientIdEntry.getText().toString().trim()) ) {
                Toast.makeText(this, R.string.ProcedureRunner_patient_id_toast, Toast.LENGTH_SHORT).show();
                return;
            }
            if(facilityId == 0) {
                Toast.makeText(this, R.string.ProcedureRunner_facility_toast, Toast.LENGTH_SHORT).show();
                return;
            }
            currentPageId = procedure.getFirstId();
            ProcedurePage page = procedure.getPage(currentPageId);
            toAdd = wrapViewWithInterface(page.getView(this));
        } else {
            // The wrapper's tag is the ProcedurePage, copied there by wrapViewWithInterface; a
            // null tag means the view is not a question page.
            ProcedurePage topPage = (ProcedurePage)baseViews.getCurrentView().getTag();
            if(topPage != null && topPage.element.required && !topPage.element.isAnswered()) {
                Toast.makeText(this, R.string.required_question_prompt, Toast.LENGTH_SHORT).show();
                return;
            }
            ProcedurePage next = nextPage(topPage);
            if(next != null) {
                currentPageId = next.element.id;
                ProcedurePage page = procedure.getPage(currentPageId);
                toAdd = wrapViewWithInterface(page.getView(this));
            } else {
                currentPageId = PAGE_SUBMISSION;
                toAdd = getLayoutInflater().inflate(R.layout.procedure_runner_done, null);
                toAdd.setId(PAGE_SUBMISSION);
                toAdd.findViewById(R.id.procedure_done_review).setOnClickListener(this);
                toAdd.findViewById(R.id.procedure_done_upload).setOnClickListener(this);
                toAdd.findViewById(R.id.procedure_done_draft).setOnClickListener(this);
                toAdd.findViewById(R.id.procedure_done_discard).setOnClickListener(this);
            }
        }
        if(toAdd != null) {
            ActivityUtil.dismissVirtualKeyboard(baseViews);
            baseViews.addView(toAdd, new LayoutParams(LayoutParams.MATCH_PARENT,
                                                      LayoutParams.MATCH_PARENT));
            // The new view is now the last child, and the view shown before it was the previous
            // last, so showNext moves exactly onto it.
            baseViews.showNext();
            updateNextPrev();
        }
    }

    /**
     * Pops the shown page. On the entry page it ends the activity with RESULT_CANCELED instead.
     */
    private void prevPage() {
        switch(currentPageId) {
        case PAGE_ID_ENTRY:
            setResult(RESULT_CANCELED, null);
            finish();
            break;
        default:
            View lastView = baseViews.getCurrentView();
            baseViews.showPrevious();
            // The popped view is removed, not only hidden, so the stack always ends at the shown
            // page and queueProcedure sees only the pages still on the path.
            baseViews.removeView(lastView);
            ProcedurePage lastPage = (ProcedurePage)lastView.getTag();
            if(lastPage != null) {
                // The page's own view is detached from the discarded wrapper, because a view that
                // still has a parent cannot be added to a new wrapper when the page is reached
                // again.
                View v = lastPage.getView(this);
                ((ViewGroup)v.getParent()).removeView(v);
            }
            ProcedurePage curPage = (ProcedurePage)baseViews.getCurrentView().getTag();
            // A view with no page tag is the entry or submission page, whose view id equals its
            // page id.
            currentPageId = curPage == null ? baseViews.getCurrentView().getId() : curPage.element.id;
            ActivityUtil.dismissVirtualKeyboard(baseViews);
            break;
        }
        updateNextPrev();
    }

    /**
     * Progress for the window bar, on the 0 to Window.PROGRESS_END (10000) scale. It is full on
     * the submission page or when the procedure has no pages. Otherwise it is the page's top-level
     * index times 10000 divided by the page count. The multiplication comes first so the integer
     * division keeps precision. Example: index 1 of 4 pages gives 10000/4 = 2500.
     */
    private int currentProg()
    {
        int v;

         if(procedure == null) {
             v = 0;
         } else {
             int count = procedure.getPageCount();
             if(count == 0 || currentPageId == PAGE_SUBMISSION) {
                 v = Window.PROGRESS_END;
             } else {
                 v = (procedure.topIndexOf(currentPageId) * Window.PROGRESS_END)/count;
             }
         }
         return v;
    }

    @Override
    public void onBackPressed() {
        // Back walks one page back instead of leaving, so the entry page is the only place where
        // back cancels the activity.
        prevPage();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, OPTION_DISCARD_EXIT, 0, R.string.options_menu_discard_case);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
        case OPTION_DISCARD_EXIT:
            showDialog(DIALOG_EARLY_PROCEDURE_EXIT);
            break;
        default:
            handled = false;
        }
        return handled;
    }

    /**
     * Builds the discard confirmation shown by showDialog. Confirming ends the activity with
     * RESULT_CANCELED, and onDestroy then drops the case data because the activity is finishing.
     * Any other id yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
        case DIALOG_EARLY_PROCEDURE_EXIT:
            dialog = new AlertDialog.Builder(ProcedureRunnerActivity.this)
                .setIcon(R.drawable.icon2)
                .setTitle(R.string.discard_case_confirm_title)
                .setPositiveButton(R.string.discard_case_confirm_yes,
                           new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int whichButton) {
                                   setResult(RESULT_CANCELED, null);
                                   ProcedureRunnerActivity.this.finish();
                               }
                           }
                    )
                    .setNegativeButton(R.string.cancel, null)
                .create();
            break;
        default:
            break;
        }

        return dialog;
    }

    /**
     * Routes every click: next and begin advance, the review button and previous go back one page,
     * upload and draft both ask for the password and differ only in the draft flag, and discard
     * asks for confirmation.
     */
    public void onClick(View view) {
        switch(view.getId()) {
        case BUTTON_ID_NEXT:
        case R.id.procedure_begin:
            nextPage();
            break;
        case R.id.procedure_done_review:
        case BUTTON_ID_PREVIOUS:
            prevPage();
            break;
        case R.id.procedure_done_upload:
            requestPassword(false);
            break;
        case R.id.procedure_done_draft:
            requestPassword(true);
            break;
        case R.id.procedure_done_discard:
            showDialog(DIALOG_EARLY_PROCEDURE_EXIT);
            break;
        case R.id.procedure_id_scan_id:

            // The zxing integrator starts a barcode scan, or offers to install the scanner if it
            // is absent; the scanned text comes back through onActivityResult under
            // IntentIntegrator.REQUEST_CODE.
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setButtonNoByID(R.string.cancel);
            integrator.setButtonYesByID(R.string.install_zxing_ok);
            integrator.setTitle(null);
            integrator.setMessageByID(R.string.install_zxing_prompt);
            integrator.initiateScan();

            break;
        }
    }

    /**
     * Elements tag their intents with a "questionId" extra, the same text as QUESTION_INTENT_KEY.
     * The extra is recorded against the request code and stripped before launch. -1 means the
     * launch came from no question.
     */
    public void startActivityForResult(Intent data, int requestCode)
    {
        int questionId = data.getIntExtra("questionId", -1);
        if(questionId != -1) {
            pendingActivityResults.put(requestCode, questionId);
            data.removeExtra("questionId");
        }
        super.startActivityForResult(data, requestCode);
    }

    /**
     * Offers the result first to the question that started the activity; if that question consumes
     * it, handling stops. An unknown request code unboxes a null Integer, and a missing page also
     * fails; both throw NullPointerException. An element that is not a listener throws
     * ClassCastException. Each of these cases, like a listener that returns false, falls through
     * to the generic handling below, which acts only on RESULT_OK.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            int questionId = pendingActivityResults.get(requestCode);
            OnActivityResultListener elem = (OnActivityResultListener) procedure.getPage(questionId).element;
            if (elem.onActivityResult(this, requestCode, resultCode, data))
                return;
        } catch (ClassCastException e) {
        } catch (NullPointerException e) {
        }

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case PictureElement.IMAGE_REVIEW:
                // The image review returns the reviewed image URI and the element id; both must be
                // present before an image is attached in the background.
                Uri imageUri = data.getParcelableExtra("EXTRA_BITMAP");
                int imgId = data.getIntExtra("EXTRA_ID", -1);
                if (imageUri != null && imgId != -1) {
                    AttachImageTask attachImage = new AttachImageTask(this, imgId);
                    attachImage.executeInParallel(imageUri);
                    startAsyncTask(attachImage);
                }
                break;
            case IntentIntegrator.REQUEST_CODE:
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (scanResult != null) {
                    String contents = scanResult.getContents();
                    if (contents != null) {
                        // The scanned code replaces the patient id, and the cursor is put at its
                        // end.
                        EditText et = (EditText)findViewById(R.id.procedure_id_entry);
                        et.setText(contents);
                        et.setSelection(contents.length());
                    }
                }
                break;
            default:
                Log.d(TAG, "Unexpected activity result " + requestCode);
                break;
            }
        }
    }

    /**
     * Writes the signed, encrypted case package off the UI thread. Its arguments, in order, are
     * the upload row URI, the answers JSON, the signing key, the signing id and the device public
     * key, as queueProcedure passes them. It returns an error text or null. The result is kept in
     * error so a later attach can end the activity the same way onPostExecute would.
     */
    private static class CreateUploadTask extends DetachableProgressTask<String, String>
    {
        private ProcedureElement.BundledResource[] resources;
        private String error;

        public CreateUploadTask(Activity owner, BundledResource[] resources)
        {
            super(owner, R.string.ProcedureRunner_preparing_upload, R.string.ProcedureRunner_opening);
            this.resources = resources;
        }

        public void attach(Activity owner)
        {
            super.attach(owner);
            // When the task has already finished while detached, reattaching ends the new owner
            // the same way onPostExecute would have: with the error, or finished with RESULT_OK.
            if(!isActive(this) && isAttached()) {
                if(error != null) {
                    ContextUtil.popupMessage(owner, R.string.ProcedureRunner_error_creating_case, error);
                } else {
                    owner.setResult(RESULT_OK);
                    owner.finish();
                }
            }
        }

        /**
         * Stream order: answers.json first, then every row of the image provider, then each
         * bundled resource. Progress counts images and resources together. Example: 2 images and 1
         * resource give (1/3), (2/3) and (3/3). Finally the output is closed and the upload
         * provider is told that writing is done.
         */
        protected String doInBackground(String ... args)
        {
            publishProgress(R.string.ProcedureRunner_opening);

            Uri base = Uri.parse(args[0]);
            String answers = args[1];
            String signingKey = args[2];
            String signingId = args[3];
            String devicePubKey = args[4];

            try {
                OutputStream fileos = ctx.getContentResolver().openOutputStream(base);
                PackedEncryptedOutput out = PackedEncryptedOutput.createFromPems(fileos, signingId, devicePubKey, signingKey);

                publishProgress(R.string.ProcedureRunner_encrypting);
                out.putEntry("answers.json", answers);

                publishProgress(R.string.ProcedureRunner_encrypting_files);
                InputStream inp;
                ContentResolver cr = ctx.getContentResolver();
                // The query has no selection, so every image row in the provider goes into this
                // case.
                Cursor cursor = cr.query(ImageSQLFormat.CONTENT_URI,
                                         new String[] { "_id", "question" },
                                         null, null, null);
                int totalFiles = cursor.getCount() + resources.length;
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    // Each image is stored as its question id and row id joined by an underscore,
                    // with a .jpg extension.
                    String filename = cursor.getString(1) + "_" + cursor.getString(0) + ".jpg";
                    publishProgress(__(R.string.ProcedureRunner_encrypting_files) +
                                    " (" + (cursor.getPosition() + 1) + "/" + totalFiles + ")");
                    Uri uri = Uri.withAppendedPath(ImageSQLFormat.CONTENT_URI, cursor.getString(0));
                    inp = cr.openInputStream(uri);
                    out.putEntry(filename, inp);
                    cursor.moveToNext();
                }
                // Numbering for resources resumes after the images, so the counter starts at the
                // image count.
                int count = cursor.getCount();
                for(BundledResource res: resources) {
                    String msg = __(R.string.ProcedureRunner_encrypting_files) +
                        " (" + (++count) + "/" + totalFiles + ")";
                    publishProgress(msg);
                    inp = cr.openInputStream(res.source);
                    out.putEntry(res.bundledName, inp);
                }

                publishProgress(R.string.ProcedureRunner_signing);
                cursor.close();
                out.close();
                fileos.close();

                UploadStatusProvider.finishedWriting(ctx, base);
            } catch (FileNotFoundException e) {
                Crittercism.logHandledException(e);
                // Either failure is returned as its text and becomes the error popup;
                // finishedWriting is then not called for the row.
                return e.toString();
            } catch (IOException e) {
                Crittercism.logHandledException(e);
                return e.toString();
            }
            return null;
        }

        protected void onPostExecute(String error)
        {
            super.onPostExecute(error);
            // Saved so that attach, when the finished task is handed a recreated activity, can
            // replay the outcome.
            this.error = error;

            // A detached task leaves the ending to attach, when a new owner takes it.
            if(error != null) {
                if(isAttached()) {
                    ContextUtil.popupMessage(owner, R.string.ProcedureRunner_error_creating_case, error);
                }
            } else {
                // The success toast uses the task's context, so it shows even with no attached
                // activity.
                Toast.makeText(ctx, R.string.case_queued_success_toast, Toast.LENGTH_SHORT).show();
                if(isAttached()) {
                    owner.setResult(RESULT_OK);
                    owner.finish();
                }
            }
        }
    }

    /**
     * Shows the password dialog that unlocks the user's signing key. The draft flag passes through
     * to queueProcedure unchanged. The dialog is dismissed only after a key is obtained.
     */
    private void requestPassword(final boolean draft)
    {
        LayoutInflater li = LayoutInflater.from(ProcedureRunnerActivity.this);
        final View dialogView = li.inflate(R.layout.submit_authentication,  null);

        final AlertDialog dialog = new AlertDialog.Builder(ProcedureRunnerActivity.this).setView(dialogView)
                                                             .setCancelable(true)
                                                             .setInverseBackgroundForced(true)
                                                             .create();

        final String username = getIntent().getStringExtra("com.ralbelor.clickderm.Username");
        final EditText password = (EditText)dialogView.findViewById(R.id.SubmitAuthentication_password);
        final Button submit = (Button)dialogView.findViewById(R.id.SubmitAuthentication_upload);
        // Enter in the password field acts as a press of submit; the key is consumed only when
        // that click ran a listener.
        password.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return (event.getAction() == KeyEvent.ACTION_DOWN &&
                            keyCode == KeyEvent.KEYCODE_ENTER &&
                            submit.performClick());
                }
            });
        submit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Context ctx = view.getContext();
                    LocalAuthentication auth = new LocalAuthentication();
                    String passText = password.getText().toString();
                    // The typed password is cleared from the field right away, whether or not it
                    // unlocks the key.
                    password.setText("");
                    // In a debug build, an empty entry is replaced by a fixed password.
                    if(ActivityUtil.isDebug(ProcedureRunnerActivity.this) && TextUtils.isEmpty(passText)) {
                        passText = "DEBUG_PASSWORD_PLACEHOLDER";
                    }
                    // A null key means the user name and password did not unlock a key, so the
                    // dialog stays open for another try.
                    String signingKey = auth.getPrivateKey(ctx, username, passText);
                    if(signingKey != null) {
                        queueProcedure(draft, signingKey);
                        dialog.dismiss();
                    } else {
                        Toast.makeText(ctx, R.string.SubmitAuthentication_failure, Toast.LENGTH_SHORT).show();
                        password.requestFocus();
                    }
                }

            });

        dialog.show();
        password.requestFocus();
    }


    /**
     * Builds the case JSON and starts CreateUploadTask. It sets the end time and duration, so a
     * second submission records later values.
     */
    private void queueProcedure(boolean isDraft, String signingKey)
    {
        mEndTime = ActivityUtil.getCurrentDateTime();

        mDuration = ActivityUtil.compareDateTimes(mStartTime, mEndTime);

        ArrayList<ProcedureElement.BundledResource> resourcesList = new ArrayList<ProcedureElement.BundledResource> ();

        int requesterId = getIntent().getIntExtra("com.ralbelor.clickderm.UserId", 0);

        JSONObject answers_json;
        try {
			 TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			 String imeiNumber = telephonyManager.getDeviceId(); 

            answers_json = procedure.contentsToJSON(false);
            JSONArray questions = new JSONArray();
            // Only pages still on the stack are collected, so branches that were left are not
            // submitted. Each of those elements also adds its bundled files to the resource list.
            // Children without a page tag are skipped.
            for(int i = 0; i < baseViews.getChildCount(); i++) {
                try {
                    ProcedurePage page = (ProcedurePage)baseViews.getChildAt(i).getTag();
                    if(page == null) continue;
                    JSONObject state = page.element.contentsToJSON();
                    if(state != null) questions.put(state);
                    page.element.putBundledResources(resourcesList);
                } catch(ClassCastException e) {}
            }
            answers_json.put("questions", questions);

            answers_json.put("requester", requesterId);
            answers_json.put("patient_id", patientIdEntry.getText().toString());
            answers_json.put("procedure_id", procedure.getId());
            answers_json.put("is_draft", isDraft);
            // A position is sent once one is known; a precision of -1 marks a last-known fix, not
            // a fresh one.
            if(locationPrecision != LOCATION_NEVER_REPORTED) {
                answers_json.put("latitude", latitude);
                answers_json.put("longitude", longitude);
                answers_json.put("precision", locationPrecision);
            }
            String caseId = getIntent().getStringExtra("com.ralbelor.clickderm.CaseId");
            if(caseId != null) {
                answers_json.put("main_case", caseId);
            }

            answers_json.put("user_agent", ContextUtil.getFullIdentifier(this));

            // The facility id is sent only when positive; 0 is the placeholder row.
            if(facilityId > 0) {
                answers_json.put("facility_id", facilityId);
            }
            answers_json.put("device_unique_number",imeiNumber);
            // Start and end times are sent with the device time zone appended.
            answers_json.put("start_time", mStartTime+" "+ActivityUtil.getTimeZone());
            answers_json.put("end_time", mEndTime+" "+ActivityUtil.getTimeZone());
            answers_json.put("duration", mDuration);

        } catch (JSONException e) {
            Crittercism.leaveBreadcrumb("Unable to write procedure to JSON.");
            // A JSONException is turned into an unchecked exception, so queueProcedure has no
            // failure path back to the dialog.
            throw new RuntimeException("Internal error handling JSON constructor.");
        }

        String answers = answers_json.toString();

        BundledResource[] resources = resourcesList.toArray(new BundledResource[resourcesList.size()]);
        CreateUploadTask createUpload = new CreateUploadTask(this, resources);

        String realName = getIntent().getStringExtra("com.ralbelor.clickderm.RealName");
        String signingId = getIntent().getStringExtra("com.ralbelor.clickderm.SigningId");
        // The device public key comes from preferences, and the empty string is the default when
        // it was never stored.
        String devicePubKey = ContextUtil.getPrefsString(this, "com.ralbelor.clickderm.Preferences", "device_public_key", "");

        ContentValues cv = new ContentValues();
        cv.put("upload_submitter", realName);
        // The new uploads row, which records the submitter's real name, supplies the URI the task
        // writes the package into.
        createUpload.executeInParallel(getContentResolver().insert(UploadsSQLFormat.CONTENT_URI, cv).toString(),
                                       answers,
                                       signingKey,
                                       signingId,
                                       devicePubKey);
        startAsyncTask(createUpload);
    }

    /**
     * Refreshes the window progress bar from the current page.
     */
    private void updateNextPrev() {
        setProgress(currentProg());
    }


    /**
     * Builds the entry page and loads the procedure JSON from the "procedure" column of the
     * intent's data URI. On recreation it restores answers, page id, facility, location and
     * pending results from the bundle. Parse failures show a toast and finish before any other
     * setup.
     */
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        requestWindowFeature(Window.FEATURE_PROGRESS);

        String patientId;
        JSONObject answers = null;

        baseViews = new ViewAnimator(this);
        baseViews.setBackgroundColor(getResources().getColor(android.R.color.white));

        View procedureBeginPage = getLayoutInflater().inflate(R.layout.procedure_runner_id_entry, null);
        procedureBeginPage.setId(PAGE_ID_ENTRY);

        baseViews.addView(procedureBeginPage);
        if (instance != null) {
            // A patient id saved in the bundle wins over the one passed in the intent.
            patientId = instance.getString("patientId");
        } else {
            patientId = null;
        }
        
        if (patientId == null) {
            patientId = getIntent().getStringExtra("com.ralbelor.clickderm.PatientId");
        }
        patientIdEntry = (EditText)procedureBeginPage.findViewById(R.id.procedure_id_entry);
        patientIdEntry.setText(patientId == null ? "" : patientId);

        // Start time
        TextView startTime = (TextView)procedureBeginPage.findViewById(R.id.start_time);
    	// The start time is taken on a fresh start and kept across a recreate after rotation.
    	mStartTime = instance != null && instance.getString("startTime") != null
    	        ? instance.getString("startTime") : ActivityUtil.getCurrentDateTime();
    	startTime.setText(getString(R.string.start_time, mStartTime, ActivityUtil.getTimeZone()));
    	
        try {
            // Saved state is restored only when answers were saved, which onSaveInstanceState
            // always does.
            if(instance != null && instance.getString("answers") != null) {
                answers = new JSONObject(instance.getString("answers"));
                currentPageId = instance.getInt("currentPageId");
                facilityId = instance.getInt("facilityId");
                longitude = instance.getDouble("longitude");
                latitude = instance.getDouble("latitude");
                locationPrecision = instance.getDouble("locationPrecision");
                pendingActivityResults = (HashMap<Integer, Integer>)instance.getSerializable("pendingActivityResults");
            }

            String procedureJson;
            Uri procedureUri = getIntent().getData();
            Cursor c = getContentResolver().query(getIntent().getData(),
                                                  new String[] { "procedure" },
                                                  null, null, null);
            c.moveToFirst();
            procedureJson = c.getString(0);
            c.close();

            procedure = new Procedure(getApplicationContext(), procedureUri, new JSONObject(procedureJson));
            if(answers != null) procedure.contentsFromJSON(answers);
        } catch(ProcedureParseException e) {
            Crittercism.leaveBreadcrumb("Unable to re-parse procedures.");
            String msg = "Error in procedure parsing: " + e.toString();
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            finish();
            return;
        } catch(JSONException e) {
            Crittercism.leaveBreadcrumb("Unable to re-parse procedures.");
            String msg = "Error in procedure parsing: " + e.toString();
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setTitle(procedure.title);
        procedureBeginPage.findViewById(R.id.procedure_begin).setOnClickListener(this);
        procedureBeginPage.findViewById(R.id.procedure_id_scan_id).setOnClickListener(this);
        final Spinner facilitySpinner = (Spinner)procedureBeginPage.findViewById(R.id.ProcedureRunner_facility_spinner);
        final ArrayList<SpinnerFacilityHolder> facilities = new ArrayList<SpinnerFacilityHolder>();

        int userId = getIntent().getIntExtra("com.ralbelor.clickderm.UserId", 0);

        // query fills spinners
        int facilityIdx = 0;
        ClickDBHelper db = new ClickDBHelper(this);
        SQLiteDatabase conn = db.getReadableDatabase();
        // Row 0 is the placeholder with facility id 0; the user's facilities follow, sorted by
        // name. facilityIdx points at the row whose id matches the restored facilityId.
        facilities.add(new SpinnerFacilityHolder(0, getString(R.string.ProcedureRunner_no_facility_selected)));
        try{
            Cursor cur = conn.query("user_facility",
                                  new String[] {
                                      "facility_id",
                                      "facility_name",
                                  },
                                  "user_id = ?", new String[] { Integer.toString(userId) },
                                  null,
                                  null,
                                  "facility_name ASC");
            try{
                cur.moveToFirst();
                while (!cur.isAfterLast()){
                    facilities.add(new SpinnerFacilityHolder(cur.getInt(0), cur.getString(1)));
                    if(cur.getInt(0) == facilityId) facilityIdx = facilities.size() - 1;
                    cur.moveToNext();
                }
            } finally {
                cur.close();
            }
        } finally {
            conn.close();
        }

        // With exactly one real facility, that facility is chosen for the user.
        if(facilities.size() == 2) {
            facilityIdx = 1;
            facilityId = facilities.get(1).id;
        }
        // getView builds a fresh row for every call and shows the facility name from toString.
        ArrayAdapter<SpinnerFacilityHolder> adapter = new ArrayAdapter<SpinnerFacilityHolder>(this, android.R.layout.simple_spinner_item, facilities) {
        		@Override
        		public View getView(int position, View convertView, ViewGroup parent) {
        			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        			
        			View v = inflater.inflate(android.R.layout.simple_spinner_item, null);
        			TextView t = (TextView) v.findViewById(android.R.id.text1);
        			t.setText(facilities.get(position).toString());

        			return v;
        		}
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        facilitySpinner.setAdapter(adapter);
        facilitySpinner.setSelection(facilityIdx);

        facilitySpinner.setOnItemSelectedListener(this);

        // Rebuilds the page stack by replaying nextPage from the entry page until the saved page
        // or the submission page is reached. On a fresh start the goal is the entry page, so the
        // loop does not run.
        int goalId = currentPageId;
        currentPageId = PAGE_ID_ENTRY;
        while(currentPageId != PAGE_SUBMISSION && currentPageId != goalId) {
            nextPage();
        }
        updateNextPrev();

        setContentView(baseViews);
        setProgressBarVisibility(true);

        // Enter in the patient id field hides the keyboard. If an id is filled in and no facility
        // is chosen, it then opens the facility spinner; otherwise the key's result is whether
        // Enter was handled.
        patientIdEntry.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean on_enter = (event.getAction() == KeyEvent.ACTION_DOWN &&
                                        keyCode == KeyEvent.KEYCODE_ENTER &&
                                        ActivityUtil.dismissVirtualKeyboard(v));

                    return (!TextUtils.isEmpty(patientIdEntry.getText().toString().trim()) &&
                            facilitySpinner.getSelectedItemPosition() == 0 &&
                            on_enter) ? facilitySpinner.performClick() : on_enter;
                }
            });

    }

    /**
     * Seeds a position from the last known GPS fix, or else the network fix, but only when none
     * was ever reported; such a fix is marked outdated. It then listens on both providers. Each
     * update overwrites the position and precision. An accuracy above 0 and below 50 m stops the
     * listening. Example: 30 m stops updates, while 120 m keeps listening.
     */
    public void onStart() {
        super.onStart();
        LocationManager locMng = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if(locationPrecision == LOCATION_NEVER_REPORTED) {
            Location loc = locMng.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(loc == null) loc = locMng.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if(loc != null) {
                latitude = loc.getLatitude();
                longitude = loc.getLongitude();
                locationPrecision = LOCATION_REPORTED_BUT_OUTDATED;
            }
        }
        locListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    locationPrecision = location.getAccuracy();
                    if(locationPrecision > 0 && locationPrecision < GOOD_ENOUGH_PRECISION) {
                        LocationManager locMng = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                        locMng.removeUpdates(this);
                        // Clearing the listener tells onStop there is nothing left to remove.
                        locListener = null;
                    }
                }
                public void onStatusChanged(String provider, int status, Bundle extras) {}
                public void onProviderEnabled(String provider) {}
                public void onProviderDisabled(String provider) {}
            };
        try {
        // Requests updates at least 5 s and 100 m apart. A provider missing on the device throws
        // IllegalArgumentException, which is logged; the other provider is still requested.
        locMng.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 100, locListener);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Unable to request location updates: " + e.getMessage());
        }
        try {
        locMng.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 100, locListener);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Unable to request location updates: " + e.getMessage());
        }
    }

    /**
     * Stops location updates while the activity is not visible; onStart registers a new listener
     * when it comes back.
     */
    public void onStop() {
        super.onStop();
        if(locListener != null) {
            LocationManager locMng = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            locMng.removeUpdates(locListener);
        }
    }

    /**
     * Records the chosen facility id. A warning is shown only when a real facility is swapped for
     * the placeholder.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        boolean had = facilityId != 0;
        facilityId = ((SpinnerFacilityHolder)parent.getItemAtPosition(pos)).id;
        if(had && facilityId == 0) {
            Toast.makeText(this, R.string.ProcedureRunner_facility_toast, Toast.LENGTH_SHORT).show();
        }
        ActivityUtil.dismissVirtualKeyboard(patientIdEntry);
    }

    /**
     * Clears the facility, warning only if one was chosen before.
     */
    public void onNothingSelected(AdapterView<?> parent) {
        if(facilityId != 0) {
            Toast.makeText(this, R.string.ProcedureRunner_facility_toast, Toast.LENGTH_SHORT).show();
        }
        facilityId = 0;
        ActivityUtil.dismissVirtualKeyboard(patientIdEntry);
    }

    /**
     * Puts a page's view above a row of equal-width previous and next buttons. The page takes
     * nearly all the height by weight. Copying the tag lets the stack code read the ProcedurePage
     * from the wrapper.
     */
    public View wrapViewWithInterface(View sub)
    {
        LinearLayout base = new LinearLayout(this);
        base.setOrientation(LinearLayout.VERTICAL);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        Button next = new Button(this);
        next.setId(BUTTON_ID_NEXT);
        next.setOnClickListener(this);
        next.setText(R.string.title_button_next);

        Button prev = new Button(this);
        prev.setText(R.string.title_button_prev);
        prev.setOnClickListener(this);
        prev.setId(BUTTON_ID_PREVIOUS);

        // currentPageId is already set to the new page by nextPage, so the bar reflects that page.
        updateNextPrev();

        ll.addView(prev, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                       LayoutParams.MATCH_PARENT,
                                                       0.5f));
        ll.addView(next, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                       LayoutParams.MATCH_PARENT,
                                                       0.5f));
        ll.setWeightSum(1.0f);

        base.addView(sub, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                                        LayoutParams.MATCH_PARENT,
                                                        0.99f));
        base.addView(ll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                                       LayoutParams.WRAP_CONTENT,
                                                       0.01f));
        base.setWeightSum(1.0f);
        base.setTag(sub.getTag());

        return base;
    }

    /**
     * Saves everything onCreate reads back. It includes the answers and pending results, so the
     * page stack can be replayed and late activity results still reach their question.
     */
    protected void onSaveInstanceState (Bundle instance) {
        super.onSaveInstanceState(instance);
        instance.putDouble("longitude", longitude);
        instance.putDouble("latitude", latitude);
        instance.putDouble("locationPrecision", locationPrecision);
        instance.putInt("currentPageId", currentPageId);
        instance.putInt("facilityId", facilityId);
        instance.putString("startTime", mStartTime);
        instance.putString("patientId", patientIdEntry.getText().toString());
        instance.putString("answers", procedure.contentsToJSON(true).toString());
        instance.putSerializable("pendingActivityResults", pendingActivityResults);
    }

    /**
     * Case data is dropped only when the activity is really finishing, not when it is destroyed
     * for a configuration change.
     */
    public void onDestroy() {
        super.onDestroy();
        if(isFinishing()) {
            ActivityUtil.forgetCaseData(this);
        }
    }

    /**
     * Returns the running download for file f when one exists, moving its progress to the given
     * bar. Tasks of other types are skipped. Otherwise it starts a new download when create is
     * set, or returns null.
     */
    public DownloadFileTask downloadForFile(File f, HttpUriRequest req, ProgressBar bar, boolean create)
    {
        DownloadFileTask task;
        for(DetachableTask<?, ?, ?> candidateTask : getAsyncTasks()) {
            try {
                task = (DownloadFileTask)candidateTask;
            } catch (ClassCastException e) {
                continue;
            }
            if(task != null && task.getFile().equals(f)) {
                task.setProgressBar(bar);
                return task;
            }
        }

        if(create) {
            task = new DownloadFileTask(this, f, bar);
            task.executeInParallel(req);
            startAsyncTask(task);
        } else {
            task = null;
        }
        return task;
    }

    /**
     * Copies a reviewed image into a new row of the image provider for the given element id, then
     * marks the row valid. On an IO failure or OutOfMemoryError the row is deleted and an error
     * text is returned. On success the attached activity opens the new image for editing.
     */
    public static class AttachImageTask extends DetachableProgressTask<Uri, String>
    {
        Uri image;
        int elementId;

        public AttachImageTask(Activity owner, int elementId)
        {
            super(owner, R.string.ProcedureRunner_attaching_image, 0);
            this.elementId = elementId;
        }

        protected String doInBackground(Uri ... args)
        {
            String result = null;
            ContentResolver cr = ctx.getContentResolver();
            
            publishProgress(R.string.ProcedureRunner_reading_image);
            
            publishProgress(R.string.ProcedureRunner_add_image_to_database);
            ContentValues values = new ContentValues();
            values.put("question", elementId);
            // The row is inserted before the copy so that its URI can be opened as the copy's
            // output stream; image is then read in onPostExecute.
            image = cr.insert(ImageSQLFormat.CONTENT_URI, values);
            
            publishProgress(R.string.ProcedureRunner_copying_image);
            try {
                InputStream is = cr.openInputStream(args[0]);
                OutputStream os = cr.openOutputStream(image);
                IOUtil.copyAll(is, os);
                os.close();
            } catch (IOException e) {
                // Don't leave garbage in the database...
                cr.delete(image, null, null);
                Crittercism.logHandledException(e);
                return e.toString();
            } catch (OutOfMemoryError e) {
                // Don't leave garbage in the database...
                cr.delete(image, null, null);
                Crittercism.logHandledException(e);
                return __(R.string.ProcedureRunner_out_of_memory);
            }

            ContentValues cv = new ContentValues();
            // A row is marked valid only after the copy has finished without error.
            cv.put("file_valid", true);
            cr.update(image, cv, null, null);
            
            return result;
        }

        protected void onPostExecute(String error)
        {
            super.onPostExecute(error);
            if(isAttached()) {
                if (error != null) {
                    ContextUtil.popupMessage(owner, R.string.ProcedureRunner_unable_to_attach_image, error);
                } else {
                    Intent i = new Intent(Intent.ACTION_EDIT, image);
                    owner.startActivity(i);
                }
            }
        }
    }
}
