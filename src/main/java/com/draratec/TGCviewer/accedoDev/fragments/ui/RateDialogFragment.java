/*
 * Three buttons share one listener, and every click ends with dismiss(). Rate Now and No Thanks
 * clear rateAppEnabled and save the app state, so the choice lasts across launches. Rate Now then
 * opens the store page, and Later only closes the dialog. openStorePage tries the store's market
 * URI first and falls back to the web URL when no app handles it.
 */
package com.draratec.TGCviewer.accedoDev.fragments.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draratec.TGCviewer.accedoDev.DraraTecApplication;
import com.draratec.TGCviewer.accedoDev.R;

/**
 * Asks the user to rate the app (MainActivity shows it every fifth launch while rating is enabled).
 * Rate Now opens the app's store page, Later only closes, and Rate Now and No Thanks both stop the
 * question for good.
 */
public class RateDialogFragment extends BaseDialogFragment {

    public static RateDialogFragment newInstance() {
        RateDialogFragment fragment = new RateDialogFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the dialog without a title bar.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rate_dialog, container, false);
        RateButtonListener listener = new RateButtonListener();
        view.findViewById(R.id.rate_now_button).setOnClickListener(listener);
        view.findViewById(R.id.rate_later_button).setOnClickListener(listener);
        view.findViewById(R.id.rate_never_button).setOnClickListener(listener);
        return view;
    }

    private void openStorePage() {
        String packageName = getActivity().getPackageName();
        try {
            // The market: URI needs an installed store app; with none, startActivity throws
            // ActivityNotFoundException and the catch opens the web URL.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // no store app: the store's web page
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private void disableRating() {
        // The flag is saved right away, so it holds even if the app is closed before the next
        // state save.
        DraraTecApplication.getInstance().getAppStateInfo().setRateAppEnabled(false);
        DraraTecApplication.getInstance().saveAppStateInfo();
    }

    private class RateButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rate_now_button:
                    // Rating is turned off before the store opens, so the choice is recorded even
                    // though the user leaves the app.
                    disableRating();
                    openStorePage();
                    break;
                case R.id.rate_never_button:
                    disableRating();
                    break;
                // Later lands here: rating stays on and the dialog only closes.
                default:
                    break;
            }
            dismiss();
        }
    }
}
