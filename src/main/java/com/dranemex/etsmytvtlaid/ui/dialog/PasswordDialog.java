/*
 * Asks for a lock password in one of four modes taken from the "MODE" argument. The mode sets the
 * title and hint and decides what OK does. Modes 0 and 1 compare the input with the stored
 * password, and modes 2 and 3 save the input as the new password. The listener receives the
 * outcome as a boolean.
 */
package com.dranemex.etsmytvtlaid.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dranemex.etsmytvtlaid.AppPrefs;
import com.dranemex.etsmytvtlaid.R;

public class PasswordDialog extends DialogFragment {


  //Params
  private int mode;

  //UI
  private EditText passwordInput;
  private TextView hintView;

  //Listener
  private PasswordListener listener;

  public void setListener(PasswordListener listener) {
    this.listener = listener;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Arguments with "MODE" are required; a value outside 0 to 3 leaves title and hint unset and
    // makes OK always report false.
    mode = getArguments().getInt("MODE");

    View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
        .inflate(R.layout.fragment_password, null);

    passwordInput = view.findViewById(R.id.txt_password);
    hintView = view.findViewById(R.id.txt_hint);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setView(view)
        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // The listener must be set before OK is tapped; it gets true only for a matching or
            // successfully saved password.
            listener.onResult(validateInput());
          }
        });
    //Check mode
    switch (mode) {
      case 0:
        builder.setTitle(R.string.txt_enter_password);
        hintView.setText(R.string.txt_enter_lock_password);
        break;
      case 1:
        builder.setTitle(R.string.txt_change_password);
        hintView.setText(R.string.txt_enter_old_lock_password);
        break;
      case 2:
        builder.setTitle(R.string.txt_change_password);
        hintView.setText(R.string.txt_enter_new_lock_password);
        break;
      case 3:
        builder.setTitle(R.string.txt_enter_password);
        hintView.setText(R.string.txt_add_packages_lock_password);
        break;
    }

    return builder.create();
  }

  private boolean validateInput() {

    // Modes 0 and 1 verify, modes 2 and 3 store; any other mode falls through to false.
    switch (mode) {
      case 0:
      case 1:
        return checkPassword();
      case 2:
      case 3:
        return savePassword();
    }

    return false;
  }

  private boolean checkPassword() {
    // Input is trimmed, so " 1234 " is checked as "1234"; anything shorter than 4 characters fails
    // with a toast.
    String password = passwordInput.getText().toString().trim();

    if (password.length() < 4) {
      Toast.makeText(getContext(), R.string.txt_enter_valid_password, Toast.LENGTH_SHORT).show();
      return false;
    }

    // Falls back to a built-in default when no password has been saved yet.
    String storedPassword = AppPrefs.getPrefs(getContext())
        .getString("SP_VAR_PACKAGES_LOCK_PASSWORD", "2255");

    if (password.equals(storedPassword)) return true;

    return false;
  }

  private boolean savePassword() {
    String password = passwordInput.getText().toString().trim();

    // Short input is rejected without a toast and nothing is saved; the listener just gets false.
    if (password.length() < 4) {
      return false;
    }

    AppPrefs.getPrefs(getContext()).edit()
        .putString("SP_VAR_PACKAGES_LOCK_PASSWORD", password)
        .apply();

    return true;
  }


  public interface PasswordListener {

    public void onResult(boolean isValid);
  }

}
