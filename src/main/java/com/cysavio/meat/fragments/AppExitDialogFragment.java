package com.cysavio.meat.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.cysavio.meat.R;

/**
 * Asks whether to leave the app; shown when Back reaches the last page. Yes finishes the
 * activity that shows it, No only closes the dialog.
 */
public class AppExitDialogFragment extends DialogFragment {

    public AppExitDialogFragment() {}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.bbmeat_app_exit_warning)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create();
    }
}
