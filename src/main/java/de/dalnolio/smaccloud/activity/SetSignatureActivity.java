/*
 * Adds no behaviour to the base Activity; its one constant is a fixed request code shared by a
 * permission request and the check of its result.
 */
package de.dalnolio.smaccloud.activity;

import de.dalnolio.smaccloud.base.Activity;

/**
 * The signature screen, of which the code uses only the storage permission request code
 * (SocialMediaBackupFragment asks for the storage permission with it). Nothing sets, stores or
 * reads a signature, so nothing starts this screen.
 */
public class SetSignatureActivity extends Activity {
    public static final int PERMISSION_REQUEST_CODE = 124;
}
