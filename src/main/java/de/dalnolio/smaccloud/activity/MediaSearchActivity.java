package de.dalnolio.smaccloud.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.base.RequestParams;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.ApiEndpoints;
import de.dalnolio.smaccloud.helper.CompletionCallback;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.adapter.MediaSearchAdapter;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.model.RecentItem;
import de.dalnolio.smaccloud.service.FCMMessagingService;
import de.dalnolio.smaccloud.service.MultiDownloadService;
import de.dalnolio.smaccloud.service.SMACCloudApplication;
import de.dalnolio.smaccloud.widgets.CircularTextView;
import de.dalnolio.smaccloud.widgets.LoadingDialog;
import de.dalnolio.smaccloud.widgets.NonScrollListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is an activity class in which search results can be applied different filters
 * to sort the data according to the preferred type of media.
 */
public class MediaSearchActivity extends Activity implements View.OnClickListener {

    /**
     * Static so that the static loadMedia can read the current query when it hands a reloaded list
     * to the adapter.
     */
    static EditText searchEdit;

    /**
     * Assigned in initViews; updateThemeColors dereferences both, so it needs initViews to have
     * run first.
     */
    TextView sortButton, filterButton;
    ListView resultList;

    /**
     * Set by the long-press handler, which returns false, so AdapterView also delivers a normal
     * click afterwards; this flag swallows that one click so the item just selected is not toggled
     * straight back off.
     */
    public boolean suppressClick = false;

    MenuInflater menuInflater;

    public PreferenceHelper prefs;

    /**
     * Run on back only when not in selection mode, just before the activity finishes.
     */
    public CompletionCallback backHandler;

    /**
     * Ids of the media picked in selection mode. It is static so refreshMenu and onServerResponse
     * can see it, and it is cleared on back, when the filter dialog opens, after a delete and in
     * onDestroy.
     */
    public static ArrayList<Integer> selectedIds = new ArrayList<>();
    /**
     * True while a long press has started multi-selection; cleared again when the last id is
     * deselected or selection is cancelled.
     */
    public static boolean selectionMode = false;

    /**
     * Hidden on every resume.
     */
    public FrameLayout dynamicFrame;

    /**
     * Scratch value holding the theme color without its leading '#', written by both filter list
     * adapters each time they build a row.
     */
    public static String themeColor;

    /**
     * Re-reads theme and accent colors from PreferenceHelper and applies them to the action bar,
     * back arrow, title text and the sort and filter buttons; the FCM refresh listener set in
     * initViews calls it again so colors change while the screen is open.
     */
    public void updateThemeColors() {
        initToolbar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(PreferenceHelper.getThemeColor(context))));
            setTitle(getString(R.string.label_search));
            Drawable backArrow = getResources().getDrawable(R.drawable.ic_back_material_vector);
            if (backArrow != null) {
                // SRC_ATOP keeps the arrow's own shape and alpha and replaces only its color with
                // the accent.
                backArrow.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(backArrow);
            }

            // On API 18 and up the arrow is also given to the framework action bar when one
            // exists; the support action bar already got it just above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (getActionBar() != null) {
                    getActionBar().setHomeAsUpIndicator(backArrow);
                }

            } else {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setHomeAsUpIndicator(backArrow);
                }
            }
            toolbar.setTitleTextColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));

            // Background tint lists exist only from API 21, so older devices get a flat background
            // color instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                sortButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(PreferenceHelper.getAccentColor(context))));
                filterButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(PreferenceHelper.getAccentColor(context))));

            } else {
                sortButton.setBackgroundColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
                filterButton.setBackgroundColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press while selecting only cancels the selection; refreshMenu(true)
        // reloads the list so the highlighted rows are redrawn without their selection padding and
        // grey background.
        if (!selectionMode) {
            if (backHandler != null) {
                backHandler.onComplete();
            }
            super.onBackPressed();
        } else {
            selectionMode = false;
            selectedIds.clear();

            refreshMenu(true);
        }
    }

    /**
     * This is a handler for click events of the views captured by the class, that implements this method.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btnFilter:
                // Any selection is dropped before filtering because the dialog's dismissal reloads
                // the list.
                if (!isFinishing()) {
                    selectedIds.clear();
                    selectionMode = false;
                    DialogFragment fragment = new FilterDialog();
                    // show can throw IllegalStateException once the activity's state has been
                    // saved; the fallback adds the dialog with commitAllowingStateLoss so it still
                    // appears, and a second failure is ignored.
                    try {
                        fragment.show(getSupportFragmentManager(), "filter_dialog");
                    } catch (IllegalStateException e) {
                        try {
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.add(fragment, "filter_dialog");
                            transaction.commitAllowingStateLoss();
                        } catch (Exception e1) {
                            // ignored
                        }
                    }
                }
                break;

            case R.id.btnSort:

                /**
                 * This is an array of values for sort types available for the results to be sorted on them.
                 */
                final String[] sortOptions = {getString(R.string.label_ascending), getString(R.string.label_descending), getString(R.string.label_popularity),
                        getString(R.string.label_date_and_time), getString(R.string.label_size_large_to_small), getString(R.string.label_size_small_to_large)};
                // The six labels are offered as a single-choice list in a bottom sheet; each row's
                // index is the value stored in sortOption and matches the case numbers in
                // loadMedia, from 0 for ascending name to 5 for size small to large.
                final BottomSheetDialog sortBottomSheetDialog = new BottomSheetDialog(context);
                sortBottomSheetDialog.setContentView(R.layout.search_bottomsheet_sort_list);
                ListView sortBottomSheetList = sortBottomSheetDialog.findViewById(R.id.listViewSort);
                sortBottomSheetList.setAdapter((new ArrayAdapter<String>(context,
                        android.R.layout.simple_list_item_single_choice, sortOptions) {
                    @NonNull
                    @Override
                    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

                        View view = super.getView(position, convertView, parent);
                        Helper.applyThemeToViews(view);

                        CheckedTextView item = ((CheckedTextView) view.findViewById(android.R.id.text1));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            item.setCheckMarkTintList(ColorStateList.valueOf(Color.parseColor(PreferenceHelper.getAccentColor(SMACCloudApplication.getInstance()))));

                        // Each row's check mark is set from sortOption, so reopening the sheet
                        // shows the order currently in force.
                        if (sortOption == position) {
                            item.setChecked(true);
                        } else {
                            item.setChecked(false);
                        }
                        return view;
                    }
                }));
                sortBottomSheetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Storing the index and reloading applies the new order; tapping the third
                        // row, for example, sets sortOption to 2 and loadMedia puts recent items
                        // first.
                        sortOption = position;
                        loadMedia(MediaSearchActivity.this);
                        sortBottomSheetDialog.dismiss();
                    }
                });
                sortBottomSheetDialog.show();
                break;
        }
    }

    /**
     * This is a dialog class for filtering the search results by file type and by channel.
     */
    public static class FilterDialog extends DialogFragment {

        /**
         * Both lists run in multiple-choice mode, and their checked rows mirror
         * Helper.selectedFileTypes and Helper.selectedChannels.
         */
        NonScrollListView fileTypeList, channelList;
        LinearLayout contentLayout;
        View rootView;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // setStyle has to be called before super.onCreateDialog builds the dialog, so the
            // frameless no-action-bar theme takes effect.
            int style = STYLE_NO_FRAME, theme = R.style.Theme_AppCompat_NoActionBar;
            setStyle(style, theme);
            return super.onCreateDialog(savedInstanceState);
        }

        /**
         * Lists channel names from DataHelper, pre-checks those already in
         * Helper.selectedChannels, and after every tap rewrites that set from the checked rows, so
         * channels are stored and matched by name.
         */
        public void setupChannelList() {

            final ArrayAdapter<String> channelAdapter = new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_list_item_multiple_choice, DataHelper.getChannelNames(getContext())) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    // A fresh row is inflated each time rather than reusing convertView; it is
                    // styled here and then passed to super.getView as the convert view, so
                    // ArrayAdapter fills in the item's text.
                    View view = LayoutInflater.from(getContext()).inflate(android.R.layout.select_dialog_multichoice, null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        ((AppCompatCheckedTextView) view).setCheckMarkTintList(ColorStateList.valueOf(Color.parseColor(PreferenceHelper.getAccentColor(SMACCloudApplication.getInstance()))));

                    TextView textView = view.findViewById(android.R.id.text1);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_small));
                    textView.setTypeface(appTypeface);
                    textView.setSingleLine(true);
                    Helper.applyThemeToViews(view);
                    textView.setEllipsize(TextUtils.TruncateAt.END);

                    // Prefixing "#40" to the six hex digits gives the theme color at alpha 0x40,
                    // about a quarter opacity; for example "#1E88E5" becomes "#401E88E5".
                    themeColor = PreferenceHelper.getThemeColor(getActivity());
                    themeColor = themeColor.substring(1);
                    textView.setBackgroundColor(Color.parseColor("#40" + themeColor));

                    return super.getView(position, view, parent);
                }
            };
            channelList.setAdapter(channelAdapter);
            channelList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            // Restores the previous choice by matching each adapter item's name against the stored
            // names.
            for (int i = 0; i < channelAdapter.getCount(); i++) {
                String item = channelAdapter.getItem(i);
                if (Helper.selectedChannels.contains(item)) {
                    channelList.setItemChecked(i, true);
                }
            }

            channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The whole set is rebuilt from the list's checked positions on every tap
                    // rather than toggling one name, so it always matches what the list shows.
                    Helper.selectedChannels.clear();
                    int len = channelList.getCount();
                    SparseBooleanArray checked = channelList.getCheckedItemPositions();
                    for (int i = 0; i < len; i++)
                        if (checked.get(i)) {
                            String item = channelAdapter.getItem(i);
                            Helper.selectedChannels.add(item);
                        }
                }
            });
        }

        /**
         * Reads rootView, so it only works once onCreateView has inflated the layout; its
         * navigation arrow just dismisses, and the dismissal applies the filters.
         */
        public void setupToolbar() {
            Toolbar toolbar = rootView.findViewById(R.id.navigationBar);
            Drawable backArrow = getResources().getDrawable(R.drawable.ic_back_material_vector);
            if (backArrow != null) {
                backArrow.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(SMACCloudApplication.getInstance())), PorterDuff.Mode.SRC_ATOP);
                toolbar.setNavigationIcon(backArrow);
            }
            toolbar.setBackgroundColor(Color.parseColor(PreferenceHelper.getThemeColor(getContext())));
            toolbar.setTitleTextColor(Color.parseColor(PreferenceHelper.getAccentColor(getContext())));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FilterDialog.this.dismiss();
                }
            });
            toolbar.setTitle(getString(R.string.back));
        }

        /**
         * This method populates list of file types that can be applied for filteration of media items.
         */
        public void setupFileTypeList() {

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.select_dialog_multichoice,
                    new String[]{getString(R.string.image), getString(R.string.pdf), getString(R.string.audio), getString(R.string.video)}) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    View view = LayoutInflater.from(getContext()).inflate(android.R.layout.select_dialog_multichoice, null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        ((AppCompatCheckedTextView) view).setCheckMarkTintList(ColorStateList.valueOf(Color.parseColor(PreferenceHelper.getAccentColor(SMACCloudApplication.getInstance()))));

                    TextView textView = view.findViewById(android.R.id.text1);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_medium));
                    Helper.applyThemeToViews(view);
                    textView.setSingleLine(true);
                    textView.setEllipsize(TextUtils.TruncateAt.END);

                    themeColor = PreferenceHelper.getThemeColor(getActivity());
                    themeColor = themeColor.substring(1);
                    textView.setBackgroundColor(Color.parseColor("#40" + themeColor));

                    return super.getView(position, view, parent);
                }
            };
            fileTypeList.setAdapter(adapter);
            fileTypeList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            // Pre-checks the positions already present in Helper.selectedFileTypes.
            for (int i = 0; i < adapter.getCount(); i++) {
                if (Helper.selectedFileTypes.contains(i)) {
                    fileTypeList.setItemChecked(i, true);
                }
            }

            fileTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // As with channels, the selection is rebuilt from all checked positions after
                    // each tap; checking the second and fourth rows, for example, leaves it
                    // holding 1 and 3.
                    Helper.selectedFileTypes.clear();
                    int len = fileTypeList.getCount();
                    SparseBooleanArray checked = fileTypeList.getCheckedItemPositions();
                    for (int i = 0; i < len; i++)
                        if (checked.get(i)) {
                            Helper.selectedFileTypes.add(Integer.valueOf(i));
                        }
                }
            });
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // rootView is assigned first because setupToolbar reads it, and both lists are found
            // before their setup methods set their adapters.
            rootView = inflater.inflate(R.layout.search_filter_dialog_layout, container, false);
            setupToolbar();
            fileTypeList = rootView.findViewById(R.id.list_file_types);
            channelList = rootView.findViewById(R.id.list_channel_names);

            contentLayout = rootView.findViewById(R.id.parentLayout);
            Helper.applyThemeToViews(contentLayout);

            setupFileTypeList();
            setupChannelList();
            return rootView;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Filters only take effect here: the list is reloaded through the static
            // activeActivity, because the static dialog has no reference to its activity, and the
            // menu is reset to non-selection mode.
            loadMedia(activeActivity);
            refreshMenu(false);
            super.onDismiss(dialog);
        }
    }

    /**
     * Inflates the search menu and tints the icons of its multiple-selection actions.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_activity_search, menu);

        // Kept in the static mMenu so the static refreshMenu can show and hide the multi-selection
        // actions.
        mMenu = menu;

        if (menu != null) {
            MenuItem deleteMultipleItem = menu.findItem(R.id.action_delete_multiple);
            // Wrapping with DrawableCompat lets setTint color the icon with the accent color on
            // every API level.
            Drawable wrappedDrawable = DrawableCompat.wrap(deleteMultipleItem.getIcon());
            DrawableCompat.setTint(wrappedDrawable, Color.parseColor(PreferenceHelper.getAccentColor(context)));

            wrappedDrawable = DrawableCompat.wrap(mMenu.findItem(R.id.action_share_multiple).getIcon());
            DrawableCompat.setTint(wrappedDrawable, Color.parseColor(PreferenceHelper.getAccentColor(context)));
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Helper.setupActivity(this);

        prefs = new PreferenceHelper(this);

        // Static handle that loadMedia callers, refreshMenu and FilterDialog use to reach this
        // screen.
        activeActivity = this;

        Helper.setupKeyboardHiding(this, findViewById(R.id.parentLayout), findViewById(R.id.parentLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Selection state is static and would outlive this instance, so it is reset here and a new
        // instance starts outside selection mode.
        selectedIds.clear();
        selectionMode = false;
        activeActivity = null;
    }

    /**
     * This is a handler for click events of view elements supported by the menu inflated during the execution of the
     *  activity class to perform some action accordingly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Both home and cancel go through onBackPressed, so while selecting they only end
            // selection mode.
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_cancel:
                onBackPressed();
                break;

            case R.id.action_delete_multiple:

                // Delete needs the user's permission, a non-empty selection and a network
                // connection, and then asks for confirmation before anything is sent.
                if (prefs.hasDeletePermission()) {

                    if (selectedIds == null || selectedIds.isEmpty())
                        return true;

                    if (Helper.isNetworkAvailable(context)) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.label_media_delete));
                        builder.setMessage(getString(R.string.message_media_delete));
                        builder.setNegativeButton(getString(R.string.no), null);
                        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                try {

                                    // Builds one object per selected id; ids 7 and 9, for example,
                                    // give [{"Id":7},{"Id":9}].
                                    JSONArray itemsArr = new JSONArray();
                                    for (int i = 0; i < selectedIds.size(); i++) {
                                        JSONObject subObj = new JSONObject().put("Id", selectedIds.get(i));
                                        itemsArr.put(subObj);
                                    }
                                    // Request code 5002 is what onServerResponse matches; the
                                    // channel sent is the one of the first selected item.
                                    sendRequest(5002, ApiEndpoints.DELETE_MULTIPLE_MEDIA,
                                            "DELETE_MULTIPLE_MEDIA", RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))),
                                            RequestParams.stringParam("ChannelId", String.valueOf(DataHelper.getChannelIdOfMedia(context, selectedIds.get(0)))),
                                            RequestParams.arrayParam("Medias", itemsArr),
                                            RequestParams.stringParam("Org_Id", String.valueOf(PreferenceHelper.getOrganizationId(context))),
                                            RequestParams.stringParam("DeviceId", PreferenceHelper.getDeviceId(context)));

                                } catch (Exception e) {
                                    Helper.logException(e);
                                }
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        showMessage(getString(R.string.msg_please_check_your_connection));
                    }
                } else
                    Helper.showNoPermissionMessage(context);
                break;


            case R.id.action_share_multiple:

                // Share skips the permission check but, like delete, does nothing on an empty
                // selection and needs the network; it uses the same id array and the first item's
                // channel.
                if (selectedIds == null || selectedIds.isEmpty())
                    return true;

                if (Helper.isNetworkAvailable(context)) {

                    try {
                        JSONArray itemsArr = new JSONArray();
                        for (int i = 0; i < selectedIds.size(); i++) {
                            JSONObject subObj = new JSONObject().put("Id", selectedIds.get(i));
                            itemsArr.put(subObj);
                        }
                        int channelId = DataHelper.getChannelIdOfMedia(context, selectedIds.get(0));
                        Helper.shareMedia(this, channelId, itemsArr);

                    } catch (Exception e) {
                        Helper.logException(e);
                    }

                } else {
                    showMessage(getString(R.string.msg_please_check_your_connection));
                }
                break;
        }
        // Every item is reported as handled, including ids this switch does not list.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hidden on every return to this screen.
        if (dynamicFrame != null)
            dynamicFrame.setVisibility(View.GONE);

        // Colors are reapplied and the list reloaded on each resume, so changes made on other
        // screens show up; refreshMenu(false) is used because loadMedia has already been called
        // just above.
        updateThemeColors();
        loadMedia(this);
        refreshMenu(false);
    }

    /**
     * Brings the menu and title in line with selection mode, after first reloading the list when
     * refreshMedia is true. While selecting, share is shown, delete only with permission, and the
     * title shows the selection count (three picked items show "3"); otherwise both actions are
     * hidden and the title is restored. Before the menu exists only the reload happens.
     */
    private static void refreshMenu(boolean refreshMedia) {

        if (refreshMedia) {
            loadMedia(activeActivity);
        }

        if (mMenu != null) {
            if (selectionMode) {
                mMenu.findItem(R.id.action_share_multiple).setVisible(true);
                PreferenceHelper preferences = new PreferenceHelper(activeActivity);
                if (preferences.hasDeletePermission()) {
                    mMenu.findItem(R.id.action_delete_multiple).setVisible(true);
                } else {
                    mMenu.findItem(R.id.action_delete_multiple).setVisible(false);
                }
                if (activeActivity != null)
                    activeActivity.setTitle(String.valueOf(selectedIds.size()));
            } else {
                mMenu.findItem(R.id.action_share_multiple).setVisible(false);
                mMenu.findItem(R.id.action_delete_multiple).setVisible(false);

                if (activeActivity != null)
                    activeActivity.setTitle(activeActivity.getString(R.string.label_search));
            }
        }
    }


    /**
     * This method handles the response of the multiple media delete request and updates the selection and the list.
     */
    @Override
    protected void onServerResponse(int requestCode, boolean success, String response) {

        // The base class sees every response first; this override only acts on the multiple-delete
        // request 5002.
        super.onServerResponse(requestCode, success, response);

        if (requestCode == 5002) {

            if (success) {
                try {

                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.optInt("Status");
                    // A positive Status marks a server-side outcome other than success. Code 21131
                    // clears the selection, reloads and shows a sync dialog, and any other code is
                    // turned into a localized message by DataHelper.getErrorMessage.
                    if (status > 0) {
                        if (status == 21131) {
                            selectedIds.clear();
                            selectionMode = false;
                            refreshMenu(true);
                            loadMedia(this);

                            showSyncDialog(this, getString(R.string.sync_for_removed_media_update_dialog));

                        } else {
                            showMessage(DataHelper.getErrorMessage(context, String.valueOf(status), Helper.languageCode));
                        }

                    } else if (jsonObject.has("Payload")) {

                        // A response carrying Payload is taken as success: each selected item is
                        // loaded so its download flag is known, removed from the local database,
                        // and, if it is still downloading, MultiDownloadService is sent a
                        // stop_download action with the media object.
                        for (int i = 0; i < selectedIds.size(); i++) {

                            Media item = new Media();
                            item.id = selectedIds.get(i);
                            DataHelper.loadMedia(context, item);
                            item.deleteFromDatabase(context);
                            if (item.isDownloading == 1) {
                                Intent serviceIntent = new Intent(context, MultiDownloadService.class);
                                serviceIntent.setAction("stop_download");
                                serviceIntent.putExtra("media_object", item);
                                startService(serviceIntent);
                            }
                        }

                        // Selection is cleared only after the loop, because the loop reads
                        // selectedIds.
                        selectedIds.clear();
                        selectionMode = false;
                        refreshMenu(true);
                        loadMedia(this);

                    }

                } catch (Exception e) {
                    Helper.logException(e);
                }
            } else {
                showMessage(getString(R.string.msg_cannot_complete_request));
            }

        }
    }

    /**
     * This is a method to initialize properties of constants, labels, elements
     * and adapters used by the class implementing this method.
     */
    @Override
    protected void initViews() {
        super.initViews();

        // Each new screen starts with ascending name order.
        sortOption = 0;

        searchEdit = findViewById(R.id.edt_search);
        searchEdit.setTypeface(appTypeface);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing narrows the adapter's current list through its filter; loadMedia passes
                // the same text to updateSearch, so the query survives a reload.
                mediaAdapter.getFilter().filter(s.toString());
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, int keyCode, final KeyEvent event) {
                // Enter or the Done action only hides the keyboard; returning false leaves the
                // editor's default handling in place.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (keyCode == EditorInfo.IME_ACTION_DONE)) {
                    Helper.hideKeyboard(v);
                }
                return false;
            }
        });

        sortButton = findViewById(R.id.btnSort);
        sortButton.setOnClickListener(this);

        filterButton = findViewById(R.id.btnFilter);
        filterButton.setOnClickListener(this);

        filterCountView = findViewById(R.id.txt_filter_total_items);

        // Builds a first list on the main thread with the channel filter and name order but
        // without the file-type filter; the loadMedia call at the end of this method replaces it
        // with the fully filtered and sorted list.
        ArrayList<Media> mediaItems = new ArrayList<>();
        final ArrayList<Media> nonFolderMedia = new ArrayList<>(), matchedMedia = new ArrayList<>();

        try {
            DataHelper.getAllMedia(this, mediaItems);

            for (Media item : mediaItems) {
                if (!item.mimeType.equalsIgnoreCase("folder"))
                    nonFolderMedia.add(item);
            }

            if (Helper.selectedChannels != null && !Helper.selectedChannels.isEmpty()) {

                for (Media subItem : nonFolderMedia) {

                    Channel channel = new Channel();
                    channel.id = DataHelper.getChannelIdOfMedia(this, subItem.id);
                    DataHelper.loadChannel(this, channel);
                    String channelName = channel.name;
                    if (Helper.selectedChannels.contains(channelName))
                        matchedMedia.add(subItem);
                }

            } else {

                for (Media subItem : nonFolderMedia) {

                    matchedMedia.add(subItem);
                }
            }

            Collections.sort(matchedMedia, new Comparator<Media>() {
                @Override
                public int compare(Media media1, Media media2) {
                    return media1.name.compareTo(media2.name);
                }
            });

            resultList = findViewById(R.id.list_search_result);

            mediaAdapter = new MediaSearchAdapter(this, matchedMedia);
            resultList.setAdapter(mediaAdapter);
            resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                    // The click that follows a long press is consumed here once.
                    if (suppressClick) {
                        suppressClick = false;
                        return;
                    }

                    Media item = new Media();

                    if (!selectionMode) {

                        // The tapped media is reloaded from the database and written back into the
                        // row, so the download flag checked next is current.
                        try {
                            item.id = mediaAdapter.matchedMedia.get(position).id;
                            DataHelper.loadMedia(context, item);
                            mediaAdapter.matchedMedia.set(position, item);

                        } catch (Exception e) {
                            Helper.logException(e);
                        }

                        // Media that is not downloaded can only be opened with a network
                        // connection.
                        if (mediaAdapter.matchedMedia.get(position).isDownloaded != 1
                                && !Helper.isNetworkAvailable(context)) {
                            showMessage(getString(R.string.msg_please_check_your_connection));
                        } else {
                            Helper.openMedia(MediaSearchActivity.this, mediaAdapter.matchedMedia.get(position), null, false);
                        }

                    } else {

                        boolean selected;
                        if (selectedIds.contains(mediaAdapter.matchedMedia.get(position).id)) {
                            // indexOf turns the id into a position, so remove(int) deletes that
                            // entry instead of treating the id itself as an index.
                            selectedIds.remove(selectedIds.indexOf(mediaAdapter.matchedMedia.get(position).id));
                            selected = false;
                        } else {
                            selectedIds.add(mediaAdapter.matchedMedia.get(position).id);
                            selected = true;
                        }
                        if (view != null) {
                            LinearLayout parentLayout = view.findViewById(R.id.parentLayout1);
                            LinearLayout itemLayout = view.findViewById(R.id.parentLayout);

                            if (parentLayout != null && itemLayout != null) {
                                // A selected row gets a 5 pixel padding and a grey background;
                                // deselecting sets both back.
                                parentLayout.setPadding(selected ? 5 : 0, selected ? 5 : 0, selected ? 5 : 0, selected ? 5 : 0);
                                itemLayout.setBackgroundColor(selected ? activeActivity.getResources().getColor(R.color.light_grey1) : Color.TRANSPARENT);
                            }
                        }
                        // Deselecting the last item ends selection mode, and the refreshMenu call
                        // below then hides the actions.
                        if (selectedIds.isEmpty())
                            selectionMode = false;

                        refreshMenu(false);
                    }
                }
            });
            resultList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {

                    // A long press only starts selection mode; during selection it just refreshes
                    // the menu, and single taps do the toggling.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (!selectionMode) {
                                Media item = mediaAdapter.matchedMedia.get(position);
                                selectedIds.add(item.id);
                                selectionMode = true;
                                suppressClick = true;
                                if (view != null) {
                                    LinearLayout parentLayout = view.findViewById(R.id.parentLayout1);
                                    LinearLayout itemLayout = view.findViewById(R.id.parentLayout);

                                    if (parentLayout != null && itemLayout != null) {
                                        parentLayout.setPadding(5, 5, 5, 5);
                                        itemLayout.setBackgroundColor(activeActivity.getResources().getColor(R.color.light_grey1));
                                    }
                                }
                            }

                            refreshMenu(false);
                        }
                    });

                    // Returning false lets the normal click run as well, which suppressClick then
                    // ignores.
                    return false;
                }
            });

            dynamicFrame = findViewById(R.id.layoutDynamicFrame);

            // Registers the listener with FCMMessagingService and keeps it in the inherited
            // refreshListener field; a push refresh reapplies the theme colors.
            FCMMessagingService.refreshListener = refreshListener = new FCMMessagingService.RefreshListener() {
                @Override
                public void onRefresh() {
                    updateThemeColors();
                }
            };

        } catch (Exception e) {
            Helper.logException(e);
        }
        // Runs the full background pipeline, including file-type filtering and the chosen sort
        // order.
        loadMedia(this);
    }

    /**
     * Index into the six sort options, read by loadMedia's switch.
     */
    static int sortOption;
    static MediaSearchAdapter mediaAdapter;
    static Activity activeActivity;
    /**
     * Badge on the filter button, updated by loadMedia with the number of active filters.
     */
    static CircularTextView filterCountView;
    private static Menu mMenu;

    /**
     * This method updates the contents of the data source of search adapter to reflect changes on the existing data set.
     */
    public static void loadMedia(final Activity activity) {

        // Runs on the thread-pool executor: onPreExecute shows a non-cancelable loading dialog
        // unless the activity is finishing, doInBackground builds the filtered and sorted list,
        // and onPostExecute gives it to the shared adapter and hides the dialog. Several reloads
        // started close together can run at the same time.
        new AsyncTask<Void, Void, ArrayList<Media>>() {

            // Created when the task object is built, so on the calling thread, bound to the
            // activity that was passed in.
            LoadingDialog progressDialog = new LoadingDialog(activity);

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progressDialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                if (!activity.isFinishing()) {
                    progressDialog.show();
                }
            }

            @Override
            protected ArrayList<Media> doInBackground(Void... voids) {

                // Steps in order: drop folders, keep items whose channel name is selected (or all
                // when none is), drop items whose MIME type matches no selected file type, then
                // sort.
                ArrayList<Media> mediaItems = new ArrayList<>();
                final ArrayList<Media> nonFolderMedia = new ArrayList<>(), matchedMedia = new ArrayList<>();

                try {
                    DataHelper.getAllMedia(activity, mediaItems);

                    for (Media item : mediaItems) {
                        if (!item.mimeType.equalsIgnoreCase("folder"))
                            nonFolderMedia.add(item);
                    }

                    if (Helper.selectedChannels != null && !Helper.selectedChannels.isEmpty()) {

                        for (Media subItem : nonFolderMedia) {

                            Channel channel = new Channel();
                            // Each item's channel is found by id and loaded to get its name,
                            // because the selection stores channel names.
                            channel.id = DataHelper.getChannelIdOfMedia(activity, subItem.id);
                            DataHelper.loadChannel(activity, channel);
                            String channelName = channel.name;
                            if (Helper.selectedChannels.contains(channelName))
                                matchedMedia.add(subItem);
                        }

                    } else {

                        matchedMedia.addAll(nonFolderMedia);
                    }

                    if (Helper.selectedFileTypes != null && !Helper.selectedFileTypes.isEmpty()) {

                        List<String> allowedTypes = new ArrayList<>();

                        // Positions from the filter dialog become type words; a position outside 0
                        // to 3 adds an empty string.
                        for (int fileType : Helper.selectedFileTypes) {
                            String typeValue = "";
                            switch (fileType) {
                                case 0:

                                    typeValue = "image";
                                    break;

                                case 1:
                                    typeValue = "pdf";
                                    break;

                                case 2:
                                    typeValue = "audio";
                                    break;

                                case 3:
                                    typeValue = "video";
                                    break;
                            }
                            allowedTypes.add(typeValue.toLowerCase());
                        }

                        for (Iterator<Media> mediaIterator = matchedMedia.iterator(); mediaIterator.hasNext(); ) {

                            String mime = mediaIterator.next().mimeType;

                            // An item is kept when either half of its MIME type is allowed;
                            // "image/png" passes for image through its first half and
                            // "application/pdf" passes for pdf through its second.
                            if (!allowedTypes.contains(mime.split("/")[0]) && !allowedTypes.contains(mime.split("/")[1])) {
                                mediaIterator.remove();
                            }
                        }
                    }

                    switch (sortOption) {

                        case 0:

                            Collections.sort(matchedMedia, new Comparator<Media>() {
                                public int compare(Media media1, Media media2) {
                                    return media1.name.compareTo(media2.name);
                                }
                            });
                            break;

                        case 1:

                            Collections.sort(matchedMedia, new Comparator<Media>() {
                                public int compare(Media media1, Media media2) {
                                    return media2.name.compareTo(media1.name);
                                }
                            });
                            break;

                        case 2:

                            // Popularity walks the recent items in the order DataHelper returns
                            // them and swaps each one found in the list into the next front slot.
                            // For example recents [B, X, A] with list [A, B, C]: B moves to slot 0
                            // giving [B, A, C], X is absent and takes no slot, and A is already at
                            // slot 1.
                            ArrayList<RecentItem> items = new ArrayList<>();
                            DataHelper.getRecentItems(activity, items);
                            int position = -1;
                            for (Iterator<RecentItem> itemIterator = items.iterator(); itemIterator.hasNext(); ) {
                                RecentItem item = itemIterator.next();

                                int index = -1;
                                for (int i = 0; i < matchedMedia.size(); i++) {
                                    if (matchedMedia.get(i).id == item.itemId) {
                                        index = i;
                                        position++;
                                        break;
                                    }
                                }

                                if (index != -1)
                                    Collections.swap(matchedMedia, index, position);
                            }
                            break;

                        // Newest first, by comparing createdDate in reverse.
                        case 3:
                            Collections.sort(matchedMedia, new Comparator<Media>() {
                                public int compare(Media media1, Media media2) {
                                    return media2.createdDate.compareTo(media1.createdDate);
                                }
                            });
                            break;

                        // Largest first, comparing the size difference cast to int; case 5 is the
                        // same with the operands swapped.
                        case 4:
                            Collections.sort(matchedMedia, new Comparator<Media>() {
                                public int compare(Media media1, Media media2) {
                                    try {
                                        return (int) (media2.size - media1.size);
                                    } catch (Exception e) {
                                        return 0;
                                    }
                                }
                            });
                            break;

                        case 5:
                            Collections.sort(matchedMedia, new Comparator<Media>() {
                                public int compare(Media media1, Media media2) {
                                    try {
                                        return (int) (media1.size - media2.size);
                                    } catch (Exception e) {
                                        return 0;
                                    }
                                }
                            });
                            break;
                    }

                } catch (Exception e) {
                    // On an exception the list is returned as far as it got, possibly unfiltered
                    // or unsorted.
                    Helper.logException(e);
                }

                return matchedMedia;
            }

            @Override
            protected void onPostExecute(final ArrayList<Media> mediaItems) {
                super.onPostExecute(mediaItems);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Skipped until initViews has created the adapter and search box;
                        // updateSearch receives the new list together with the typed text.
                        if (mediaAdapter != null && searchEdit != null) {

                            mediaAdapter.updateSearch(mediaItems, searchEdit.getText().toString());

                            // The badge shows channel plus file-type selections, e.g. two channels
                            // and one type show 3, and it is hidden when nothing is selected.
                            int count = Helper.selectedChannels.size() + Helper.selectedFileTypes.size();
                            if (count > 0) {
                                filterCountView.setText(String.valueOf(count));
                                filterCountView.setVisibility(View.VISIBLE);
                            } else {
                                filterCountView.setText(String.valueOf(0));
                                filterCountView.setVisibility(View.GONE);
                            }
                        }

                        // The loader is dismissed only while the activity is not finishing and the
                        // dialog is still showing.
                        if (!activity.isFinishing()) {
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        }
                    }
                });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
