package com.draratec.TGCviewer.accedoDev.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.draratec.TGCviewer.accedoDev.R;

import java.util.HashMap;
import java.util.Map;

/**
 * TextView with custom font face provided by an XML attribute.
 */
public class FontFaceTextView extends AppCompatTextView
{
  private static final String FONT_FACE = "type_face";
  private static final String SCHEME = "http://schemas.android.com/apk/res-auto";
  /**
   * Static cache keyed by asset path, shared by all text views, so each font file is read from
   * assets once.
   */
  private static Map<String, Typeface> mTypefaces;

  /**
   * Instantiates a new font face text view.
   * 
   * @param context the context
   */
  public FontFaceTextView (Context context)
  {
    this(context, null);
  }

  /**
   * Constructor that is called when inflating a view from XML. This is called when a view is being constructed from an
   * XML file, supplying attributes that were specified in the XML file. This version uses a default style of 0, so
   * the only attribute values applied are those in the Context's Theme and the given AttributeSet.
   * 
   * @param context the context
   * @param attrs the attrs
   */
  public FontFaceTextView (Context context, AttributeSet attrs)
  {
    super(context, attrs);
    if(mTypefaces == null)
    {
      mTypefaces = new HashMap<String, Typeface>();
    }
    // Layout preview cannot read app assets; returning early keeps the default typeface there,
    // after the map is created.
    if(isInEditMode())
    {
      return;
    }
    TypedArray typedArrayAttributes = context.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView);
    if(typedArrayAttributes != null)
    {
      // The value comes from the AttributeSet by namespace and name, not from the typed array;
      // null means the default typeface is kept.
      String fontfaceFileName = attrs != null ? attrs.getAttributeValue(SCHEME, FONT_FACE) : null;
      if(fontfaceFileName != null)
      {
        try
        {
          if(mTypefaces.containsKey(fontfaceFileName))
          {
            setTypeface(mTypefaces.get(fontfaceFileName));
          }
          else
          {
            // On failure the error is logged, nothing is stored for this path, and the next text
            // view with the same path loads it again.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontfaceFileName);
            mTypefaces.put(fontfaceFileName, typeface);
            setTypeface(typeface);
          }
        }
        catch(Exception ex)
        {
          ex.printStackTrace();
        }
      }
      typedArrayAttributes.recycle();
    }
  }
}
