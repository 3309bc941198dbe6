/*
 * Settings screen with two entries, each guarded by a PasswordDialog whose MODE argument decides
 * what it checks or saves. Locking packages opens LockPackagesDialog only after a valid MODE 0
 * entry. Changing the password runs MODE 1 and, only when that succeeds, MODE 2, and each outcome
 * is reported by a toast. The listeners are handed to the dialogs through setListener, not through
 * the arguments bundle.
 */
package com.dranemex.etsmytvtlaid.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dranemex.etsmytvtlaid.R;
import com.dranemex.etsmytvtlaid.ui.dialog.LockPackagesDialog;
import com.dranemex.etsmytvtlaid.ui.dialog.PasswordDialog;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {
    private LinearLayout lockPackagesButton;
    private LinearLayout changePasswordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        lockPackagesButton = findViewById(R.id.item_lock_packages);
        changePasswordButton = findViewById(R.id.item_change_password);

        lockPackagesButton.setOnClickListener(this);
        changePasswordButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Matches the clicked view by identity against the two rows found in onCreate.
        if (v == lockPackagesButton) {
            // MODE 0 checks the lock password; the ticks of LockPackagesDialog are stored by the
            // dialog itself in SP_VAR_LOCKED_PACKAGES_SET.
            showPasswordDialog(0, new PasswordDialog.PasswordListener() {
                @Override
                public void onResult(boolean isValid) {
                    if (isValid) showLockPackagesDialog();
                    else showToast(R.string.txt_wrong_password);
                }
            });
        } else if (v == changePasswordButton) {
            // MODE 1 checks the old password, MODE 2 saves the new one.
            showPasswordDialog(1, new PasswordDialog.PasswordListener() {
                @Override
                public void onResult(boolean isValid) {
                    if (!isValid) {
                        showToast(R.string.txt_wrong_password);
                        return;
                    }

                    // Opened from inside the first dialog's result, so the new-password step is
                    // reached only after the old password passes.
                    showPasswordDialog(2, new PasswordDialog.PasswordListener() {
                        @Override
                        public void onResult(boolean isValid) {
                            showToast(isValid ? R.string.txt_password_changed : R.string.txt_enter_valid_password);
                        }
                    });
                }
            });
        }
    }

    private void showPasswordDialog(int mode, PasswordDialog.PasswordListener listener) {
        Bundle args = new Bundle();
        args.putInt("MODE", mode);

        PasswordDialog dialog = new PasswordDialog();
        dialog.setArguments(args);
        dialog.setListener(listener);
        // The tag carries the mode, e.g. password_1 and password_2, so the two change-password
        // steps get distinct tags.
        dialog.show(getSupportFragmentManager(), "password_" + mode);
    }

    private void showLockPackagesDialog() {
        LockPackagesDialog dialog = new LockPackagesDialog();
        dialog.setListener(new LockPackagesDialog.ConfirmListener() {
            @Override
            public void onConfirmed() {
                // Only shows a toast; this screen stores nothing itself.
                showToast(R.string.txt_locked_packages_saved);
            }
        });
        dialog.show(getSupportFragmentManager(), "lock_packages");
    }

    private void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }
}
