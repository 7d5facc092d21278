/*
 * Maps bit flags for text styles to font name parts, and builds the style part of a font file name
 * from a combination of flags, caching the result.
 */
package com.welvofen.privirel.ng.ui;

import android.util.SparseArray;

public enum TextStyle { 
  Regular(1, "Regular"), 
  Medium(2, "Medium"), 
  Bold(4, "Bold"), 
  Light(8, "Light"), 
  Thin(16, "XLight"),
  Ultra(32, "XLight"),
  ExtraBold(64, "Black"),
  Italic(128, "BookItalic");
  
  private final int attrValue;
  private final String typeName;
  
  private TextStyle(int attrValue, String typeName) {
    this.attrValue = attrValue;
    this.typeName = typeName;
  }
  
  private static final SparseArray styleNames = new SparseArray();
  
  /**
   * Returns the first constant, in declaration order, that shares any bit with attrValue, or null
   * if none does; for a single bit this is the constant with that value.
   */
  public static TextStyle getTextStyleByAttrValue(int attrValue) {
    TextStyle values[] = TextStyle.values();
    for (int i = 0; i < values.length; ++i) {
      TextStyle style = values[i];
      if ((style.attrValue & attrValue) != 0) {
        return style;
      }
    }
    return null;
  }
  
  /**
   * Walks the bits from the lowest up, clearing each set bit and appending its constant's name, so
   * 6 (Medium and Bold) gives MediumBold and 129 gives RegularBookItalic. Bits with no constant
   * add nothing, and results are cached per styleId in styleNames.
   */
  public static String getTextStyleName(final int styleId) {
    int styleAttrId = styleId;
    int currAttr = 1;
    String styleName = (String)styleNames.get(styleAttrId);
    if (styleName == null) {
      StringBuilder parsedStyleName = new StringBuilder();
      while (styleAttrId > 0) {
        if ((styleAttrId & currAttr) > 0) {
          styleAttrId &= ~currAttr;
          TextStyle style = TextStyle.getTextStyleByAttrValue(currAttr);
          if (style != null) {
            parsedStyleName.append(style.typeName);
          }
        }
        currAttr <<= 1;
      }
      styleName = parsedStyleName.toString();
      styleNames.put(styleId, styleName);
    }
    return styleName;
  }
  
  
}
