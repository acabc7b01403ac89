package com.draratec.TGCviewer.accedoDev.interfaces;

/**
 * A click on a button of SimpleErrorDialogFragment, with the id the button reports.
 */
public interface ISimpleErrorDialog {

    void onDialogOkClick(int id);
}
