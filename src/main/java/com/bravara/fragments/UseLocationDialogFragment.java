package com.bravara.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks whether the app may use the current location. The answer goes to the activity's
 * doesUseLocation, which keeps it.
 */
public class UseLocationDialogFragment extends DialogFragment {

    public interface UseLocationDialog {
        /**
         * Looks up the current location; showFind tells how the result is shown.
         */
        void useLocation(boolean showFind);

        /**
         * The user's answer to the dialog.
         */
        void doesUseLocation(boolean use);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage("Allow the app to use your current location to find stores near you?")
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((UseLocationDialog) getActivity()).doesUseLocation(true);
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((UseLocationDialog) getActivity()).doesUseLocation(false);
                    }
                })
                .create();
    }
}
