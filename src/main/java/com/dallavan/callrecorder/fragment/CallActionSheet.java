/*
 * Bottom sheet of actions for one recorded call, which it loads from CallDatabase by the id passed
 * to newInstance. setupDialog fills the header from the record and sends every action button to
 * onClick. Edit, cut and delete go to the target fragment through CallActionListener, while the
 * favourite toggle writes the record back to the database directly. Upload connects a
 * GoogleApiClient with the Drive API; on connection a Drive folder picker is started from the
 * activity. handleDriveResult takes the picker's result Intent, saves the folder ids in
 * preferences and starts DriveUploadService for this recording. onPause disconnects the client.
 */
package com.dallavan.callrecorder.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.MyApplication;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.service.DriveUploadService;
import com.dallavan.callrecorder.storage.AppLog;
import com.dallavan.callrecorder.storage.AppUtils;
import com.dallavan.callrecorder.storage.CallDatabase;
import com.dallavan.callrecorder.storage.DialogFactory;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;
import com.lockscreen.recorder.callrecorder.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CallActionSheet extends BottomSheetDialogFragment
        implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    public static final String TAG = CallActionSheet.class.getSimpleName();
    private CallRecord record;
    private ImageView favIcon;
    private TextView noteText;
    private TextView favText;
    private ProgressDialog progressDialog;
    private GoogleApiClient driveClient;

    /**
     * listPosition is stored under the "extra_color" key. Only extra_call_id is read in this
     * class.
     */
    public static CallActionSheet newInstance(int callId, int listPosition) {
        CallActionSheet fragment = new CallActionSheet();
        Bundle args = new Bundle();
        args.putInt("extra_call_id", callId);
        args.putInt("extra_color", listPosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // On Lollipop and later the dialog window is set to wrap its content height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInt gives 0 when the key is absent. setupDialog and every action use the record
        // loaded here.
        int callId = getArguments().getInt("extra_call_id");
        record = CallDatabase.getInstance(MyApplication.getAppContext()).getCallById(callId);
    }

    @Override
    public void onPause() {
        // uploadToDrive reuses this same client and connects it again on the next upload.
        if (driveClient != null) {
            driveClient.disconnect();
        }
        super.onPause();
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Inflated with no parent because it becomes the dialog's content view further down.
        View contentView = getActivity().getLayoutInflater()
                .inflate(R.layout.fragment_action_bottom_sheet, null);

        TextView nameText = (TextView) contentView.findViewById(R.id.text_people_name);
        ImageView typeIcon = (ImageView) contentView.findViewById(R.id.ic_call_type);
        favIcon = (ImageView) contentView.findViewById(R.id.ic_fav);
        favText = (TextView) contentView.findViewById(R.id.text_fav);
        TextView callAtText = (TextView) contentView.findViewById(R.id.text_call_at);
        TextView durationText = (TextView) contentView.findViewById(R.id.text_duration);
        noteText = (TextView) contentView.findViewById(R.id.text_note);

        // A record without a name shows its number and offers the add-to-contact action. A named
        // record hides that action.
        if (TextUtils.isEmpty(record.getName())) {
            nameText.setText(record.getPhoneNumber());
            contentView.findViewById(R.id.action_add_to_contact).setVisibility(View.VISIBLE);
        } else {
            nameText.setText(record.getName());
            contentView.findViewById(R.id.action_add_to_contact).setVisibility(View.GONE);
        }
        if (record.getType() == CallRecord.TYPE_INCOMING) {
            typeIcon.setImageResource(R.drawable.ic_incoming_white);
        } else {
            typeIcon.setImageResource(R.drawable.ic_outgoing_white);
        }
        // The duration comes from AppUtils.formatDuration in parentheses, and the call time shows
        // only hours and minutes in 24-hour form.
        durationText.setText("(" + AppUtils.formatDuration(record.getDuration()) + ")");
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
        callAtText.setText(fmt.format(new Date(record.getCallAt())));

        if (record.isFavorite()) {
            favIcon.setImageResource(R.drawable.ic_favorite_black_24dp);
            favText.setText(R.string.action_remove_favorites_list);
        } else {
            favIcon.setImageResource(R.drawable.ic_favorite_border_black_24dp);
            favText.setText(R.string.action_add_to_favorites_list);
        }
        showNote(record.getNote());

        // The history action is hidden when the fragment in main_layout is already a
        // HistoryFragment.
        if (getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.main_layout) instanceof HistoryFragment) {
            contentView.findViewById(R.id.action_history).setVisibility(View.GONE);
        }

        dialog.setContentView(contentView);

        contentView.findViewById(R.id.action_add_to_fav).setOnClickListener(this);
        contentView.findViewById(R.id.action_edit).setOnClickListener(this);
        contentView.findViewById(R.id.action_delete).setOnClickListener(this);
        contentView.findViewById(R.id.action_share).setOnClickListener(this);
        contentView.findViewById(R.id.action_history).setOnClickListener(this);
        contentView.findViewById(R.id.action_upload).setOnClickListener(this);
        contentView.findViewById(R.id.action_add_to_contact).setOnClickListener(this);
        contentView.findViewById(R.id.action_call).setOnClickListener(this);
        contentView.findViewById(R.id.action_detail).setOnClickListener(this);
        contentView.findViewById(R.id.action_cut).setOnClickListener(this);
        contentView.findViewById(R.id.action_open_with).setOnClickListener(this);
    }

    /**
     * Appends the note in parentheses inside a coloured font tag and parses the result as HTML.
     * For example, the note "call back" gives the edit-note label followed by "(call back)" in
     * that colour. A null or empty note leaves the layout's text unchanged.
     */
    private void showNote(String note) {
        if (!TextUtils.isEmpty(note)) {
            Spanned spanned = Html.fromHtml(getString(R.string.action_edit_note)
                    + " " + "<font color='#ea2965'>" + "(" + note + ")" + "</font>");
            noteText.setText(spanned);
        }
    }

    @Override
    public void onClick(View v) {
        // Every action except favourite and upload dismisses the sheet afterwards. Favourite
        // updates the sheet in place, and upload keeps it open for the Drive steps.
        switch (v.getId()) {
            case R.id.action_call:
                // ACTION_CALL places the call directly instead of opening the dialer, and the
                // platform requires the CALL_PHONE permission for it.
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                        + record.getPhoneNumber()));
                startActivity(callIntent);
                dismiss();
                break;
            case R.id.action_open_with:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(record.getFilePath())), "audio/*");
                startActivity(Intent.createChooser(intent, getString(R.string.action_open_with)));
                dismiss();
                break;
            case R.id.action_add_to_fav:
                // The flag is flipped on the in-memory record first. Related tabs are refreshed
                // only when the database reports at least one updated row and the target is a
                // CallListFragment. The icon and label follow the in-memory flag either way.
                record.setFavorite(!record.isFavorite());
                int updated = CallDatabase.getInstance(MyApplication.getAppContext())
                        .updateCall(record);
                if (updated > 0 && getTargetFragment() instanceof CallListFragment) {
                    ((CallListFragment) getTargetFragment()).refreshRelatedTabs();
                }
                if (record.isFavorite()) {
                    favIcon.setImageResource(R.drawable.ic_favorite_black_24dp);
                    favText.setText(R.string.action_remove_favorites_list);
                } else {
                    favIcon.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                    favText.setText(R.string.action_add_to_favorites_list);
                }
                break;
            case R.id.action_edit:
                if (getTargetFragment() instanceof CallActionListener) {
                    ((CallActionListener) getTargetFragment()).onEdit(record);
                }
                dismiss();
                break;
            case R.id.action_cut:
                // Selection mode on MainActivity is ended before the target fragment handles the
                // cut.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).finishSelectionMode();
                }
                if (getTargetFragment() instanceof CallActionListener) {
                    ((CallActionListener) getTargetFragment()).onCut(record);
                }
                dismiss();
                break;
            case R.id.action_delete:
                if (getTargetFragment() instanceof CallActionListener) {
                    ((CallActionListener) getTargetFragment()).onDelete(record);
                }
                dismiss();
                break;
            case R.id.action_share:
                shareRecording();
                dismiss();
                break;
            case R.id.action_history:
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).finishSelectionMode();
                }
                // Pops a SearchFragment if it is the current screen, then replaces main_layout
                // with this number's history and adds that to the back stack.
                Fragment fragment = getActivity().getSupportFragmentManager()
                        .findFragmentById(R.id.main_layout);
                if (fragment instanceof SearchFragment) {
                    ((SearchFragment) fragment).goBack();
                }
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_layout, HistoryFragment
                                .newInstance(record.getPhoneNumber(), record.getName()))
                        .addToBackStack(null)
                        .commit();
                dismiss();
                break;
            case R.id.action_upload:
                // With no network a toast is shown and nothing else happens. Otherwise a progress
                // dialog is shown, created once and reused, and it stays up until a connection
                // callback dismisses it.
                if (!AppUtils.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), R.string.not_connect_internet,
                            Toast.LENGTH_LONG).show();
                } else {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage(getString(R.string.msg_loading));
                    }
                    progressDialog.show();
                    uploadToDrive();
                }
                break;
            case R.id.action_add_to_contact:
                // Opens the contact insert screen with the number filled in. It is started from
                // the activity with request code 3, so the result goes to the activity and not to
                // this sheet, which is dismissed at once.
                Intent addIntent = new Intent(Intent.ACTION_INSERT);
                addIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                addIntent.putExtra(ContactsContract.Intents.Insert.PHONE,
                        record.getPhoneNumber());
                getActivity().startActivityForResult(addIntent, 3);
                dismiss();
                break;
            case R.id.action_detail:
                // Builds multi-line text of number, name, full date, duration and file path and
                // shows it in a DialogFactory dialog. The name line is left out when the record
                // has no name.
                SimpleDateFormat fmt = new SimpleDateFormat("HH:mm - MMM, dd yyyy", Locale.getDefault());
                String detail = getString(R.string.detail_phone_number)
                        + " " + record.getPhoneNumber();
                if (!TextUtils.isEmpty(record.getName())) {
                    detail += "\n" + getString(R.string.detail_contact_name) +
                            " " + record.getName();
                }
                detail += "\n" + getString(R.string.detail_call_at) +
                        " " + fmt.format(new Date(record.getCallAt()));
                detail += "\n" + getString(R.string.detail_duration) +
                        " " + AppUtils.formatDuration(record.getDuration());
                detail += "\n" + getString(R.string.detail_file_path) +
                        " " + record.getFilePath();
                DialogFactory.createDialog(getActivity(), getString(R.string.action_detail), detail).show();
                dismiss();
                break;
        }
    }

    private void shareRecording() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("audio/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(record.getFilePath())));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));
    }

    /**
     * When Drive permission is missing it is requested, but the connect below runs either way. The
     * client is built once with file and app-folder scopes and with this sheet as both listeners.
     * Every call connects it, and the outcome arrives in onConnected or onConnectionFailed.
     */
    public void uploadToDrive() {
        if (!AppUtils.hasDrivePermission(getActivity())) {
            AppUtils.requestDrivePermission(getActivity());
        }
        AppLog.log("connectDrive");
        if (driveClient == null) {
            driveClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        driveClient.connect();
    }

    private void openFolderChooser() {
        AppLog.log("startDirChooser");
        try {
            // Builds a Drive picker limited to folders and starts it from the activity with
            // request code 198, so the chosen folder comes back through the activity's
            // onActivityResult rather than this fragment's.
            IntentSender intentSender = Drive.DriveApi
                    .newOpenFileActivityBuilder()
                    .setMimeType(new String[]{"application/vnd.google-apps.folder"})
                    .build(getDriveClient());
            getActivity().startIntentSenderForResult(intentSender,
                    198, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            AppLog.log("Unable to send intent: " + e.toString());
        }
    }

    public GoogleApiClient getDriveClient() {
        return driveClient;
    }

    /**
     * Reads the picker's DriveId from "response_drive_id". If it has a resource id, the encoded id
     * and the resource id are saved in preferences and DriveUploadService is started with a
     * one-element path array holding this recording. Without a resource id the picker opens again
     * if the client is connected; otherwise uploadToDrive connects again, and onConnected then
     * reopens the picker.
     */
    public void handleDriveResult(Intent result) {
        DriveId driveId = result.getParcelableExtra("response_drive_id");
        if (driveId.getResourceId() != null) {
            SharedPreferences.Editor editor = AppUtils.getPreferences(getActivity()).edit();
            editor.putString("com.dallavan.keys.DRIVE_FOLDER_ENCODE_ID", driveId.encodeToString());
            editor.putString("com.dallavan.keys.DRIVE_FOLDER_RES_ID", driveId.getResourceId());
            editor.apply();

            Intent uploadIntent = new Intent(getActivity(), DriveUploadService.class);
            AppLog.log(record.getFilePath());
            uploadIntent.putExtra("com.dallavan.keys.LIST_FILE_PATH", new String[]{record.getFilePath()});
            getActivity().startService(uploadIntent);
        } else {
            if (getDriveClient().isConnected()) {
                openFolderChooser();
            } else {
                uploadToDrive();
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        openFolderChooser();
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (!connectionResult.hasResolution()) {
            GoogleApiAvailability.getInstance().getErrorDialog(
                    getActivity(), connectionResult.getErrorCode(), 0).show();
            return;
        }
        try {
            connectionResult.startResolutionForResult(getActivity(), 199);
            AppLog.log("GoogleApiClient connection failed: REQUEST_CODE_RESOLUTION: "
                    + connectionResult.toString());
        } catch (IntentSender.SendIntentException e) {
            AppLog.log("Exception while starting resolution activity: " + e.toString());
        }
    }

    /**
     * Implemented by the target fragment to carry out edit, delete and cut for the record. The
     * sheet only passes the record on and changes nothing itself for these three.
     */
    interface CallActionListener {
        void onEdit(CallRecord record);
        void onDelete(CallRecord record);
        void onCut(CallRecord record);
    }
}
