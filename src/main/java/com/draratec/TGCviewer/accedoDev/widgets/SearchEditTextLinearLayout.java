package com.draratec.TGCviewer.accedoDev.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.interfaces.ISearchBoxEvents;

/**
 * The Class SearchEditTextLinearLayout.
 */
public class SearchEditTextLinearLayout extends LinearLayout
{
  /** The m inflater. */
  private LayoutInflater mInflater;
  
  /** The m edit text. */
  private AutoCompleteTextView mEditText;
  
  /** The m results text. */
  private TextView mResultsText;
  
  /** The m button clear. */
  private ImageView mButtonClear;
  
  /** The m search box listener. */
  private ISearchBoxEvents mSearchBoxListener;
  
  /** The m last search value. */
  private String mLastSearchValue = "";

  /**
   * Instantiates a new search edit text linear layout.
   *
   * @param context the context
   * @param attrs the attrs
   * @param defStyle the def style
   */
  public SearchEditTextLinearLayout(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    initViews();
  }

  /**
   * Instantiates a new search edit text linear layout.
   *
   * @param context the context
   * @param attrs the attrs
   */
  public SearchEditTextLinearLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    initViews();
  }

  /**
   * Instantiates a new search edit text linear layout.
   *
   * @param context the context
   */
  public SearchEditTextLinearLayout(Context context)
  {
    super(context);
    initViews();
  }

  /**
   * Inits the views.
   */
  void initViews()
  {
    mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Attached to this layout, so the inflated views become its children and the findViewById
    // calls below find them by id.
    mInflater.inflate(R.layout.search_edit_text_layout, this, true);
    mEditText = (AutoCompleteTextView) findViewById(R.id.search_edit_text);
    mResultsText = (TextView) findViewById(R.id.search_results_text);
    mButtonClear = (ImageView) findViewById(R.id.search_button_clear);
    // All three constructors end in initViews, so both listeners are wired however the view is
    // created.
    mEditText.addTextChangedListener(new SearchTextWatcher());
    mButtonClear.setOnClickListener(new ClearSearchListener());
  }

  /**
   * Sets the search box listener.
   *
   * @param listener the new search box listener
   */
  public void setSearchBoxListener(ISearchBoxEvents listener)
  {
    this.mSearchBoxListener = listener;
  }

  /**
   * Gets the edit text.
   *
   * @return the edit text
   */
  public AutoCompleteTextView getEditText()
  {
    return mEditText;
  }
  
  /**
   * Gets the results text.
   *
   * @return the results text
   */
  public TextView getResultsText()
  {
    return mResultsText;
  }

  /**
   * Gets the button clear.
   *
   * @return the button clear
   */
  public ImageView getButtonClear()
  {
    return mButtonClear;
  }
  
  /**
   * The Class ClearSearchListener.
   */
  private class ClearSearchListener implements OnClickListener
  {
    /**
     * Called when a view has been clicked.
     *
     * @param view The view that was clicked.
     */
    public void onClick(View view)
    {
      // Setting empty text also runs afterTextChanged, which calls onClearSearchEvent too, so the
      // listener is told twice per click and the last value becomes empty.
      mEditText.setText("");

      if (mSearchBoxListener != null)
        mSearchBoxListener.onClearSearchEvent();
    }
  }
  
  /**
   * The Class SearchTextWatcher.
   */
  private class SearchTextWatcher implements TextWatcher
  {
    /**
     * Called after the text was edited.
     * 
     * @param s the text
     */
    public void afterTextChanged(Editable s)
    {
      //Suppress search events while an item selected from the dropdown is being completed
      if (mEditText.isPerformingCompletion())
        return;

      // The clear button shows for any text. INVISIBLE rather than GONE keeps its space, so the
      // field does not shift. Every edit that leaves the text empty notifies the listener.
      if (s.length() > 0)
      {
        // the button is visible
        mButtonClear.setVisibility(View.VISIBLE);
      }
      else
      {
        //The text is empty
        if (mSearchBoxListener != null)
          mSearchBoxListener.onClearSearchEvent();
          
        // the button is no more visible
        mButtonClear.setVisibility(View.INVISIBLE);
      }

      //When the text actually has changed
      final String newSearchValue = s.toString();
      // Skips notifications when the text is unchanged, e.g. when the same string is set again.
      if(!newSearchValue.equals(mLastSearchValue))
      {
        mLastSearchValue = newSearchValue;

        // Searches start only at 3 characters: typing "a" and "ab" notifies nothing, "abc" calls
        // onSearchStarts("abc"). Shorter values still update the last value, so returning to "abc"
        // after deleting a character notifies again.
        if (mSearchBoxListener != null && s.length() >= 3) 
          mSearchBoxListener.onSearchStarts(s.toString());
      }
    }

    /**
     * Called before the text is edited.
     * 
     * @param s the text
     * @param start the start
     * @param count the count
     * @param after the after index
     */
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    /**
     * Called on text change event.
     * 
     * @param s the text
     * @param start the start index
     * @param before the before
     * @param count the count of characters
     */
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
  }
}
