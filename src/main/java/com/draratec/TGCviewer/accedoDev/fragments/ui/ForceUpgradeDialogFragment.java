/*
 * Shows a server-supplied upgrade message in a dialog that cannot be dismissed; its OK button
 * finishes the hosting activity.
 */
package com.draratec.TGCviewer.accedoDev.fragments.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draratec.TGCviewer.accedoDev.R;

/**
 * The server refuses this version: the dialog shows its message and cannot be dismissed; its
 * button closes the app.
 */
public class ForceUpgradeDialogFragment extends BaseDialogFragment {

    /**
     * Argument key for the message text shown in the dialog.
     */
    private static final String MESSAGE_KEY = "message";

    public static ForceUpgradeDialogFragment newInstance(String message) {
        Bundle args = new Bundle();
        args.putString(MESSAGE_KEY, message);
        ForceUpgradeDialogFragment fragment = new ForceUpgradeDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches leave the dialog in place, so its button is the only
        // way out.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_force_upgrade_dialog, container, false);
        ((TextView) v.findViewById(R.id.force_upgrade_message)).setText(getArguments().getString(MESSAGE_KEY));
        v.findViewById(R.id.force_upgrade_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the hosting activity is finished; the dialog closes along with it.
                getActivity().finish();
            }
        });
        return v;
    }
}
