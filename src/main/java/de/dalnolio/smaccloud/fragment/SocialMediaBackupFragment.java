/*
 * Shows a preference screen for backing up media from two social apps and stores every choice
 * through PreferenceHelper. The choices are which media kinds to back up, Wi-Fi only, image
 * compression, deleting media from the phone and the backup-to-cloud mode. onCreatePreferences
 * inflates the XML, looks up each preference, hides the app rows whose package is not installed
 * and ends by calling updatePreferenceSummaries. Setting changes end in updatePreferenceSummaries,
 * which redraws the summaries and then starts the upload service or asks for storage permission.
 * onRequestPermissionsResult replays the last clicked row, or starts the service, once permission
 * is held. Between onStart and onStop a local broadcast receiver refreshes the last-backup row.
 */
package de.dalnolio.smaccloud.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.activity.DashboardActivity;
import de.dalnolio.smaccloud.activity.SetSignatureActivity;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.service.SocialMediaFileUploadService;

import java.util.ArrayList;
import java.util.Calendar;

public class SocialMediaBackupFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    /**
     * Cached in onCreatePreferences and passed to every PreferenceHelper and Helper call; null
     * until then.
     */
    private Context context;
    private Activity activity;
    private ListPreference listBackUpToSMACCloud, listDeleteMediaFromPhone;
    private Preference btnWhatsApp, btnFacebook;
    private CheckBoxPreference checkBoxWiFiOnly, checkBoxCompressImages;
    /**
     * lastClickPreference is set on every row click, even when the plan has expired. After a
     * permission grant it is clicked again; while it is still null, a grant starts the upload
     * service instead.
     */
    private Preference lastClickPreference, lastBackupInfoPreference;

    /**
     * Registered in onStart and unregistered in onStop, so backup-date updates are only applied
     * while the fragment is started.
     */
    private BroadcastReceiver broadcastReceiverUploadMedia = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on the "message_upload_media_service" action carrying a
            // "social_media_backup_date_update" extra key, and only once lastBackupInfoPreference
            // has been looked up.
            if (intent != null && intent.getAction() != null &&
                    intent.getAction().equals("message_upload_media_service") &&
                    intent.getExtras() != null && intent.getExtras().containsKey("social_media_backup_date_update") &&
                    lastBackupInfoPreference != null) {
                // The stored value is read as epoch milliseconds in string form, and an empty
                // string means no backup has been recorded. This uses the receiver's own context
                // parameter, which shadows the field.
                String lastDate = PreferenceHelper.getLastBackupTime(context);
                if (!lastDate.isEmpty()) {
                    // With a one-second minimum resolution, a backup 30 seconds ago reads as "30
                    // seconds ago" rather than "0 minutes ago". The row is hidden until the first
                    // backup.
                    lastBackupInfoPreference.setSummary(DateUtils.getRelativeTimeSpanString(
                            Long.parseLong(lastDate),
                            Calendar.getInstance().getTime().getTime(), DateUtils.SECOND_IN_MILLIS));
                    lastBackupInfoPreference.setVisible(true);
                } else {
                    lastBackupInfoPreference.setVisible(false);
                }
            }
        }
    };

    private void applyViewTheme() {
        Helper.applyThemeToViews(getView());
    }

    /**
     * Index 0 to 3 means images, audio, videos and documents in items, in checkedItems and in the
     * setter calls on OK, so all three must keep the same order.
     */
    private void showMediaSelectionDialog() {
        final String[] items = new String[]{
                getString(R.string.label_images),
                getString(R.string.audio),
                getString(R.string.label_videos),
                getString(R.string.label_documents)};
        boolean[] checkedItems = new boolean[]{
                PreferenceHelper.isWhatsAppImagesBackup(context),
                PreferenceHelper.isWhatsAppAudioBackup(context),
                PreferenceHelper.isWhatsAppVideosBackup(context),
                PreferenceHelper.isWhatsAppDocumentsBackup(context)
        };
        // Seeded from the current flags so that rows the user does not touch keep their state. For
        // example, images and videos on gives [0, 2].
        final ArrayList<Integer> selectedItems = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            if (checkedItems[i]) {
                selectedItems.add(i);
            }
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(R.string.title_whats_app_media_backup);
        dialogBuilder.setMultiChoiceItems(items, checkedItems, (dialogInterface, i, isChecked) -> {
            if (isChecked) {
                selectedItems.add(i);
            } else if (selectedItems.contains(i)) {
                // Integer.valueOf makes this call remove(Object) rather than remove(int index);
                // with a plain int, unchecking row 2 would remove whatever sits at list position
                // 2.
                selectedItems.remove(Integer.valueOf(i));
            }
        }).setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
            // All four flags are rewritten from the list on OK, and Cancel discards the toggles.
            // updatePreferenceSummaries then also starts an upload or asks for permission.
            PreferenceHelper.setWhatsAppImagesBackup(context, selectedItems.contains(0));
            PreferenceHelper.setWhatsAppAudioBackup(context, selectedItems.contains(1));
            PreferenceHelper.setWhatsAppVideosBackup(context, selectedItems.contains(2));
            PreferenceHelper.setWhatsAppDocumentsBackup(context, selectedItems.contains(3));
            PreferenceHelper.setSocialMediaSettingsChanged(context, true);
            updatePreferenceSummaries();
        }).setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> {
            dialogInterface.dismiss();
        });
        dialogBuilder.create().show();
    }

    /**
     * When the service is not running, it is started. On Android O and later, a plain start is
     * used when the foreground check reports true, and startForegroundService otherwise. When the
     * service is already running, a local "upload_social_media_upload_list" broadcast is sent
     * instead of a second start.
     */
    private void startUploadService() {
        if (!Helper.isServiceRunning(context, SocialMediaFileUploadService.class)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean isForeground = false;
                try {
                    // get() blocks the calling thread until the check task finishes. If the check
                    // throws, isForeground stays false and the foreground-service start is used.
                    isForeground = new Helper.ForegroundCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context).get();
                } catch (Exception e) {
                    Helper.logException(e);
                }
                if (isForeground) {
                    context.startService(new Intent(context, SocialMediaFileUploadService.class));
                } else {
                    context.startForegroundService(new Intent(context, SocialMediaFileUploadService.class));
                }
            } else {
                context.startService(new Intent(context, SocialMediaFileUploadService.class));
            }
            Helper.logMessage("Start background service");
        } else {
            Intent intent = new Intent("upload_social_media_upload_list");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Runs at creation and after each setting change. Besides redrawing summaries, it always ends
     * by starting the upload service or requesting storage permission, so every change also
     * triggers an upload attempt.
     */
    private void updatePreferenceSummaries() {
        //Update what's app files media sharing type
        if ((!PreferenceHelper.isWhatsAppImagesBackup(context)) && (!PreferenceHelper.isWhatsAppAudioBackup(context))
                && (!PreferenceHelper.isWhatsAppVideosBackup(context)) && (!PreferenceHelper.isWhatsAppDocumentsBackup(context))) {
            // If none of the four flags is set, the summary says no media; if all four are set, it
            // says all media; otherwise it shows a comma-separated list of the kinds that are on.
            btnWhatsApp.setSummary(R.string.label_no_media);
        } else if (PreferenceHelper.isWhatsAppImagesBackup(context) && PreferenceHelper.isWhatsAppAudioBackup(context)
                && PreferenceHelper.isWhatsAppVideosBackup(context) && PreferenceHelper.isWhatsAppDocumentsBackup(context)) {
            btnWhatsApp.setSummary(R.string.label_all_media);
        } else {
            StringBuilder summary = new StringBuilder();
            if (PreferenceHelper.isWhatsAppImagesBackup(context)) {
                summary.append(getString(R.string.label_images)).append(", ");
            }
            if (PreferenceHelper.isWhatsAppAudioBackup(context)) {
                summary.append(getString(R.string.audio)).append(", ");
            }
            if (PreferenceHelper.isWhatsAppVideosBackup(context)) {
                summary.append(getString(R.string.label_videos)).append(", ");
            }
            if (PreferenceHelper.isWhatsAppDocumentsBackup(context)) {
                summary.append(getString(R.string.label_documents)).append(", ");
            }
            // Drops the trailing ", ". Images and videos give "Images, Videos, ", which becomes
            // "Images, Videos". This branch runs only when at least one flag is set, so the
            // builder is never empty here.
            btnWhatsApp.setSummary(summary.substring(0, summary.length() - 2));
        }

        //Update facebook images media sharing type
        if (!PreferenceHelper.isFacebookImagesBackup(context)) {
            // This row tracks only one flag, so its summary is either images or no media.
            btnFacebook.setSummary(R.string.label_no_media);
        } else {
            btnFacebook.setSummary(R.string.label_images);
        }

        //Update delete media from phone option
        listDeleteMediaFromPhone.setSummary(getResources().getStringArray(R.array.list_delete_media_from_phone_entries)[Integer.parseInt(PreferenceHelper.getSocialMediaDeleteMediaFromPhone(context)) - 1]);
        //Update back up to cloud option
        listBackUpToSMACCloud.setSummary(getResources().getStringArray(R.array.list_back_up_to_cloud_entries)[Integer.parseInt(PreferenceHelper.getSocialMediaBackUpToCloud(context)) - 1]);
        //BackUp info
        String lastDate = PreferenceHelper.getLastBackupTime(context);
        if (!lastDate.isEmpty()) {
            lastBackupInfoPreference.setSummary(DateUtils.getRelativeTimeSpanString(
                    Long.parseLong(lastDate),
                    Calendar.getInstance().getTime().getTime(), DateUtils.SECOND_IN_MILLIS));
        } else {
            // With no recorded backup, the row stays hidden; the broadcast receiver makes it
            // visible after the first backup.
            lastBackupInfoPreference.setVisible(false);
        }

        //Start background service
        if (Helper.hasWriteStoragePermission(context)) {
            startUploadService();
        } else {
            // Uses SetSignatureActivity's request code, which onRequestPermissionsResult checks
            // before acting.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, SetSignatureActivity.PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this request code is handled, and only when permission is now held; a denial leaves
        // everything unchanged.
        if (requestCode == SetSignatureActivity.PERMISSION_REQUEST_CODE) {
            if (Helper.hasWriteStoragePermission(context)) {
                if (lastClickPreference != null) {
                    // performClick runs onPreferenceClick again for the same row, and this time
                    // the row passes the permission check and continues with its action.
                    lastClickPreference.performClick();
                } else {
                    //start service
                    startUploadService();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the action bar title and, when hosted by DashboardActivity, checks the matching
        // drawer item. Any exception is logged, so a missing menu item does not break resume.
        try {
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setTitle(R.string.label_social_media_backup);
            }

            if (activity instanceof DashboardActivity) {
                ((DashboardActivity) activity).navigationView.getMenu().findItem(R.id.menuSocialMediaBackup).setCheckable(true).setChecked(true);
            }
        } catch (Exception e) {
            Helper.logException(e);
        }
        applyViewTheme();
    }

    @Override
    public void onStart() {
        super.onStart();
        //Register receiver upload files
        LocalBroadcastManager localBroadCastManager = LocalBroadcastManager.getInstance(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("message_upload_media_service");
        // Paired with the unregister in onStop so the receiver is registered exactly once per
        // start.
        localBroadCastManager.registerReceiver(broadcastReceiverUploadMedia, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager localBroadCastManager = LocalBroadcastManager.getInstance(context);
        localBroadCastManager.unregisterReceiver(broadcastReceiverUploadMedia);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The host must be the app's base Activity type, or this cast throws.
        activity = (Activity) getActivity();
        context = getContext();
        // The preferences must be inflated before any of the lookups below. The check boxes and
        // lists keep their values where PreferenceHelper keeps them, under its keys.
        getPreferenceManager().setSharedPreferencesName(PreferenceHelper.PREFS_NAME);
        addPreferencesFromResource(R.xml.social_media_backup_preference);

        //What's App
        btnWhatsApp = getPreferenceScreen().findPreference(getString(R.string.PREF_KEY_UPLOAD_WHATS_APP_MEDIA));
        if (btnWhatsApp != null) {
            // The row is shown only when the given package is installed, and it stays hidden
            // otherwise.
            btnWhatsApp.setVisible(Helper.isAppInstalled(context, "com.whatsapp"));
            btnWhatsApp.setOnPreferenceClickListener(this);
        }

        //Facebook
        btnFacebook = getPreferenceScreen().findPreference(getString(R.string.PREF_KEY_UPLOAD_FACEBOOK_IMAGES));
        if (btnFacebook != null) {
            btnFacebook.setVisible(Helper.isAppInstalled(context, "com.facebook.katana"));
            btnFacebook.setOnPreferenceClickListener(this);
        }

        //Wi-Fi check box
        checkBoxWiFiOnly = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.PREF_KEY_SOCIAL_MEDIA_UPLOAD_WIFI_ONLY));
        if (checkBoxWiFiOnly != null) {
            checkBoxWiFiOnly.setOnPreferenceChangeListener(this);
        }

        //Compress image check box
        checkBoxCompressImages = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.PREF_KEY_SOCIAL_MEDIA_COMPRESS_IMAGES));
        if (checkBoxCompressImages != null) {
            checkBoxCompressImages.setOnPreferenceChangeListener(this);
        }

        //Delete media from phone
        listDeleteMediaFromPhone = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.PREF_KEY_SOCIAL_MEDIA_DELETE_MEDIA_FROM_PHONE));
        if (listDeleteMediaFromPhone != null) {
            listDeleteMediaFromPhone.setOnPreferenceChangeListener(this);
        }

        listBackUpToSMACCloud = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.PREF_KEY_SOCIAL_MEDIA_BACK_UP_TO_SMAC_CLOUD));
        if (listBackUpToSMACCloud != null) {
            listBackUpToSMACCloud.setOnPreferenceChangeListener(this);
        }

        //LastBackup Info
        lastBackupInfoPreference = getPreferenceScreen().findPreference(getString(R.string.PREF_KEY_SOCIAL_MEDIA_LAST_BACKUP_DATE));

        //Load Preferences
        updatePreferenceSummaries();
        applyViewTheme();

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Recorded before the plan check, so a later permission grant can replay this click.
        lastClickPreference = preference;
        if (PreferenceHelper.isPlanExpired(context)) {
            Helper.showMessage(context, getString(R.string.title_subscription_has_expired));
            return false;
        }
        if (preference.getKey().equals(getString(R.string.PREF_KEY_UPLOAD_WHATS_APP_MEDIA))) {
            if (Helper.hasWriteStoragePermission(context)) {
                showMediaSelectionDialog();
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, SetSignatureActivity.PERMISSION_REQUEST_CODE);
            }
        } else if (preference.getKey().equals(getString(R.string.PREF_KEY_UPLOAD_FACEBOOK_IMAGES))) {

            if (Helper.hasWriteStoragePermission(context)) {
                PreferenceHelper.setFacebookImagesBackup(context, !PreferenceHelper.isFacebookImagesBackup(context));
                PreferenceHelper.setSocialMediaSettingsChanged(context, true);
                updatePreferenceSummaries();
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, SetSignatureActivity.PERMISSION_REQUEST_CODE);
            }
        }
        // Returns false in every branch, whatever the row.
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equals(getString(R.string.PREF_KEY_SOCIAL_MEDIA_UPLOAD_WIFI_ONLY))) {
            // Check boxes deliver a Boolean, which is unboxed here; the list rows below deliver
            // strings, turned to text with String.valueOf.
            PreferenceHelper.setSocialMediaUploadWifiOnly(context, (boolean) newValue);
            updatePreferenceSummaries();
        } else if (preference.getKey().equals(getString(R.string.PREF_KEY_SOCIAL_MEDIA_COMPRESS_IMAGES))) {
            PreferenceHelper.setSocialMediaCompressImages(context, (boolean) newValue);
            updatePreferenceSummaries();
        } else if (preference.getKey().equals(getString(R.string.PREF_KEY_SOCIAL_MEDIA_DELETE_MEDIA_FROM_PHONE))) {
            PreferenceHelper.setSocialMediaDeleteMediaFromPhone(context, String.valueOf(newValue));
            updatePreferenceSummaries();
        } else if (preference.getKey().equals(getString(R.string.PREF_KEY_SOCIAL_MEDIA_BACK_UP_TO_SMAC_CLOUD))) {
            PreferenceHelper.setSocialMediaBackUpToCloud(context, String.valueOf(newValue));
            updatePreferenceSummaries();
        }
        return true;
    }
}
