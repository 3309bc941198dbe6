/*
 * Tests the settings screen reached from MasterActivity's menu: password prompts, the
 * lock-packages list and the stored preferences. Each flow clicks a settings item, finds the
 * dialog fragment now showing with shown(), types into it and presses OK with enter(), then checks
 * the next dialog, the latest toast or the SharedPreferences values. The tests expect "2255" to be
 * accepted before any change, and they read PasswordDialog's MODE argument to tell the prompts
 * apart: 0 for locking, 1 for the old password and 2 for the new one.
 */
package com.dranemex.etsmytvtlaid;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.dranemex.etsmytvtlaid.ui.activity.MasterActivity;
import com.dranemex.etsmytvtlaid.ui.activity.SettingsActivity;
import com.dranemex.etsmytvtlaid.ui.dialog.LockPackagesDialog;
import com.dranemex.etsmytvtlaid.ui.dialog.PasswordDialog;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, opened from the main menu: package locks and the lock password. */
public class SettingsTest extends AppTestBase {

    @Test
    public void lockPackagesAsksPasswordAndTickedPackageLeavesNewMainMenu() {
        // Confirms that Sports shows before locking, so its later absence comes from the lock.
        assertTrue(menuTexts().contains("Sports"));
        SettingsActivity settings = openSettings();

        settings.findViewById(R.id.item_lock_packages).performClick();
        DialogFragment ask = shown(settings);
        assertTrue(ask instanceof PasswordDialog);
        assertEquals(0, ask.getArguments().getInt("MODE"));
        enter(ask, "2255");

        DialogFragment lock = shown(settings);
        assertTrue(lock instanceof LockPackagesDialog);
        RecyclerView list = (RecyclerView) lock.getDialog().findViewById(R.id.rv_categories);
        // The lock dialog lists three packages. It is laid out so that the holders at positions 0
        // to 2 exist.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        layout(lock.getDialog().getWindow().getDecorView());
        String names = "";
        int sports = -1;
        // Finds Sports by its text rather than by a fixed position, so the test does not depend on
        // the list's order.
        for (int i = 0; i < 3; i++) {
            String t = texts(list.findViewHolderForAdapterPosition(i).itemView);
            names += t;
            if (t.contains("Sports")) sports = i;
        }
        assertTrue(names, names.contains("News") && names.contains("Documentary") && sports >= 0);
        list.findViewHolderForAdapterPosition(sports).itemView.performClick();
        ((AlertDialog) lock.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Ticking Sports alone and pressing OK stores exactly the set {"2"}, and the saved toast
        // is the latest one.
        assertEquals(Collections.singleton("2"),
                AppPrefs.getPrefs(settings).getStringSet("SP_VAR_LOCKED_PACKAGES_SET", null));
        assertEquals(settings.getString(R.string.txt_locked_packages_saved), ShadowToast.getTextOfLatestToast());
        // A new MasterActivity, loaded after saving, leaves Sports out and keeps News.
        String menu = menuTexts();
        assertTrue(menu, menu.contains("News") && !menu.contains("Sports"));
    }

    @Test
    public void changePasswordChecksOldThenSavesNew() {
        SettingsActivity settings = openSettings();

        settings.findViewById(R.id.item_change_password).performClick();
        DialogFragment old = shown(settings);
        assertEquals(1, old.getArguments().getInt("MODE"));
        enter(old, "2255");
        DialogFragment renew = shown(settings);
        assertTrue(renew instanceof PasswordDialog);
        assertEquals(2, renew.getArguments().getInt("MODE"));
        enter(renew, "7391");

        assertEquals(settings.getString(R.string.txt_password_changed), ShadowToast.getTextOfLatestToast());
        // The new password is stored exactly as typed, under SP_VAR_PACKAGES_LOCK_PASSWORD.
        assertEquals("7391", AppPrefs.getPrefs(settings).getString("SP_VAR_PACKAGES_LOCK_PASSWORD", null));
    }

    @Test
    public void passwordRules() {
        SettingsActivity settings = openSettings();
        String wrong = settings.getString(R.string.txt_wrong_password);
        String invalid = settings.getString(R.string.txt_enter_valid_password);

        // Under 4 characters: the dialog's own toast, no lock list.
        assertNull(lockWith(settings, "225"));
        // showedToast matches any toast shown so far, not only the latest one.
        assertTrue(ShadowToast.showedToast(invalid));
        // A wrong password of valid length.
        assertNull(lockWith(settings, "1234"));
        assertEquals(wrong, ShadowToast.getTextOfLatestToast());
        // A wrong old password stops the change before the new one is asked.
        settings.findViewById(R.id.item_change_password).performClick();
        enter(shown(settings), "5522");
        // null shows that no new-password prompt opened after the wrong old password.
        assertNull(shown(settings));
        assertEquals(wrong, ShadowToast.getTextOfLatestToast());
        // A new password under 4 characters is not saved.
        changePassword(settings, "2255", "987");
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());
        // The lock list still opens with 2255, so 987 was not saved. It is dismissed because
        // shown() would otherwise still find it in the lookups that follow.
        assertTrue(lockWith(settings, "2255") instanceof LockPackagesDialog);
        shown(settings).dismiss();
        // After a change the old default is refused and the new one opens the lock list.
        changePassword(settings, "2255", "9876");
        assertNull(lockWith(settings, "2255"));
        assertEquals(wrong, ShadowToast.getTextOfLatestToast());
        assertTrue(lockWith(settings, "9876") instanceof LockPackagesDialog);
    }

    private SettingsActivity openSettings() {
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        master.findViewById(R.id.menu_item_settings).performClick();
        Intent i = shadowOf(master).getNextStartedActivity();
        // The click must have started SettingsActivity. It is built from that same intent so it
        // gets the extras the menu gives it.
        assertEquals(SettingsActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
    }

    /** A new main menu, loaded and laid out: its grid's texts. */
    private String menuTexts() {
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) master.findViewById(R.id.rv_categories);
        // A count above 2 waits for the packages to load; the layout makes their holders exist for
        // texts().
        waitFor(() -> grid.getAdapter().getItemCount() > 2);
        layout(master.getWindow().getDecorView());
        return texts(grid);
    }

    private DialogFragment lockWith(SettingsActivity settings, String password) {
        settings.findViewById(R.id.item_lock_packages).performClick();
        // Gives the dialog that follows the password: the lock list when the password is right,
        // null when it is refused.
        enter(shown(settings), password);
        return shown(settings);
    }

    private void changePassword(SettingsActivity settings, String old, String renew) {
        settings.findViewById(R.id.item_change_password).performClick();
        enter(shown(settings), old);
        enter(shown(settings), renew);
    }

    /** The dialog fragment now showing on the activity, or null. */
    private static DialogFragment shown(SettingsActivity settings) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment found = null;
        // Keeps the last dialog fragment in the manager's list whose dialog is showing, so one
        // that was dismissed but not removed is skipped.
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) found = (DialogFragment) f;
        }
        return found;
    }

    /** Types into the password dialog and presses its OK button. */
    private static void enter(DialogFragment fragment, String text) {
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.txt_password)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK must close the prompt whatever was typed, including wrong or too-short passwords, as
        // passwordRules relies on.
        assertFalse(dialog.isShowing());
    }

}
