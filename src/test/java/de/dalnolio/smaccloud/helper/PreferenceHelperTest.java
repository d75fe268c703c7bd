/*
 * Checks PreferenceHelper's stored session and the rights it derives, using the Robolectric
 * application as the context. The first test shows what clearSession removes and what it keeps.
 * The second stores rights as a JSON array of ids and reads back the permission checks for three
 * growing sets of ids, then for text that is not JSON.
 */
package de.dalnolio.smaccloud.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stored-session and rights rules that the screens and background jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceHelperTest {
    /**
     * Robolectric starts each test with empty preferences, so the first assertions see no stored
     * user.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void logoutForgetsTheUserButKeepsDeviceAndLanguage() {
        // -1 means no user is stored.
        assertEquals(-1, PreferenceHelper.getUserId(context));
        assertFalse(PreferenceHelper.isUserLoggedIn(context));
        PreferenceHelper.setUserId(context, 5);
        PreferenceHelper.setAccessToken(context, "token");
        PreferenceHelper.setLanguage(context, "de");
        // Read before the logout so it can be compared afterwards.
        String deviceId = PreferenceHelper.getDeviceId(context);
        assertTrue(PreferenceHelper.isUserLoggedIn(context));

        new PreferenceHelper(context).clearSession();

        assertFalse(PreferenceHelper.isUserLoggedIn(context));
        // After clearSession, the access token reads back as an empty string.
        assertEquals("", PreferenceHelper.getAccessToken(context));
        assertEquals(deviceId, PreferenceHelper.getDeviceId(context));
        assertEquals("de", PreferenceHelper.getLanguage(context));
    }

    /** The rights ids are the ones CreateUserActivity assigns to each role. */
    @Test
    public void rightsFollowTheRoleOfTheUser() {
        PreferenceHelper prefs = new PreferenceHelper(context);
        // This set holds no channel or user rights, so every check is false.
        PreferenceHelper.setUserRights(context, "[2,31,41]");
        assertFalse(prefs.canCreateChannel() || prefs.canEditChannel() || prefs.canDeleteChannel() || prefs.hasDeletePermission());
        assertFalse(prefs.canCreateUser() || prefs.canAssignUsers());

        // Adds the channel rights but none of ids 44 to 48, so every user check stays false.
        PreferenceHelper.setUserRights(context, "[1,2,3,4,19,20,21,22,30,31,32,33,34,35,36,41]");
        assertTrue(prefs.canCreateChannel() && prefs.canEditChannel() && prefs.canDeleteChannel() && prefs.hasDeletePermission());
        assertFalse(prefs.canCreateUser() || prefs.canEditUser() || prefs.canDeleteUser() || prefs.canManageUsers() || prefs.canAssignUsers());

        // Adding ids 44 to 48 turns every user check on.
        PreferenceHelper.setUserRights(context, "[1,2,3,4,19,20,21,22,30,31,32,33,34,35,36,41,44,45,46,47,48]");
        assertTrue(prefs.canCreateUser() && prefs.canEditUser() && prefs.canDeleteUser() && prefs.canManageUsers() && prefs.canAssignUsers());

        // Text that is not JSON leaves no rights instead of throwing.
        PreferenceHelper.setUserRights(context, "not json");
        assertFalse(prefs.canCreateChannel());
    }
}
