package com.draratec.TGCviewer.accedoDev.fragments.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.activities.MainActivity;
import com.draratec.TGCviewer.accedoDev.models.SimpleErrorDialogInfo;

/**
 * The settings page of MainActivity: a list (download settings, manage downloads, sign out) and a
 * pane where the chosen item's fragment shows. Tablets show both side by side, starting with
 * download settings; phones show either the list or the chosen item, with a back button to the
 * list.
 */
public class SettingsFragment extends BaseFragment {

    /** list positions; MainActivity.goToManageDownloads selects 1 **/
    private static final int NO_ITEM = -1;
    private static final int DOWNLOAD_SETTINGS_ITEM = 0;
    private static final int MANAGE_DOWNLOADS_ITEM = 1;
    private static final int SIGN_OUT_DIALOG_ID = 10;

    private View mListLayout;
    private View mChildLayout;
    private View[] mListItems;
    private int mSelectedItem = NO_ITEM;

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        mListLayout = rootView.findViewById(R.id.settings_list_layout);
        mChildLayout = rootView.findViewById(R.id.settings_child_layout);
        mListItems = new View[]{rootView.findViewById(R.id.settings_download_settings),
                rootView.findViewById(R.id.settings_manage_downloads)};
        View backButton = rootView.findViewById(R.id.settings_back_button);

        ItemClickListener listener = new ItemClickListener();
        for (View item : mListItems) {
            item.setOnClickListener(listener);
        }
        rootView.findViewById(R.id.settings_sign_out).setOnClickListener(listener);
        backButton.setOnClickListener(listener);

        if (getBaseActivity().isTablet()) {
            backButton.setVisibility(View.GONE);
            if (mSelectedItem == NO_ITEM)
                mSelectedItem = DOWNLOAD_SETTINGS_ITEM;
        }
        showSelectedItem();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getBaseActivity().setCurrentFragment(this);
    }

    /**
     * May come before the page is on screen (MainActivity turns the pager first); the item is then
     * shown when the view is made.
     */
    public void setSelectedListItem(int position) {
        mSelectedItem = position;
        if (mListLayout != null && isAdded())
            showSelectedItem();
    }

    /** the fragment of the chosen item, or null while only the list shows **/
    public Fragment getChildFragment() {
        if (getHost() == null) return null;
        return getChildFragmentManager().findFragmentById(R.id.settings_child_container);
    }

    /** what the user sees: the chosen item's fragment, else this list **/
    public Fragment getCurrentFragment() {
        Fragment child = getChildFragment();
        return child != null ? child : this;
    }

    @Override
    public void updateDownloadEvent() {
        Fragment child = getChildFragment();
        if (child instanceof BaseFragment)
            ((BaseFragment) child).updateDownloadEvent();
    }

    @Override
    protected void OnSimpleErrorClick(int id) {
        if (id == SIGN_OUT_DIALOG_ID) {
            // MainPresenterFragment signs out locally and opens the sign-in screen once the server
            // has answered (or failed).
            MainActivity activity = (MainActivity) getActivity();
            activity.showHideLoadingView(getString(R.string.settings_signing_out), true);
            activity.getDataFragment().userLogOut();
        }
    }

    private void showSelectedItem() {
        Fragment child = getChildFragment();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (mSelectedItem == DOWNLOAD_SETTINGS_ITEM && !(child instanceof DownloadSettingsFragment)) {
            transaction.replace(R.id.settings_child_container, DownloadSettingsFragment.newInstance()).commit();
        } else if (mSelectedItem == MANAGE_DOWNLOADS_ITEM && !(child instanceof ManageDownloadsFragment)) {
            transaction.replace(R.id.settings_child_container, ManageDownloadsFragment.newInstance()).commit();
        } else if (mSelectedItem == NO_ITEM && child != null) {
            transaction.remove(child).commit();
        }

        for (int i = 0; i < mListItems.length; i++) {
            mListItems[i].setSelected(i == mSelectedItem);
        }
        if (!getBaseActivity().isTablet()) {
            mListLayout.setVisibility(mSelectedItem == NO_ITEM ? View.VISIBLE : View.GONE);
            mChildLayout.setVisibility(mSelectedItem == NO_ITEM ? View.GONE : View.VISIBLE);
        }
    }

    private void confirmSignOut() {
        SimpleErrorDialogInfo dialogInfo = new SimpleErrorDialogInfo();
        dialogInfo.setId(SIGN_OUT_DIALOG_ID);
        dialogInfo.setMessage(getString(R.string.settings_sign_out_message));
        dialogInfo.setIsTwoButtonDialog(true);
        dialogInfo.setOkText(getString(R.string.settings_sign_out));
        dialogInfo.setCancelText(getString(R.string.cancel));
        // the dialog's answer comes back to this fragment
        getBaseActivity().setCurrentFragment(this);
        showErrorDialog(dialogInfo);
    }

    private class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.settings_download_settings:
                    setSelectedListItem(DOWNLOAD_SETTINGS_ITEM);
                    break;
                case R.id.settings_manage_downloads:
                    setSelectedListItem(MANAGE_DOWNLOADS_ITEM);
                    break;
                case R.id.settings_back_button:
                    setSelectedListItem(NO_ITEM);
                    getBaseActivity().setCurrentFragment(SettingsFragment.this);
                    break;
                case R.id.settings_sign_out:
                    confirmSignOut();
                    break;
                default:
                    break;
            }
        }
    }
}
