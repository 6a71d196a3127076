package com.bravara.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks whether the app may use the current location. The answer goes to the activity's
 * doesUseLocation, which keeps it; after a yes the location is looked up as asked.
 */
public class UseLocationDialogFragment extends DialogFragment {

    private static final String ARG_SHOW_FIND = "showFind";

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

    public static UseLocationDialogFragment newInstance(boolean showFind) {
        UseLocationDialogFragment frag = new UseLocationDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_FIND, showFind);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage("Allow the app to use your current location to find stores near you?")
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((UseLocationDialog) getActivity()).doesUseLocation(true);
                        ((UseLocationDialog) getActivity()).useLocation(getArguments().getBoolean(ARG_SHOW_FIND));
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
