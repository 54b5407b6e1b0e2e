/*
 * Runs the check-in search screen, where a registration is found by QR scan, by typing with live
 * predictive search, or by an explicit manual search. Every request records its code in
 * pendingRequest, and the request callbacks branch on that code rather than on the action they
 * receive. A scan or a tapped individual result loads the registration's details, then opens
 * check-in detail or fulfilment depending on configuration. Search results are kept in a static
 * list shared by all instances, and the list view always shows a fresh clone from the check-in
 * model. The camera preview and the result list take turns on screen, and the scan and cancel
 * buttons change with them.
 */
package com.pelvivio.aps.onsite.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.checkinSearchDisplay.PackageGroupRegistrationDisplay;
import com.pelvivio.aps.onsite.data.checkinSearchDisplay.RegistrationDisplay;
import com.pelvivio.aps.onsite.data.checkinSearchDisplay.RegistrationDisplayObject;
import com.pelvivio.aps.onsite.data.checkinSearchDisplay.TeamRegistrationDisplay;
import com.pelvivio.aps.onsite.widgets.RegListAdapter;

import app.log.Logger;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

import java.util.List;

/**
 * 签到搜索页面
 */
public class CheckInActivity extends ScanEnabledActivity implements AdapterView.OnItemClickListener {

    private ListView regListView;

    /**
     * Static, so the list outlives this instance; onCreate resets it to null and onResume uses it
     * to decide whether to show the list or scanning.
     */
    private static List<RegistrationDisplayObject> searchResults;

    private EditText searchEditText;

    /**
     * Code of the last request started, or 0 when none is pending. Callbacks dispatch on this, not
     * on their action argument, so a newer request decides how an older response is handled.
     * A predictive success that arrives while a manual search is pending is ignored.
     * Codes: 1010 predictive init, 1011 predictive, 1012 manual, 1013 load registration.
     */
    private int pendingRequest;

    private AlertDialog dialog;

    /**
     * True when the latest non-empty result came from a manual search and false when it came from
     * predictive search.
     */
    private boolean hasSearchResults;

    /**
     * Set only by the keyboard search action and cleared by the cancel button; while set, search
     * results replace the camera preview.
     */
    private boolean searchRequested;

    private void clearSearchResults() {
        // The model is cleared only when a list was actually received.
        if (searchResults != null) {
            getCheckInModel().clearSearchResult();
            searchResults = null;
        }
    }

    private void refreshResultList() {
        // With a blank search field, results from predictive search are cleared from the model
        // before cloning, while manual search results stay visible.
        if ("".equals(searchEditText.getText().toString().trim())) {
            if (searchResults != null) {
                if (!hasSearchResults) {
                    getCheckInModel().clearSearchResult();
                }
            }
        }
        // A fresh adapter over a clone each time, so later changes in the model do not alter the
        // rows on screen.
        List<RegistrationDisplayObject> list = getCheckInModel().cloneSearchResult();
        RegListAdapter adapter = new RegListAdapter(this, list);
        regListView.setAdapter(adapter);
    }

    /**
     * 搜索没有结果
     */
    private void showEmptyResultDialog() {
        // Skipped while finishing, so no dialog is shown on a closing window.
        if (isFinishing()) {
            return;
        }
        // 之后开启扫描
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.check_in_search_empty_result_scan);
        // Set OK button listener
        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                startScanning();
            }
        });
        // Set dismiss listener
        dialog = builder.create();
        // The cancel listener is set on the created dialog so that dismissing it with back
        // restarts scanning just like OK does.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                startScanning();
            }

        });
        dialog.show();
    }

    /**
     * 加载Registration
     * 
     * @param idString
     *            Registration([Id])
     */
    private void loadRegistration(String idString) {
        pendingRequest = 1013;
        getCheckInModel().getDetailRegistrationAsync(this, idString, pendingRequest);
    }

    /**
     * 处理请求到的数据
     */
    private void handleRegistrationLoaded() {
        // Cleared first so that any later callback is no longer treated as this load.
        pendingRequest = 0;
        // A null registration in the model means the id did not match anything.
        if (getCheckInModel().getRegistrationForCheckIn() == null) {
            showEmptyResultDialog();
            // 是否开启识别界面
            if (searchResults == null) {
                // 没有展示dialog,且没有搜索结果的话开启识别
                if (!(dialog != null && dialog.isShowing())) {
                    // 开启识别
                    startScanning();
                }
            }
            return;
        }
        // Fast check-in always opens the detail screen. In general mode, fast merchandise
        // fulfilment goes straight to the completed screen, and anything else opens the detail
        // screen.
        if (getConfigModel().getEventConfig().isFastCheckIn()) {
            // fast check in mode
            openCheckInDetail();
        } else {
            // general check in mode
            if (getCheckInModel().isFastMerchandiseFulfillment()) {
                // 试着fulfil
                openFulfillCompleted();
            } else {
                openCheckInDetail();
            }
        }

    }

    /**
     * 处理搜索请求到的数据
     */
    private void handleSearchResult() {
        if (isFinishing()) {
            return;
        }
        OnSiteApplication.getInstance().notifyUserActivity();
        searchResults = getCheckInModel().getSearchResult();
        if (searchResults.size() == 0) {
            // empty result
            Logger.info(this.getClass(), "search result count is zero");
            if (pendingRequest == 1012) {
                pendingRequest = 0;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.check_in_search_empty_result);
                // Set OK button listener
                builder.setPositiveButton(R.string.dialog_button_ok, null);
                // Create the Dialog
                dialog = builder.create();
                dialog.show();
            }
        } else {
            if (pendingRequest == 1012) {
                // manual searched
                hasSearchResults = true;
            } else {
                hasSearchResults = false;
            }
        }
        if (searchRequested) {
            pauseCamera();
            TextView scanButton = (TextView) findViewById(R.id.checkInScanButton);
            TextView cancelButton = (TextView) findViewById(R.id.checkInSearchCancelButton);
            cancelButton.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.GONE);
            showScanButton();
        }
        refreshResultList();
    }

    private void startPredictiveSearchInit() {
        pendingRequest = 1010;
        getCheckInModel().initPredictiveSearchAsync(this, pendingRequest);
    }

    private void openCheckInDetail() {
        // open check-in detail.
        Intent intent = new Intent();
        intent.setClass(this, CheckInDetailActivity.class);
        // CLEAR_TOP reuses an existing detail activity in the task and closes anything above it,
        // instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
    }

    private void openFulfillCompleted() {
        // Reuses this activity's own intent, so any extras it carries go along to the fulfilment
        // screen.
        Intent intent = getIntent();
        intent.setClass(this, CheckInFulfillCompletedActivity.class);
        startActivity(intent);
    }

    private void startManualSearch(String searchString) {
        pendingRequest = 1012;
        getCheckInModel().manualSearchAsync(this, searchString, pendingRequest);
        // The keyboard is hidden after the request is sent, leaving room for the results.
        hideKeyboard();
    }

    private void startPredictiveSearch(String searchString) {
        // Every keystroke sends a request, and the newest one replaces the pending code.
        pendingRequest = 1011;
        getCheckInModel().predictiveSearchAsync(this, searchString, pendingRequest);
    }

    private void showScanButton() {
        // Switches back to list mode: the list is visible, the QR area hidden and the button
        // relabelled to show the scanner.
        TextView button = (TextView) findViewById(R.id.checkInScanButton);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.checkInQrCodeScan);
        button.setText(R.string.check_in_show_scan);
        regListView.setVisibility(View.VISIBLE);
        linearLayout.setVisibility(View.GONE);
    }

    @Override
    protected void setupHeader() {
        super.setupHeader();
        if (this.selectedEvent != null) {
            TextView tv = (TextView) findViewById(R.id.header_context_title);
            tv.setText(this.selectedEvent.getName().toUpperCase());
        }
        TextView tv2 = (TextView) findViewById(R.id.header_title);
        tv2.setText(R.string.check_in_title);
    }

    @Override
    protected void onScanFinished() {
        TextView button = (TextView) findViewById(R.id.checkInScanButton);
        // After scanning finishes, the scan button is disabled so it cannot toggle a preview that
        // is no longer running.
        button.setEnabled(false);
    }

    @Override
    protected void onDecodeSuccess(Result result, Bitmap barcode) {
        ParsedResult parsed = ResultParser.parseResult(result);
        Logger.info(this.getClass(), "QR code scan result: " + parsed.getDisplayResult());
        // Pauses the camera and drops any earlier results, then uses the trimmed scan text,
        // without carriage returns, as the registration id for loadRegistration.
        pauseCamera();
        clearSearchResults();
        loadRegistration(parsed.getDisplayResult().replace("\r", "").trim());
    }

    @Override
    protected void onPreviewStarted() {
        super.onPreviewStarted();
        // 隐藏展示出来的list
        regListView.setVisibility(View.GONE);
        View cancelButton = findViewById(R.id.checkInSearchCancelButton);
        cancelButton.setVisibility(View.GONE);
        TextView button = (TextView) findViewById(R.id.checkInScanButton);
        button.setText(R.string.check_in_hide_scan);
    }

    @Override
    protected void stopPreview() {
        super.stopPreview();
        showScanButton();
    }

    @Override
    public void onBackPressed() {
        Logger.info(getClass(), "onBackPressed Started");
        Intent intent = new Intent();
        intent.setClass(this, EventHomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        setContentView(R.layout.check_in_layout);
        // Both fields start cleared, so manual-search state from an earlier instance does not
        // carry over.
        searchRequested = false;
        regListView = (ListView) findViewById(R.id.checkInRegListView);
        regListView.setOnItemClickListener(this);
        this.searchEditText = (EditText) findViewById(R.id.checkInSearchEditText);
        searchResults = null;
        final TextView scanButton = (TextView) findViewById(R.id.checkInScanButton);
        final TextView cancelButton = (TextView) findViewById(R.id.checkInSearchCancelButton);
        scanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Acts as a toggle between pausing a running preview and starting one.
                if (previewing) {
                    pauseCamera();
                } else {
                    // start preview
                    startScanning();
                }
            }

        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Logger.info(this.getClass(), "Search key search");
                    // Only this path sets searchRequested; the Enter-key path below searches
                    // without it, so its results do not replace the camera preview.
                    searchRequested = true;
                    startManualSearch(searchEditText.getText().toString().trim());
                    return true;
                }
                return false;
            }

        });
        searchEditText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    Logger.info(this.getClass(), "onKey search.");
                    startManualSearch(searchEditText.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Also fires on programmatic changes; for example, cancel's setText("") sends a
                // predictive search for "" with pendingRequest 1011.
                startPredictiveSearch(s.toString().trim());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        searchEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the field swaps the scan button for cancel, ready for typing.
                cancelButton.setVisibility(View.VISIBLE);
                scanButton.setVisibility(View.GONE);
            }

        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel returns to scanning and then clears the field, which starts one more
                // predictive search as described above.
                searchRequested = false;
                startScanning();
                cancelButton.setVisibility(View.GONE);
                scanButton.setVisibility(View.VISIBLE);
                searchEditText.clearComposingText();
                searchEditText.setText("");
            }

        });
        setupHeader();
        hideKeyboard();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // Taps beyond the current list are ignored, and the chosen index is stored in the model
        // before the type is checked.
        if (searchResults != null && searchResults.size() > position) {
            RegistrationDisplayObject object = searchResults.get(position);
            getCheckInModel().setSelectedRegOrTeamIndexInSearchResult(position);
            if (object.getType() == 0) {
                RegistrationDisplay reg = (RegistrationDisplay) object;
                // The id is parsed as a long, so a non-numeric id throws NumberFormatException
                // before any request starts.
                long regId = Long.parseLong(reg.getId());
                Logger.info(this.getClass(), "onItemClick: Registration: " + regId);
                loadRegistration(String.valueOf(regId));
            } else if (object.getType() == 1) {
                TeamRegistrationDisplay team = (TeamRegistrationDisplay) object;
                Logger.info(this.getClass(), "onItemClick: TeamRegistration: " + team.getTeamName());
                intent.setClass(this, TeamMemberActivity.class);
                startActivity(intent);
            } else if (object.getType() == 2) {
                PackageGroupRegistrationDisplay pkgGrp = (PackageGroupRegistrationDisplay) object;
                Logger.info(this.getClass(),
                        "onItemClick: PackageGroupRegistration: " + pkgGrp.getPackageGroupName());
                intent.setClass(this, PackageGroupMemberActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With results left over, the list is shown again; otherwise the scanner is attached and
        // predictive search is initialised, but only while no dialog is open.
        if (searchResults != null && searchResults.size() > 0) {
            showScanButton();
            refreshResultList();
        } else {
            searchResults = null;
            LinearLayout container = (LinearLayout) findViewById(R.id.checkInQrCodeScan);
            if (!(this.dialog != null && this.dialog.isShowing())) {
                setContainer(container);
                // 初始化predictive Search
                startPredictiveSearchInit();
            }
        }
    }

    @Override
    public void onStop() {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        // Nulled so the dialog checks in onResume and handleRegistrationLoaded see no dialog after
        // the screen returns.
        this.dialog = null;
        super.onStop();
    }

    @Override
    public void requestFailed(int reason, int action) {
        // The value logged as "action" is pendingRequest, not the action argument.
        Logger.debug(this.getClass(), "Request failed received reason: " + reason + "action: " + pendingRequest);
        // The version check (1023) goes to the base. Others dispatch on pendingRequest. Predictive
        // failures are silent and leave the progress dialog alone.
        if (action == 1023) { super.requestFailed(reason, action); return; }
        final int actionState = pendingRequest;
        if (actionState == 1010
                || actionState == 1011) {
            // do nothing
            return;
        }
        this.dismissProgressDialog();
        // A failed manual search shows the same message as an empty result.
        if (actionState == 1012) {
            // show empty result
            if (!isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.check_in_search_empty_result);
                // Set OK button listener
                builder.setPositiveButton(R.string.dialog_button_ok, null);
                // Create the Dialog
                dialog = builder.create();
                dialog.show();
            }
        } else if (actionState == 1013) {
            // failed to load registration data
            pendingRequest = 0;
            showEmptyResultDialog();
            if (previewing) {
                restartPreviewDelayed(0L);
            }
        } else {
            super.requestFailed(reason, action);
        }
    }

    @Override
    public void requestStarted(int action) {
        if (action == 1023) { super.requestStarted(action); return; }
        final int actionState = pendingRequest;
        // Predictive requests skip the base start handling, so typing does not trigger it on every
        // keystroke.
        if (actionState == 1010
                || actionState == 1011) {
            // do nothing
            return;
        }
        super.requestStarted(action);
    }

    @Override
    public void requestSucceeded(int action) {
        if (action == 1023) { super.requestSucceeded(action); return; }
        // For example, typing "sm" sends 1011, then the search key sends 1012, and a late 1011
        // success is dropped. A success for the initial request (1010) reaches none of the
        // branches below.
        int currentAction = pendingRequest;
        if (currentAction == 1012 && (action == 1010 || action == 1011)) {
            // predictive response arrived after a manual search started
            return;
        }
        // Only a registration load or a manual search dismisses the progress dialog, matching the
        // requests that went through the base start handling.
        if (currentAction == 1013
                || currentAction == 1012) {
            dismissProgressDialog();
        }
        Logger.info(this.getClass(), "start to handle response");
        if (currentAction == 1013) {
            // after loading reg
            handleRegistrationLoaded();
        } else if (currentAction == 1011
                || currentAction == 1012) {
            handleSearchResult();
        }
    }
}
