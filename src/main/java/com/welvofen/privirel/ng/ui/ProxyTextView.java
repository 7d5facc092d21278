/*
 * Abstract AppCompatTextView base with only the three-argument constructor, so every subclass must
 * pass a default style attribute.
 */
package com.welvofen.privirel.ng.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public abstract class ProxyTextView extends AppCompatTextView {

	//-----------------------------------------------------------------------------------------
	public ProxyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

}
