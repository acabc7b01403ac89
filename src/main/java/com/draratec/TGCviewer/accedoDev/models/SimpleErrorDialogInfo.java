/*
 * Carries a dialog's content as a Parcelable, so it can travel in a Bundle with the dialog
 * fragment and survive recreation. The parcel constructor reads the fields in exactly the order
 * writeToParcel writes them: two ints, four strings, then two flag bytes.
 */
package com.draratec.TGCviewer.accedoDev.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What SimpleErrorDialogFragment shows: title, message, one or two buttons, and the ids its
 * buttons report. The default ids (0 for OK, -1 for cancel) are handled by no screen.
 */
public class SimpleErrorDialogInfo implements Parcelable {

    private int id = 0;
    /**
     * No setter exists, so this stays -1 unless a parcel supplies another value.
     */
    private int cancelId = -1;
    private String title;
    private String message;
    private String okText;
    private String cancelText;
    private boolean isTwoButtonDialog;
    // set while the dialog waits for the activity to resume
    private boolean showErrorDialog;

    /**
     * Leaves the defaults: id 0, cancelId -1, all texts null and both flags false.
     */
    public SimpleErrorDialogInfo() {
    }

    /**
     * Any field added here must be read at the same position where writeToParcel writes it, or
     * every later field is read shifted.
     */
    protected SimpleErrorDialogInfo(Parcel in) {
        id = in.readInt();
        cancelId = in.readInt();
        title = in.readString();
        message = in.readString();
        okText = in.readString();
        cancelText = in.readString();
        // A parcel has no boolean slot, so each flag is one byte, and any nonzero byte reads as
        // true.
        isTwoButtonDialog = in.readByte() != 0;
        showErrorDialog = in.readByte() != 0;
    }

    public static final Creator<SimpleErrorDialogInfo> CREATOR = new Creator<SimpleErrorDialogInfo>() {
        @Override
        public SimpleErrorDialogInfo createFromParcel(Parcel in) {
            return new SimpleErrorDialogInfo(in);
        }

        @Override
        public SimpleErrorDialogInfo[] newArray(int size) {
            return new SimpleErrorDialogInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(cancelId);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(okText);
        dest.writeString(cancelText);
        // Written as 1 or 0, matching the nonzero test on the reading side.
        dest.writeByte((byte) (isTwoButtonDialog ? 1 : 0));
        dest.writeByte((byte) (showErrorDialog ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCancelId() {
        return cancelId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getOkText() {
        return okText;
    }

    public void setOkText(String okText) {
        this.okText = okText;
    }

    public String getCancelText() {
        return cancelText;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public boolean isTwoButtonDialog() {
        return isTwoButtonDialog;
    }

    public void setIsTwoButtonDialog(boolean isTwoButtonDialog) {
        this.isTwoButtonDialog = isTwoButtonDialog;
    }

    public boolean getShowErrorDialog() {
        return showErrorDialog;
    }

    public void setShowErrorDlg(boolean showErrorDialog) {
        this.showErrorDialog = showErrorDialog;
    }
}
