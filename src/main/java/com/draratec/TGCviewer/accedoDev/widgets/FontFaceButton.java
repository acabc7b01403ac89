package com.draratec.TGCviewer.accedoDev.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.draratec.TGCviewer.accedoDev.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Button with custom font face provided by an XML attribute.
 */
public class FontFaceButton extends AppCompatButton
{
  private static final String FONT_FACE = "type_face";
  private static final String SCHEME = "http://schemas.android.com/apk/res-auto";
  /**
   * Shared by every instance of this class and keyed by the asset path from XML, so each font file
   * is loaded at most once and then reused.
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
  public FontFaceButton (Context context, AttributeSet attrs)
  {
    super(context, attrs);
    if(mTypefaces == null)
    {
      mTypefaces = new HashMap<String, Typeface>();
    }
    // Layout preview cannot load app assets, so styling stops here; the cache map above is still
    // created.
    if(isInEditMode())
    {
      return;
    }
    TypedArray typedArrayAttributes = context.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView);
    if(typedArrayAttributes != null)
    {
      // Read by raw namespace and name rather than from the typed array; when absent the value is
      // null and the default typeface stays.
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
            // A load failure is only logged and nothing is cached under that name, so the next
            // instance tries the same path again.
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
   * Instantiates a new font face button.
   * 
   * @param context the context
   */
  public FontFaceButton (Context context)
  {
    this(context, null);
  }
}
