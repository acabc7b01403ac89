package com.draratec.TGCviewer.accedoDev.fragments.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Base for the app's dialogs. It keeps the dialog it creates, so subclasses can dismiss it, and
 * names each dialog by its class for BaseActivity.showCustomFragmentDialog.
 */
public class BaseDialogFragment extends DialogFragment {

    protected Dialog mDialog;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mDialog = super.onCreateDialog(savedInstanceState);
        return mDialog;
    }

    public String getTagName() {
        return getClass().getName();
    }
}
