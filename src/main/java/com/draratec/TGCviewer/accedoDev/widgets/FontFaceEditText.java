package com.draratec.TGCviewer.accedoDev.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.draratec.TGCviewer.accedoDev.R;

import java.util.HashMap;
import java.util.Map;

/**
 * EditText with custom font face provided by an XML attribute.
 */
public class FontFaceEditText extends AppCompatEditText
{
  private static final String FONT_FACE = "type_face";
  private static final String SCHEME = "http://schemas.android.com/apk/res-auto";
  /**
   * One map for all edit texts, keyed by asset path, so a font file is loaded once and its
   * Typeface reused.
   */
  private static Map<String, Typeface> mTypefaces;

  /**
   * Constructor that is called when inflating a view from XML. This is called when a view is being constructed from an
   * XML file, supplying attributes that were specified in the XML file. This version uses a default style of 0, so
   * the only attribute values applied are those in the Context's Theme and the given AttributeSet.
   * 
   * @param context the context
   * @param attrs the attrs
   */
  public FontFaceEditText (Context context, AttributeSet attrs)
  {
    super(context, attrs);
    if(mTypefaces == null)
    {
      mTypefaces = new HashMap<String, Typeface>();
    }
    // Layout preview has no access to app assets, so no custom font is set there; the map is
    // created first regardless.
    if(isInEditMode())
    {
      return;
    }
    TypedArray typedArrayAttributes = context.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView);
    if(typedArrayAttributes != null)
    {
      // Taken straight from the AttributeSet by namespace and name; a missing attribute gives null
      // and leaves the default typeface.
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
            // If loading throws, the exception is logged, the default typeface stays, and the name
            // is not cached, so later instances retry it.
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

  /**
   * Instantiates a new font face edit text.
   * 
   * @param context the context
   */
  public FontFaceEditText (final Context context)
  {
    this(context, null);
  }
}
