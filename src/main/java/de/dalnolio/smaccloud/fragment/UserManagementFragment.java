/*
 * Lists the organization's users in a RecyclerView, loaded from the server when a network is
 * available and from the local database otherwise. Each row has edit and delete actions, and an
 * add-user menu item is shown only when the user may manage users. Requests go through
 * postNetworkRequest with command 501 to fetch and 502 to delete, and onNetworkResponse branches
 * on those numbers. A successful fetch stores each user in the database and rebuilds the adapter;
 * a successful delete reloads the list. loadUsers runs from onCreate and every onResume.
 */
package de.dalnolio.smaccloud.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.activity.CreateUserActivity;
import de.dalnolio.smaccloud.activity.DashboardActivity;
import de.dalnolio.smaccloud.adapter.UserRecyclerListAdapter;
import de.dalnolio.smaccloud.base.BaseFragment;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.base.RequestParams;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.ApiEndpoints;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.User;
import de.dalnolio.smaccloud.service.FCMMessagingService;
import de.dalnolio.smaccloud.widgets.ListDividerDecoration;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User management fragment class to handle all the user management activity related user interaction(s).
 */
public class UserManagementFragment extends BaseFragment {

    /**
     * Null until onCreateOptionsMenu runs; until then updateAddUserMenuItem skips the menu part.
     */
    private Menu mMenu;
    private LinearLayout parentLayout;
    /**
     * Replaced on each load rather than changed in place. The click listener indexes it by adapter
     * position, so it must stay the same list the current adapter shows.
     */
    private ArrayList<User> arrayListUser = new ArrayList<>();
    private RecyclerView listUsers;
    private UserRecyclerListAdapter userRecyclerListAdapter;
    /**
     * Built once in bindEvents and attached to every new adapter, because each load creates a
     * fresh adapter.
     */
    private UserRecyclerListAdapter.UserClickListener clickListener;

    @Override
    protected void bindEvents() {
        super.bindEvents();
        clickListener = (position, view) -> {
            // An expired plan blocks both edit and delete before any view id is checked.
            if(PreferenceHelper.isPlanExpired(context)){
                Helper.showMessage(context, getString(R.string.title_subscription_has_expired));
                return;
            }
            switch (view.getId()) {
                case R.id.imgDeleteUser:
                    if (Helper.isNetworkAvailable(context)) {
                        try {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                            alertDialogBuilder.setTitle(getString(R.string.dialog_title_delete_user));
                            alertDialogBuilder.setMessage(getString(R.string.dialog_message_delete_user));
                            alertDialogBuilder.setNegativeButton(getString(R.string.no), null);
                            alertDialogBuilder.setPositiveButton(getString(R.string.yes),
                                    (dialog, which) -> {
                                        // Command 502 routes the reply to onNetworkResponse. The
                                        // Id sent is that of the row whose position was captured
                                        // when the dialog opened.
                                        postNetworkRequest(502, ApiEndpoints.DELETE_USER,
                                                "DELETE_USER", RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))),
                                                RequestParams.stringParam("Id", String.valueOf(arrayListUser.get(position).id)),
                                                RequestParams.stringParam("Org_Id", String.valueOf(PreferenceHelper.getOrganizationId(context))));
                                    });
                            alertDialogBuilder.create().show();
                        } catch (Exception e) {
                            Helper.logException(e);
                        }
                    } else {
                        notifySimple(getString(R.string.msg_please_check_your_connection));
                    }
                    break;

                case R.id.imgEditUser:
                    Intent intent = new Intent(context, CreateUserActivity.class);
                    // The user travels to CreateUserActivity as Gson JSON under "EXISTING_USER";
                    // when this fragment resumes, onResume reloads the list.
                    intent.putExtra("EXISTING_USER", new Gson().toJson(arrayListUser.get(position)));
                    startActivityForResult(intent, 1001);
                    break;
            }
        };
    }

    @Override
    protected void initializeComponents() {
        parentLayout = (LinearLayout) findViewById(R.id.parentLayout);
        listUsers = (RecyclerView) findViewById(R.id.listUsers);
        listUsers.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        listUsers.addItemDecoration(new ListDividerDecoration(getActivity(), RecyclerView.VERTICAL));
        updateAddUserMenuItem();

        //Register listener for FCM broadcast messages
        FCMMessagingService.refreshListener = refreshListener = new FCMMessagingService.RefreshListener(){

            @Override
            public void onRefresh() {
                updateAddUserMenuItem();
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // This can run before the view exists; the offline branch of loadUsers checks listUsers
        // for null for that reason.
        loadUsers();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first means only this fragment's menu items remain after inflating.
        menu.clear();
        inflater.inflate(R.menu.menu_fragment_user_management, menu);
        super.onCreateOptionsMenu(menu, inflater);
        this.mMenu = menu;
        updateAddUserMenuItem();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_management, container, false);
    }

    @Override
    protected void onNetworkResponse(int command, boolean isSuccess, String response) {
        super.onNetworkResponse(command, isSuccess, response);
        if (command == 501) {
            if (isSuccess) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A positive Status is an error code turned into a message by DataHelper.
                    // optInt returns 0 when Status is missing, so that case is treated as success.
                    int error = jsonObject.optInt("Status");
                    if(error > 0){
                        notifySimple(DataHelper.getErrorMessage(context, String.valueOf(error), Helper.languageCode));
                    } else {
                        JSONArray payloadArray = jsonObject.getJSONArray("Payload");

                        //Parse users from payload
                        ArrayList<User> users = new ArrayList<>();
                        for (int i = 0; i < payloadArray.length(); i++) {
                            User user = new User();
                            user.id = payloadArray.getJSONObject(i).optInt("Id");
                            User.parseJson(payloadArray.getJSONObject(i), user);
                            users.add(user);
                        }
                        // Each fetched user is written to the database so that the offline branch
                        // of loadUsers can show it later.
                        for (User user : users) {
                            user.insertIntoDatabase(context);
                        }
                        arrayListUser = users;
                        userRecyclerListAdapter = new UserRecyclerListAdapter(activity, arrayListUser);
                        listUsers.setAdapter(userRecyclerListAdapter);
                        userRecyclerListAdapter.setClickListener(clickListener);
                    }
                } catch (Exception e) {
                    // Any parse failure, including a missing Payload array, ends here with the
                    // invalid-response message.
                    notifySimple(getString(R.string.msg_invalid_response_from_server));
                }
            }
        } else if (command == 502) {
            if (isSuccess) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int error = jsonObject.optInt("Status");
                    if(error > 0){
                        notifySimple(DataHelper.getErrorMessage(context, String.valueOf(error), Helper.languageCode));
                    } else if (jsonObject.has("Payload")) {
                        updateAddUserMenuItem();
                        loadUsers();
                    }

                } catch (Exception e) {
                    Helper.logException(e);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setTitle(R.string.label_users);
            }

            if (activity instanceof DashboardActivity) {
                ((DashboardActivity) activity).navigationView.getMenu().findItem(R.id.menuUserManagement).setCheckable(true).setChecked(true);
            }
        } catch (Exception e) {
            Helper.logException(e);
        }

        updateAddUserMenuItem();
        loadUsers();
    }

    public void updateAddUserMenuItem() {
        // Theme colors are reapplied on every call, even when the menu does not exist yet.
        activity.applyThemeColors();
        Helper.applyThemeToViews(parentLayout);
        if (mMenu != null && mMenu.findItem(R.id.action_add_user) != null) {
            MenuItem menuItem = mMenu.findItem(R.id.action_add_user);

            PreferenceHelper preferenceHelper = new PreferenceHelper(context);

            if (preferenceHelper.canManageUsers()) {
                menuItem.setVisible(true);
                Drawable drawable = context.getResources().getDrawable(R.drawable.ic_add_user);
                // setTint is used from API 21 onward and a SRC_ATOP color filter before it. The
                // stored theme color must be a string Color.parseColor accepts, or it throws.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable.setTint(Color.parseColor(PreferenceHelper.getThemeColor(context)));
                } else {
                    drawable.setColorFilter(Color.parseColor(PreferenceHelper.getThemeColor(context)), PorterDuff.Mode.SRC_ATOP);
                }
                drawable = Helper.buildCounterDrawable(context, 0, drawable);

                menuItem.setIcon(drawable);
            } else {
                menuItem.setVisible(false);
            }
        }
    }

    public void loadUsers() {
        if (Helper.isNetworkAvailable(context)) {
            try {
                Helper.showLoader = true;
                // Online, the list fills only when the 501 response arrives; the offline branch
                // fills it at once from the database.
                postNetworkRequest(501, ApiEndpoints.urlGetUsers, "GET_USERS", RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))),
                        RequestParams.stringParam("Keyword", ""), RequestParams.stringParam("Offset", "1"), RequestParams.stringParam("Count", "1"),RequestParams.stringParam("SortBy", "")
                        , RequestParams.stringParam("SortOrder", "0")
                        ,RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)));
            } catch (Exception e) {
                Helper.logException(e);
            }
        } else {
            arrayListUser = new ArrayList<>();
            try {
                // A ParseException is only logged, and the adapter is still built from whatever
                // was read into the new list.
                DataHelper.getUsers(context, arrayListUser);
            } catch (ParseException e) {
                Helper.logException(e);
            }
            userRecyclerListAdapter = new UserRecyclerListAdapter(activity, arrayListUser);
            if(listUsers != null){
                listUsers.setAdapter(userRecyclerListAdapter);
            }
            userRecyclerListAdapter.setClickListener(clickListener);
        }
    }
}
