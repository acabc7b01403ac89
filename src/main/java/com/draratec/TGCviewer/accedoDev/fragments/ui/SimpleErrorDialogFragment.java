/*
 * Shows a dialog with a title, a message and one or two buttons, all described by a
 * SimpleErrorDialogInfo, and reports which button was pressed. newInstance stores the info in the
 * fragment's arguments. onCreateView inflates the layout and wires both buttons to one click
 * handler. onResume then reads the info back from the arguments, sizes the dialog window and fills
 * the views. A click passes the info's id or cancel id to the listener given to
 * setOkButtonListener and dismisses the dialog, so the listener must be set before the click for
 * the outcome to reach anyone.
 */
package com.draratec.TGCviewer.accedoDev.fragments.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raizlabs.android.dbflow.StringUtils;
import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.interfaces.ISimpleErrorDialog;
import com.draratec.TGCviewer.accedoDev.models.SimpleErrorDialogInfo;
import com.draratec.TGCviewer.accedoDev.utils.Error;

public class SimpleErrorDialogFragment
extends BaseDialogFragment
{

   /**
    * Shared instance that newInstance hands out; every call after the first returns this same
    * object with its arguments updated.
    */
   private static SimpleErrorDialogFragment mErrorDialogFragment;
   public static final String             ERROR_DIALOG_INFO = "ErrorDialogInfo";
   private ISimpleErrorDialog             mListener;
   private SimpleErrorDialogInfo          mSimpleErrorInfo;

   private TextView                       mOkButton;
   private TextView                       mCancelButton;
   private TextView                       mTitleView;
   private TextView                       mMessageView;
   private RelativeLayout                 mTitleLayout;
   private RelativeLayout                 mOkLayout;
   private RelativeLayout                 mCancelLayout;

   public SimpleErrorDialogFragment()
   {
   }

   /**
    * Creates the shared fragment on first use. When it already has arguments, putAll overwrites
    * the ERROR_DIALOG_INFO entry in the existing bundle instead of replacing the bundle.
    */
   public static SimpleErrorDialogFragment newInstance(SimpleErrorDialogInfo inSimpleErrorInfo)
   {
      if (mErrorDialogFragment == null) mErrorDialogFragment = new SimpleErrorDialogFragment();
      Bundle bundle = new Bundle();
      bundle.putParcelable(ERROR_DIALOG_INFO, inSimpleErrorInfo);
      if (mErrorDialogFragment.getArguments() == null)
      {
         mErrorDialogFragment.setArguments(bundle);
      }
      else
      {
         mErrorDialogFragment.getArguments().putAll(bundle);
      }
      return mErrorDialogFragment;
   }

   /**
    * Replaces the whole arguments bundle with one that holds only the given info; onResume reads
    * it on the next resume.
    */
   public void setErrorInfo(SimpleErrorDialogInfo inSimpleErrorInfo)
   {
      Bundle bundle = new Bundle();
      bundle.putParcelable(ERROR_DIALOG_INFO, inSimpleErrorInfo);
      setArguments(bundle);
   }

   public void setOkButtonListener(ISimpleErrorDialog inListener)
   {
      mListener = inListener;
   }

   @Override
   public View onCreateView(LayoutInflater inflater,
         ViewGroup container,
         Bundle savedInstanceState)
   {
      View v;
      v = inflater.inflate(R.layout.fragment_simple_error_dialog_layout, container, false);

      mOkButton = (TextView) v.findViewById(R.id.ok_button);
      mCancelButton = (TextView) v.findViewById(R.id.cancel_button);
      mTitleLayout = (RelativeLayout) v.findViewById(R.id.title_layout);
      mOkLayout = (RelativeLayout) v.findViewById(R.id.cancel_layout);
      mCancelLayout = (RelativeLayout) v.findViewById(R.id.cancel_layout);
      mTitleView = (TextView) v.findViewById(R.id.title_textview);
      mMessageView = (TextView) v.findViewById(R.id.message_textview);

      WatchButtonListener watchButtonListener = new WatchButtonListener();
      mOkButton.setOnClickListener(watchButtonListener);
      mCancelButton.setOnClickListener(watchButtonListener);
      return v;
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
   }

   @Override
   public void onDestroy()
   {
      // For a retained instance, the dismiss listener is detached before destruction so the dialog
      // being torn down does not call it.
      if (getDialog() != null && getRetainInstance())
         getDialog().setOnDismissListener(null);

      super.onDestroy();
   }

   @Override
   public void onResume()
   {
      super.onResume();
      try
      {
         Bundle bundle = getArguments();
         // With no arguments or no stored info, the views keep their inflated content and the
         // window is left unsized.
         if (bundle != null)
         {
            mSimpleErrorInfo = bundle.getParcelable(ERROR_DIALOG_INFO);
            if (mSimpleErrorInfo == null) return;
            // Width comes from the error_dialog_width dimension and height wraps the content; the
            // cast is needed because setAttributes takes WindowManager.LayoutParams.
            ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = getResources().getDimensionPixelSize(R.dimen.error_dialog_width);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);

            mTitleView.setText(mSimpleErrorInfo.getTitle());
            mMessageView.setText(mSimpleErrorInfo.getMessage());
            // A one-button dialog ignores the info's ok text and shows the ok string resource; the
            // cancel row is hidden further down.
            if (mSimpleErrorInfo.isTwoButtonDialog())
            {
               mOkButton.setText(mSimpleErrorInfo.getOkText());
               mCancelButton.setText(mSimpleErrorInfo.getCancelText());
            }
            else
            {
               mOkButton.setText(getString(R.string.ok));
            }
            // The title row collapses when the title is null or empty.
            if (StringUtils.isNotNullOrEmpty(mSimpleErrorInfo.getTitle()))
            {
               mTitleLayout.setVisibility(View.VISIBLE);
            }
            else
            {
               mTitleLayout.setVisibility(View.GONE);
            }
            mCancelLayout.setVisibility(mSimpleErrorInfo.isTwoButtonDialog() ? View.VISIBLE
                  : View.GONE);
         }
      }
      catch (Exception e)
      {
         // Any failure here, including a missing dialog window, goes to the shared error handler
         // instead of propagating.
         Error.handleException("onResume", e, SimpleErrorDialogFragment.this);
      }

   }

   /**
    * One handler serves both buttons. The cancel button reports the info's cancel id and any other
    * view reports its id; for example, SplashFragment's connection-required dialog reports 9. The
    * listener is optional, and the dialog is dismissed either way.
    */
   private class WatchButtonListener
   implements View.OnClickListener
   {
      @Override
      public void onClick(View inView)
      {
         if (inView.getId() != R.id.cancel_button)
         {
            if (mListener != null)
            {
               mListener.onDialogOkClick(mSimpleErrorInfo.getId());
            }
            mDialog.dismiss();
         }
         else
         {
            if (mListener != null)
            {
               mListener.onDialogOkClick(mSimpleErrorInfo.getCancelId());
            }
            mDialog.dismiss();
         }
      }
   }
}
