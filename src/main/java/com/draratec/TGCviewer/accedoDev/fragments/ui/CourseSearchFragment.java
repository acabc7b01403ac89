/*
 * Drives the course search screen, which has two result paths. onSearchStarts from the search box
 * sends an autocomplete request, and showSearchSuggestions fills the box's drop-down from its
 * response. Pressing Enter or Search with more than two characters sends a full request with a
 * loading view, and updateCourseList fills the grid. sendSearchRequest builds each request from
 * the stored login, password and session and hands it to MainActivity's data fragment.
 * setTotalColumnsPages must run in onCreate, before onCreateView builds the grid with its column
 * count. Picking a suggestion shows those results in the grid, opens CourseActivity and later
 * returns the pager to its first page.
 */
package com.draratec.TGCviewer.accedoDev.fragments.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.DraraTecApplication;
import com.draratec.TGCviewer.accedoDev.activities.BaseActivity;
import com.draratec.TGCviewer.accedoDev.activities.CourseActivity;
import com.draratec.TGCviewer.accedoDev.activities.MainActivity;
import com.draratec.TGCviewer.accedoDev.adapters.AutoCompleteSearchAdapter;
import com.draratec.TGCviewer.accedoDev.adapters.CourseListAdapter;
import com.draratec.TGCviewer.accedoDev.interfaces.ISearchBoxEvents;
import com.draratec.TGCviewer.accedoDev.models.SimpleErrorDialogInfo;
import com.draratec.TGCviewer.accedoDev.widgets.SearchEditTextLinearLayout;

import java.util.ArrayList;

import draratec.com.framework.models.database.Course;
import draratec.com.framework.models.request.CoursesListRequest;
import draratec.com.framework.models.response.CoursesPagedResponse;
import draratec.com.framework.utils.StringUtil;

public class CourseSearchFragment extends BaseFragment implements ISearchBoxEvents {

    /**
     * sendSearchRequest passes this tag to DraraTecApplication.clean at the start of every
     * request.
     */
    public static String SEARCH_WEB_CALL_TAG = "search-web-call-tag";
    private View mRootView;
    private SearchEditTextLinearLayout mSearchBox;
    private RecyclerView mRecyclerView;
    private CourseListAdapter mRecyclerAdapter;
    private TextView mNoSearchResults;
    private TextView mCancelButton;
    /**
     * Set by setTotalColumnsPages in onCreate. The value is read when the GridLayoutManager is
     * built, so changing the device class later does not change the grid.
     */
    private int mColumnsNumber;
    private int mPageSize;
    private ViewPager mViewPager;
    private AutoCompleteSearchAdapter mAutoCompleteSearchAdapter;
    private String mSearchTerm;
    /**
     * Holds the last non-empty autocomplete response. The suggestion click reuses it to fill the
     * grid without sending another request.
     */
    private CoursesPagedResponse mCoursesResponse;

    public static CourseSearchFragment newInstance() {
        Bundle args = new Bundle();
        CourseSearchFragment fragment = new CourseSearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTotalColumnsPages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in mRootView and returned again on later calls. Listeners and
        // adapters are set up only once, and onCreateView calls after the first keep the existing
        // results.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_course_search, container, false);
            mSearchBox = (SearchEditTextLinearLayout) mRootView.findViewById(R.id.search_box);
            mCancelButton = (TextView) mRootView.findViewById(R.id.cancel_button);
            mNoSearchResults = (TextView) mRootView.findViewById(R.id.no_search_results);
            // The ViewPager is looked up in the activity's layout rather than this fragment's, so
            // the host activity must contain R.id.container.
            mViewPager = (ViewPager) getActivity().findViewById(R.id.container);
            mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recycler_view);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), mColumnsNumber);
            mRecyclerView.setLayoutManager(gridLayoutManager);
            mRecyclerAdapter = new CourseListAdapter(getActivity(), true);
            mRecyclerView.setAdapter(mRecyclerAdapter);

            // This empty adapter is not attached to the edit text. showSearchSuggestions replaces
            // it with an adapter holding each response's courses.
            mAutoCompleteSearchAdapter = new AutoCompleteSearchAdapter(getActivity(),
                    R.layout.autosuggest_drop_down_item, new ArrayList<Course>());
            initSearchBox();
            mSearchBox.setSearchBoxListener(this);
            mCancelButton.setOnClickListener(new CancelListener());
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getBaseActivity().setCurrentFragment(this);
        // Each resume, including a return from CourseActivity, closes any open suggestion
        // drop-down and drops focus from the search field.
        mSearchBox.getEditText().dismissDropDown();
        mSearchBox.getEditText().clearFocus();
    }

    private void initSearchBox() {
        SearchKeyListener searchKeyListener = new SearchKeyListener();
        mSearchBox.getEditText().setOnKeyListener(searchKeyListener);
        mSearchBox.getEditText().requestFocus();
        SearchFocusListener searchFocusListener = new SearchFocusListener();
        mSearchBox.getEditText().setOnFocusChangeListener(searchFocusListener);
        mSearchBox.getEditText().setDropDownBackgroundResource(R.color.black);
        // The suggestion drop-down is made as wide as the screen in pixels.
        mSearchBox.getEditText().setDropDownWidth(getActivity().getResources().getDisplayMetrics().widthPixels);
        mSearchBox.getEditText().setOnItemClickListener(new SuggestionsItemClickListener());
    }

    /**
     * Phones get 2 columns. Tablets are checked in the order sw600, sw720, sw800, and the first
     * match wins. Each page size is a whole number of rows (30 = 2 × 15, 32 = 4 × 8, 35 = 5 × 7,
     * 42 = 6 × 7), so a full page never leaves a partly filled last row. This needs getActivity to
     * already return a BaseActivity.
     */
    private void setTotalColumnsPages() {
        // Phone device
        if (!((BaseActivity) getActivity()).isTablet()) {
            mColumnsNumber = 2;
            mPageSize = 30;
        } else { // Tablet device
            if (((BaseActivity) getActivity()).isSw600()) {
                mColumnsNumber = 4;
                mPageSize = 32;
            } else if (((BaseActivity) getActivity()).isSw720()) {
                mColumnsNumber = 5;
                mPageSize = 35;
            } else if (((BaseActivity) getActivity()).isSw800()) {
                mColumnsNumber = 6;
                mPageSize = 42;
            } else {
                mColumnsNumber = 4;
                mPageSize = 32;
            }
        }
    }

    public void sendSearchRequest(boolean showLoading, boolean autoComplete) {
        // The app's clean method is given the search tag before the new request is built.
        DraraTecApplication.getInstance().clean(SEARCH_WEB_CALL_TAG);
        String userEmail = DraraTecApplication.getInstance().getAppStateInfo().getUserLogin();
        String userPassword = DraraTecApplication.getInstance().getAppStateInfo().getUserPassword();
        String sessionId = DraraTecApplication.getInstance().getAppStateInfo().getSessionId();
        CoursesListRequest request = new CoursesListRequest(userEmail, userPassword, sessionId);
        request.setSessionId(DraraTecApplication.getInstance().getAppStateInfo().getSessionId());
        request.setPageSize(mPageSize);
        // When the term is null or empty, no search term is set on the request.
        if (!StringUtil.stringIsNullOrEmpty(mSearchTerm)) {
            request.setSearchTerm(mSearchTerm);
        }
        if (showLoading) {
            ((MainActivity) getActivity()).showHideLoadingView(getString(R.string.view_searching_text), true);
        }
        // The two branches differ only in the autoComplete value passed as the last argument of
        // getCoursesList.
        if (!autoComplete) {
            ((MainActivity) getActivity()).getDataFragment().getCoursesList(this, request, false);
        } else {
            ((MainActivity) getActivity()).getDataFragment().getCoursesList(this, request, true);
        }
    }

    public void showSearchSuggestions(CoursesPagedResponse pagedResponse) {
        // A null or empty response changes nothing: the old drop-down, count text and
        // mCoursesResponse stay as they were.
        if (pagedResponse.getCourses() != null && !pagedResponse.getCourses().isEmpty()) {
            mAutoCompleteSearchAdapter = new AutoCompleteSearchAdapter(getActivity(),
                    R.layout.autosuggest_drop_down_item, pagedResponse.getCourses());
            mSearchBox.getEditText().setAdapter(mAutoCompleteSearchAdapter);
            mSearchBox.getEditText().showDropDown();
            mCoursesResponse = pagedResponse;
            // The format is chosen by count. For example, 3 courses give search_results_format
            // with 3, and 1 course gives search_one_result_format with 1.
            if (pagedResponse.getCourses().size() > 1) {
                mSearchBox.getResultsText().setVisibility(View.VISIBLE);
                mSearchBox.getResultsText().setText(String.format(getResources()
                        .getString(R.string.search_results_format), mCoursesResponse.getCourses().size()));
            } else {
                mSearchBox.getResultsText().setVisibility(View.VISIBLE);
                mSearchBox.getResultsText().setText(String.format(getResources()
                        .getString(R.string.search_one_result_format), mCoursesResponse.getCourses().size()));
            }
        }
    }

    public void updateCourseList(CoursesPagedResponse pagedResponse) {
        // With no courses, the grid is hidden and the no-results message is shown, but the count
        // text keeps its previous value. The loading view is hidden in both cases.
        if (pagedResponse.getCourses() != null && !pagedResponse.getCourses().isEmpty()) {
            mNoSearchResults.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mSearchBox.getResultsText().setVisibility(View.VISIBLE);
            if (pagedResponse.getCourses().size() > 1) {
                mSearchBox.getResultsText().setText(String.format(getResources()
                        .getString(R.string.search_results_format), pagedResponse.getCourses().size()));
            } else {
                mSearchBox.getResultsText().setText(String.format(getResources()
                        .getString(R.string.search_one_result_format), pagedResponse.getCourses().size()));
            }
            // The grid scrolls to the top before the new items are set, so new results start from
            // the first row.
            mRecyclerView.scrollToPosition(0);
            mRecyclerAdapter.updateItems(pagedResponse.getCourses());
        } else {
            mNoSearchResults.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        }
        ((MainActivity) getActivity()).showHideLoadingView(getString(R.string.view_searching_text), false);
    }


    @Override
    public void onClearSearchEvent() {
        mNoSearchResults.setVisibility(View.GONE);
        mSearchBox.getResultsText().setVisibility(View.GONE);
        // Passing null to updateItems empties the grid.
        mRecyclerAdapter.updateItems(null);
    }

    @Override
    public void onSearchStarts(String searchTerm) {
        mSearchTerm = searchTerm;
        // Autocomplete requests are sent without the loading view.
        sendSearchRequest(false, true);
    }

    private class CancelListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mSearchBox.getResultsText().setVisibility(View.GONE);
            mSearchBox.getEditText().setText("");
            // Cancelling clears the field and grid and switches the pager to its first page.
            mViewPager.setCurrentItem(0);
            mRecyclerAdapter.updateItems(null);
            ((MainActivity) getActivity()).hideKeyboard();
        }
    }

    private class SearchKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            // ACTION_DOWN is ignored and the key-up event does the work, so one press of Enter
            // triggers one search.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER) {
                mSearchBox.getEditText().dismissDropDown();
                ((MainActivity) getActivity()).hideKeyboard();
                // More than two characters means at least three. For "ab" (length 2), no request
                // is sent and an error dialog is shown instead.
                if (mSearchBox.getEditText().getText().length() > 2) {
                    sendSearchRequest(true, false);
                } else {
                    SimpleErrorDialogInfo simpleErrorDialogInfo = new SimpleErrorDialogInfo();
                    simpleErrorDialogInfo.setMessage(getActivity().getString(R.string.less_than_two_characters_error));
                    showErrorDialog(simpleErrorDialogInfo);
                }
            }
            // Returning false in every case leaves the key event for the edit text to handle as
            // well.
            return false;
        }
    }

    private class SearchFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Toggles rather than shows, so gaining focus while the keyboard is already up hides
            // it.
            if (hasFocus) {
                ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE))
                        .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }

    private class SuggestionsItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ((MainActivity) getActivity()).hideKeyboard();
            Gson gson = new Gson();
            // The position indexes the adapter that showSearchSuggestions last attached, which
            // holds the same courses as mCoursesResponse.
            Course course = (Course) mAutoCompleteSearchAdapter.getItem(position);
            mSearchBox.getEditText().setText(course.getTitle());
            if (mCoursesResponse.getCourses() != null && !mCoursesResponse.getCourses().isEmpty()) {
                // The grid receives the whole suggestion list, not just the picked course.
                updateCourseList(mCoursesResponse);
            }
            Intent intent = new Intent(getActivity(), CourseActivity.class);
            // CourseActivity receives the chosen course as Gson JSON under the "currentCourse"
            // extra.
            intent.putExtra("currentCourse", gson.toJson(course));
            getActivity().startActivity(intent);
            // After 2500 ms the pager returns to page 0. The null check skips this if the fragment
            // has been detached by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    ((MainActivity) getActivity()).setVisiblePage(0);
                }
            }, 2500);
        }
    }
}
