/*
 * Shows two switches, one for cellular-data use and one for SD-card storage, bound to the
 * application's shared app state info. The stored values set the switches, and each switch change
 * writes back to that state at once. onStop persists the state and creates the SD-card directory
 * when SD storage is on. mShouldShowToast is cleared around programmatic changes in initSwitches
 * and mediaMountEvent, so the storage toast appears only for the user's own toggles.
 * mediaMountEvent enables or disables the SD switch based on removal broadcasts or the current
 * list of external mounts.
 */
package com.draratec.TGCviewer.accedoDev.fragments.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.DraraTecApplication;
import com.draratec.TGCviewer.accedoDev.activities.BaseActivity;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureEvents;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureScreens;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureTracking;
import com.draratec.TGCviewer.accedoDev.models.SimpleErrorDialogInfo;
import com.draratec.TGCviewer.accedoDev.utils.NetworkStateUtil;
import com.draratec.TGCviewer.accedoDev.utils.SDCardTools;
import com.draratec.TGCviewer.accedoDev.utils.Tools;

import java.util.HashMap;
import java.util.Map;

public class DownloadSettingsFragment extends BaseFragment {

	private LinearLayout mUseDataLinear;
	private TextView mUseCellularDataIndicator, mUseSDCardStorageIndicator;
	private SwitchCompat mUseCellularDataSwitch, mUseSDStorageSwitch;

	/**
	 * One listener instance serves both switches and dispatches on the view id.
	 */
	private OnSwitchChangedListener switchListener;

	/**
	 * Gates the storage toast; it is false only while switches are being set by code.
	 */
	private boolean mShouldShowToast;

	public DownloadSettingsFragment() { }

	public static DownloadSettingsFragment newInstance() {

		Bundle args = new Bundle();

		DownloadSettingsFragment fragment = new DownloadSettingsFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OmnitureTracking.getInstance().trackScreen(OmnitureScreens.DOWNLOAD_SETTINGS_SCREEN, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View viewLayout = inflater.inflate(R.layout.fragment_download_settings, container, false);
		mUseDataLinear = (LinearLayout) viewLayout.findViewById(R.id.use_data_linear);
		mUseCellularDataIndicator = (TextView) viewLayout.findViewById(R.id.settings_download_indicator_text);
		mUseCellularDataSwitch = (SwitchCompat) viewLayout.findViewById(R.id.use_cellular_data_switch);
		mUseSDCardStorageIndicator = (TextView) viewLayout.findViewById(R.id.settings_sd_storage_indicator_text);
		mUseSDStorageSwitch = (SwitchCompat) viewLayout.findViewById(R.id.use_sd_card_storage_switch);

		// On a device without cellular data, no listener is attached to that switch, so changes to
		// it are never written back.
		boolean cellularDataCapable = NetworkStateUtil.isCellularDataDevice(getActivity());

		this.switchListener = new OnSwitchChangedListener();
		// Listeners are attached before initSwitches, so restoring the stored values also runs
		// them and writes the same values back.
		this.mUseSDStorageSwitch.setOnCheckedChangeListener(switchListener);

		this.mUseCellularDataSwitch.setEnabled(cellularDataCapable);
		if (cellularDataCapable) {
			this.mUseCellularDataSwitch.setOnCheckedChangeListener(switchListener);
		} else {
			this.mUseCellularDataSwitch.setChecked(false);
		}

		initSwitches();

		return viewLayout;
	}

	private void initSwitches() {

		// The toast flag is off while the stored values are set, so restoring them shows no
		// storage toast; it is on again for the user's changes.
		this.mShouldShowToast = false;

		boolean useCellularData = DraraTecApplication.getInstance().getAppStateInfo().getUseCellularData();
		boolean useSDCardStorage = DraraTecApplication.getInstance().getAppStateInfo().getUseSDCardStorage();

		this.mUseCellularDataSwitch.setChecked(useCellularData);
		this.mUseSDStorageSwitch.setChecked(useSDCardStorage);

		this.mUseCellularDataIndicator.setText(useCellularData ? getString(R.string.settings_on) : getString(R.string.settings_off));
		this.mUseSDCardStorageIndicator.setText(useSDCardStorage ? getString(R.string.settings_on) : getString(R.string.settings_off));
		this.mShouldShowToast = true;
	}


	@Override public void onResume() {

		super.onResume();
		// Registers as the current fragment only when the activity is not a tablet.
		if (!((BaseActivity) getActivity()).isTablet()) {
			getBaseActivity().setCurrentFragment(this);
		}
		// A null intent takes the mounts branch, so SD availability is rechecked every time the
		// screen resumes.
		mediaMountEvent(null);

	}

	@Override public void onStop() {
		super.onStop();
		// Directory creation follows the switch state at stop time, after any unmount has already
		// unchecked it.
		if (mUseSDStorageSwitch.isChecked()) {
			//create directory in SDCard for external storage
			SDCardTools.createSDCardDir();
		}

		DraraTecApplication.getInstance().saveAppStateInfo();

	}

	/**
	 * Removal-type broadcasts disable and uncheck the SD switch. Any other intent, or null,
	 * enables the switch only if at least one external mount is listed. Unchecking fires the
	 * listener, which stores false for SD storage without a toast.
	 */
	@Override public void mediaMountEvent(Intent intent) {

		mShouldShowToast = false;
		if ((intent != null) && (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)
			|| intent.getAction().equals(Intent.ACTION_MEDIA_BAD_REMOVAL) || intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED) || intent
			.getAction().equals(Intent.ACTION_MEDIA_EJECT))) {
			mUseSDStorageSwitch.setEnabled(false);
			mUseSDStorageSwitch.setChecked(false);
		} else {
			// Example: with zero mounts the switch is disabled and unchecked; with one or more it
			// is enabled and its checked state is left alone.
			boolean isEnable = SDCardTools.getExternalMounts().size() > 0;
			mUseSDStorageSwitch.setEnabled(isEnable);
			if (!isEnable) {
				mUseSDStorageSwitch.setChecked(false);
			}
		}

		mShouldShowToast = true;
	}

	private class OnSwitchChangedListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {

			switch (switchView.getId()) {
				case R.id.use_cellular_data_switch:

					DraraTecApplication.getInstance().getAppStateInfo().setUseCellularData(isChecked);
					mUseCellularDataIndicator.setText(isChecked ? getString(R.string.settings_on) : getString(R.string.settings_off));
					// isPressed is true only during a user touch, so the warning dialog appears
					// when the user turns cellular data on, not when stored values are restored.
					if (isChecked && switchView.isPressed()) {
						SimpleErrorDialogInfo dialogInfo = new SimpleErrorDialogInfo();
						dialogInfo.setMessage(getString(R.string.settings_cellular_message));
						dialogInfo.setTitle(getString(R.string.settings_cellular_warning_title));
						showErrorDialog(dialogInfo);
					}

					// Every change, including programmatic ones, is sent to analytics with the new
					// state.
					HashMap<String, Object> param = new HashMap<>();
					param.put("enabled", isChecked);
					OmnitureTracking.getInstance().trackEvent(OmnitureEvents.USE_CELLULAR_DATA_EVENT, param);

					break;

				case R.id.use_sd_card_storage_switch:

					DraraTecApplication.getInstance().getAppStateInfo().setUseSDCardStorage(isChecked);
					mUseSDCardStorageIndicator.setText(isChecked ? getString(R.string.settings_on) : getString(R.string.settings_off));
					if (mShouldShowToast) {
						Tools.showCustomToast(getActivity(), getString(isChecked ? R.string.download_settings_external_storage : R.string.download_settings_internal_storage));
					}
					break;
			}

		}
	}
}
