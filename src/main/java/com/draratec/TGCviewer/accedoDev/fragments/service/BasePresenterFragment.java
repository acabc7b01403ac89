package com.draratec.TGCviewer.accedoDev.fragments.service;

import androidx.fragment.app.Fragment;

import com.draratec.TGCviewer.accedoDev.DraraTecApplication;
import com.draratec.TGCviewer.accedoDev.models.AppStateInfo;

import draratec.com.framework.constants.ServiceConstants;
import draratec.com.framework.models.request.BaseRequest;
import draratec.com.framework.utils.StringUtil;

/**
 * Base for the headless fragments that hold the data loading and web calls of an activity.
 */
public class BasePresenterFragment extends Fragment {

    /** signs the request with the stored credentials and session of the user **/
    protected void setAuthenticationRequest(BaseRequest request) {
        AppStateInfo appStateInfo = DraraTecApplication.getInstance().getAppStateInfo();
        request.setUserLogin(appStateInfo.getUserLogin());
        request.setUserPassword(appStateInfo.getUserPassword());
        request.setSessionId(appStateInfo.getSessionId());
        request.setMasterGUID(ServiceConstants.MASTER_GUID);
    }

    /** keeps the session id that the server sent with its last answer, when it changed **/
    protected void refreshSessionID() {
        AppStateInfo appStateInfo = DraraTecApplication.getInstance().getAppStateInfo();
        String sessionId = ServiceConstants.SESSION_ID;
        if (!StringUtil.stringIsNullOrEmpty(sessionId) && !sessionId.equals(appStateInfo.getSessionId())) {
            appStateInfo.setSessionId(sessionId);
            DraraTecApplication.getInstance().saveAppStateInfo();
        }
    }
}
