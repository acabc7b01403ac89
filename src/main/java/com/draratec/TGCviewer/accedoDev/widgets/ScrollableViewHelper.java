package com.draratec.TGCviewer.accedoDev.widgets;

import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Computes the scroll position of scrollable views.
 */
public class ScrollableViewHelper
{
  /**
   * Returns the scroll position of a scrollable view.
   * Measured from where the scrollable view starts if fromStart is true, or from its end if fromStart is false
   *
   * @param view
   * @param fromStart Starts or ends
   * @return the scroll position
   */
  public int getScrollableViewScrollPosition(View view, boolean fromStart)
  {
    // Null, unsupported view types, lists without children and lists without an adapter all report
    // 0.
    if (view == null)
      return 0;

    if (view instanceof ScrollView) // Scrollview works for this
    {
      // From the end: content bottom minus the visible bottom edge; e.g. child bottom 2000, height
      // 800, scrollY 900 gives 300.
      if (fromStart)
        return view.getScrollY();
      else
        return ((ScrollView) view).getChildAt(0).getBottom() - (((ScrollView) view).getHeight() + ((ScrollView) view).getScrollY());
    }
    if (view instanceof ListView)
    {
      if (((ListView) view).getChildCount() > 0)
      {
        if (((ListView) view).getAdapter() == null)
          return 0;

        if (fromStart)
        {
          View child = ((ListView) view).getChildAt(0);
          // Assumes every row is as tall as the first visible one; e.g. position 5, height 100,
          // top -30 gives 530.
          return ((ListView) view).getFirstVisiblePosition()*child.getHeight()-child.getTop();
        }
        else
        {
          //We get the last child
          View child = ((ListView) view).getChildAt(((ListView)view).getChildCount() -1 );
          // Rows below the last visible one times its height, plus how far it extends past the
          // list's bottom; e.g. 20 items, last visible 14, height 100 gives 500 plus that
          // overhang.
          return (((ListView) view).getAdapter().getCount()-((ListView) view).getLastVisiblePosition() - 1)*child.getHeight()+child.getBottom()-((ListView)view).getHeight();
        }
      }
    }
    if (view instanceof RecyclerView)
    {
      if (((RecyclerView) view).getChildCount() > 0)
      {
        final RecyclerView.LayoutManager layoutManager = ((RecyclerView) view).getLayoutManager();

        if (((RecyclerView) view).getAdapter() == null)
          return 0;

        if (fromStart)
        {
          View child = ((RecyclerView) view).getChildAt(0);
          // Same estimate with decorated sizes, so item decorations are counted; the layout
          // manager must be set.
          return ((RecyclerView) view).getChildLayoutPosition(child)*layoutManager.getDecoratedMeasuredHeight(child)-layoutManager.getDecoratedTop(child);
        }
        else
        {
          //We get the last child
          View child = ((RecyclerView) view).getChildAt(((RecyclerView) view).getChildCount()-1);
          return (((RecyclerView) view).getAdapter().getItemCount()-((RecyclerView) view).getChildLayoutPosition(child)-1)*layoutManager.getDecoratedMeasuredHeight(child)+layoutManager.getDecoratedBottom(child)-(((RecyclerView) view).getHeight());
        }
      }
    }

    return 0;
  }
}
