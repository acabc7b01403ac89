/*
 * Shows the downloads as one flat list with two row types: course headers and lecture rows.
 * loadRows takes a fresh grouped list from DownloadManagerService and redraws it. It runs when the
 * view is made, on each download event once the adapter exists, and after each button action.
 * Checked lectures are tracked by download id in mSelectedIds, which outlives reloads and is
 * cleared only after a removal. Header rows read the course's group record, and lecture rows read
 * the live download record at bind time, so statuses refresh on each redraw. The button actions
 * also tell the host MainActivity to refresh its library.
 */
package com.draratec.TGCviewer.accedoDev.fragments.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.activities.MainActivity;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureEvents;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureTracking;
import com.draratec.TGCviewer.accedoDev.download.DownloadManagerService;
import com.draratec.TGCviewer.accedoDev.models.ManagedDownloadInfo;
import com.novoda.downloadmanager.lib.DownloadManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import draratec.com.framework.models.database.Download;

/**
 * Manage downloads (settings item 1): the lecture downloads grouped by course, each with its status
 * and progress. Pause All and Resume All act on every download; Remove deletes the checked lectures
 * (download and file).
 */
public class ManageDownloadsFragment extends BaseFragment {

    /**
     * The two view types. getViewTypeCount returns 2, so these must stay 0 and 1, as ListView
     * requires type values below the count.
     */
    private static final int HEADER_ROW = 0;
    private static final int LECTURE_ROW = 1;

    /**
     * Replaced as a whole by each loadRows, never edited in place; it starts empty so getCount is
     * 0 before the first load.
     */
    private List<ManagedDownloadInfo> mRows = new ArrayList<>();
    /**
     * Kept by download id, not by position, so a checked lecture stays checked when a reload moves
     * it to another row.
     */
    private final HashSet<String> mSelectedIds = new HashSet<>();
    private DownloadsAdapter mAdapter;

    public static ManageDownloadsFragment newInstance() {
        ManageDownloadsFragment fragment = new ManageDownloadsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_manage_downloads, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.manage_downloads_list);
        // Shown instead of the list whenever the adapter's count is 0, for example when no
        // downloads exist.
        listView.setEmptyView(rootView.findViewById(R.id.manage_no_downloads));
        mAdapter = new DownloadsAdapter();
        listView.setAdapter(mAdapter);

        ButtonListener listener = new ButtonListener();
        rootView.findViewById(R.id.manage_pause_all).setOnClickListener(listener);
        rootView.findViewById(R.id.manage_resume_all).setOnClickListener(listener);
        rootView.findViewById(R.id.manage_remove).setOnClickListener(listener);
        // Must come after mAdapter is set, because loadRows calls notifyDataSetChanged on it.
        loadRows();
        return rootView;
    }

    /** a download started, progressed, changed state or finished **/
    @Override
    public void updateDownloadEvent() {
        // Download events can come before onCreateView; without this guard loadRows would
        // dereference a null adapter.
        if (mAdapter != null)
            loadRows();
    }

    private void loadRows() {
        mRows = DownloadManagerService.getInstance().getGroupedLectures();
        mAdapter.notifyDataSetChanged();
    }

    private void removeSelected() {
        // With nothing checked there is no analytics event and no service call.
        if (mSelectedIds.isEmpty()) return;
        OmnitureTracking.getInstance().trackDownloadEvent(OmnitureEvents.DownloadEvent.REMOVE_SELECTED_DOWNLOADS, null, null);
        for (String downloadId : mSelectedIds) {
            DownloadManagerService.getInstance().removeItem(downloadId);
        }
        // Cleared after the loop rather than inside it, since removing from a HashSet while
        // iterating it throws.
        mSelectedIds.clear();
    }

    /** course and lecture titles come with HTML entities **/
    private CharSequence fromHtml(String text) {
        // A null title becomes empty text instead of reaching HtmlCompat.
        return text == null ? "" : HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    private String getStatusText(Integer status) {
        // A null status shows no text, and any code outside the four handled ones shows the failed
        // label.
        if (status == null) return "";
        switch (status) {
            case DownloadManager.STATUS_PENDING:
                return getString(R.string.download_status_pending);
            case DownloadManager.STATUS_RUNNING:
                return getString(R.string.download_status_running);
            case DownloadManager.STATUS_PAUSED:
                return getString(R.string.download_status_paused);
            case DownloadManager.STATUS_SUCCESSFUL:
                return getString(R.string.download_status_successful);
            default:
                return getString(R.string.download_status_failed);
        }
    }

    private class ButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.manage_pause_all:
                    DownloadManagerService.getInstance().pauseAllDownload();
                    break;
                case R.id.manage_resume_all:
                    DownloadManagerService.getInstance().resumeAllDownload();
                    break;
                case R.id.manage_remove:
                    removeSelected();
                    break;
                default:
                    // Any other view returns here and skips the reload and the MainActivity
                    // refresh.
                    return;
            }
            // Reloads at once instead of waiting for a download event; the cast on the next line
            // needs a MainActivity host.
            loadRows();
            // course badges, the recently-downloaded order and the download cloud
            ((MainActivity) getActivity()).updateDownloadsOnDigitalLibrary();
        }
    }

    private class CheckClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // getView sets the tag to the row's download id, so this single listener, shared by
            // every row, knows which lecture was clicked.
            String downloadId = (String) v.getTag();
            if (((CheckBox) v).isChecked())
                mSelectedIds.add(downloadId);
            else
                mSelectedIds.remove(downloadId);
        }
    }

    private class DownloadsAdapter extends BaseAdapter {

        private final CheckClickListener mCheckListener = new CheckClickListener();

        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public ManagedDownloadInfo getItem(int position) {
            return mRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids do not follow a download across reloads.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // This type decides which recycled view getView receives, so a header is never bound
            // onto a lecture-row view.
            return getItem(position).isHeader() ? HEADER_ROW : LECTURE_ROW;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ManagedDownloadInfo info = getItem(position);
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (info.isHeader()) {
                // Inflates only when there is no recycled view. The size line divides bytes by
                // 1000000.0: a course with 250,000,000 bytes shows 250.0.
                if (convertView == null)
                    convertView = inflater.inflate(R.layout.item_manage_downloads_header, parent, false);
                // totalSize holds the course's downloaded bytes, lectureId its finished lectures
                Download group = DownloadManagerService.getInstance().getGroupDownloadInfo(info.getCourseId(), info.getMediaType());
                ((TextView) convertView.findViewById(R.id.manage_header_title)).setText(fromHtml(group.getCourseTitle()));
                ((TextView) convertView.findViewById(R.id.manage_header_info)).setText(getString(
                        R.string.manage_downloads_group_info, group.getLectureId(), group.getTotalSize() / 1000000.0));
                return convertView;
            }

            if (convertView == null)
                convertView = inflater.inflate(R.layout.item_manage_downloads_row, parent, false);
            // the live record: its status and progress follow the download events
            Download download = DownloadManagerService.getInstance().getDownloadById(info.getDownloadId());
            // The check state is set from mSelectedIds on every bind, because a recycled row still
            // carries the state of the lecture it showed before.
            CheckBox check = (CheckBox) convertView.findViewById(R.id.manage_row_check);
            check.setTag(info.getDownloadId());
            check.setChecked(mSelectedIds.contains(info.getDownloadId()));
            // An OnClickListener rather than a checked-change listener, so the setChecked call
            // above never edits the selection set.
            check.setOnClickListener(mCheckListener);
            TextView title = (TextView) convertView.findViewById(R.id.manage_row_title);
            TextView status = (TextView) convertView.findViewById(R.id.manage_row_status);
            ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.manage_row_progress);
            // With no record for the id, the row shows no title, the status stored in the list row
            // and zero progress.
            if (download != null) {
                title.setText(fromHtml(download.getLectureTitle()));
                status.setText(getStatusText(download.getStatus()));
                progress.setProgress(download.getTotalProgress());
            } else {
                title.setText("");
                status.setText(getStatusText(info.getStatus()));
                progress.setProgress(0);
            }
            return convertView;
        }
    }
}
