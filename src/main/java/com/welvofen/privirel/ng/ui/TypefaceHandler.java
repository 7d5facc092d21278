package com.welvofen.privirel.ng.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.welvofen.privirel.R;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import privirel.model.Utility;

/**
 * Process-wide cache of fonts loaded from assets, keyed by asset path.
 */
public class TypefaceHandler {

  private static TypefaceHandler instance = new TypefaceHandler();
  /**
   * Weak references let unused fonts be collected; a collected entry is loaded again on next
   * request.
   */
  private Map fonts = new HashMap<String, WeakReference<Typeface>>();
  private static final String TAG = TypefaceHandler.class.getSimpleName();

  private TypefaceHandler() {
  }

  public static TypefaceHandler get() {
    return instance;
  }

  /**
   * Create {@link Typeface} from attributes
   * @param context:      The context.
   * @param attrs:        The attributes of the XML tag that is inflating the text view.
   * @param defStyle:     An attribute in the current theme that contains a 
   *                      reference to a style resource that supplies default values for 
   *                      the view. Can be 0 to not look for defaults.
   * @param defStyleRes:  A resource identifier of a style resource that supplies default values 
   *                      for the view, used only if defStyleAttr is 0 or can not be 
   *                      found in the theme. Can be 0 to not look for defaults.
   * 
   * @return:             Returns {@link Typeface}, null when attributes are missing.
   */
  public static Typeface getCustomTypeface(Context context, AttributeSet attrs, int defStyle, int defStyleRes){        
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTypeface, defStyle, defStyleRes);
    // Indices follow the CustomTypeface styleable order: 0 family name, 1 style flags, 2 explicit
    // asset path.
    final String fontName = a.getString(2);
    int style = a.getInt(1, -1);
    final String customTypeface = a.getString(0);
    a.recycle();
    return TypefaceHandler.getCustomTypeface(context, fontName, customTypeface, style);
  }

  /**
   * Create {@link Typeface}
   * @param context:        The context.
   * @param typefaceName:   Asset path of the font file. Used as is when set.
   * @param customTypeface: Font family name. When typefaceName is not set, it is combined
   *                        with the style name into "fonts/&lt;family&gt;-&lt;style&gt;.ttf".
   * 
   * @param style:          Style flags based on {@link TextStyle}, -1 for none.
   *
   * @return:               Returns {@link Typeface}, null when attributes are missing.
   */
  public static Typeface getCustomTypeface(Context context, String typefaceName, String customTypeface, int style) {
    // An explicit asset path wins; the path is only built from family and style when both are
    // given, e.g. family "Foo" with style 4 becomes "fonts/Foo-Bold.ttf".
    if (typefaceName == null && customTypeface != null) {
      if (customTypeface != null && style > -1) {
        String styleName = TextStyle.getTextStyleName(style);
        typefaceName = String.format(Locale.US, "fonts/%s-%s.ttf", customTypeface, styleName);
      }
    }
    Typeface font = null;
    if (typefaceName != null) {
      // Loading failures are logged and turned into a null result instead of propagating.
      try {
        font = TypefaceHandler.get().getTypeface(typefaceName, context);    
      } catch (Exception e) {
        Utility.Log.e(TAG, "Failed to get typeface %s", e, new Object[]{typefaceName});
      }
    }
    return font;
  }

  public Typeface getTypeface(String typeface, Context context) {
    Reference<Typeface> cachedFont = (WeakReference)fonts.get(typeface);
    Typeface font = null;
    if (cachedFont == null) {
      font = null;
    } else {
      font = cachedFont.get();
    }

    if (font == null) {
      Utility.Log.v(TAG, "getTypeface: create font %s", typeface);
      font = Typeface.createFromAsset(context.getAssets(),typeface);
      if (font != null) {
        // A cleared weak entry is simply overwritten with the newly loaded font.
        fonts.put(typeface, new WeakReference(font));
      } else {
        Utility.Log.w(TAG, "getTypeface: could not create font %s from asset", typeface);
      }
    }
    return font;
  }
}
