package com.bravara.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks whether to use the reward with the given id now. The answer goes to the activity, which
 * must implement UseReward.
 */
public class RemoveRewardFragment extends DialogFragment {

    public interface UseReward {
        void shouldUseReward(boolean used, int id);
    }

    private static final String ARG_ID = "id";

    /** Used by the system when it re-creates the dialog; the id comes back in the arguments. */
    public RemoveRewardFragment() {
    }

    public RemoveRewardFragment(int id) {
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int id = getArguments().getInt(ARG_ID);
        return new AlertDialog.Builder(getActivity())
                .setMessage("Use this reward now? It can only be used once.")
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((UseReward) getActivity()).shouldUseReward(true, id);
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((UseReward) getActivity()).shouldUseReward(false, id);
                    }
                })
                .create();
    }
}
