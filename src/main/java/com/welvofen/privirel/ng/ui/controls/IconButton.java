/*
 * Builds a button as a LinearLayout holding a left icon, a label and a right icon from an inflated
 * layout. The constructor reads type, size, label, icons, the enabled flag and optional colors
 * from XML attributes, then picks a text style, padding and width from the size, a foreground
 * color from the type, and installs a ButtonBackgroundDrawable for the type as background. The
 * background follows pressed and enabled through drawable state, while the label and icon tint
 * switch between a normal and a disabled color in setEnabled and applyTheme.
 */
package com.welvofen.privirel.ng.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.view.ContextThemeWrapper;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.ThemeEvaluator;

import privirel.ng.mediamorph.data.ThemeDefinition;

public class IconButton extends LinearLayout {

    /**
     * Integer attribute values map to these constants by ordinal, so reordering them changes which
     * type an existing layout gets.
     */
    public enum ButtonType {
        PRIMARY, LINKBLUE, LIGHT, LIGHT_INVERSE, LINK
    }

    /**
     * Same ordinal mapping as ButtonType; each block variant shares text style and padding with
     * its plain size and differs only in matching the parent's width.
     */
    public enum ButtonSize {
        LARGE, REGULAR, SMALL, LARGE_BLOCK, BLOCK, SMALL_BLOCK
    }

    private final ImageView leftIcon;
    private final ImageView rightIcon;
    private final TextView textView;
    private final ButtonType type;
    /**
     * Color of the label and icons while enabled; foregroundDisabled replaces it while disabled.
     */
    private int foregroundColor;
    private int foregroundDisabled;
    private final ButtonBackgroundDrawable backgroundDrawable;

    public IconButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.setClickable(true);

        // Attributes are read by position in the IconButton styleable array, so these indices must
        // follow that array's order.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconButton, 0, 0);
        String text = a.getString(1);
        int leftIconResource = a.getResourceId(7, 0);
        int rightIconResource = a.getResourceId(8, 0);
        // The stored integer is used as an ordinal; a value outside the enum throws
        // ArrayIndexOutOfBoundsException.
        ButtonType type = ButtonType.values()[a.getInt(3, 0)];
        ButtonSize buttonSize = ButtonSize.values()[a.getInt(2, 0)];
        boolean enabled = a.getBoolean(0, true);
        // Calls super because the overridden setEnabled recolors the child views, which are not
        // inflated yet at this point.
        super.setEnabled(enabled);

        // The optional colors stay null when their attribute is absent, so the type's defaults
        // apply below.
        Integer primaryColor = null;
        if (a.hasValue(6)) {
            primaryColor = a.getInt(6, 0);
        }

        Integer linkColor = null;
        if (a.hasValue(5)) {
            linkColor = a.getInt(5, 0);
        }

        Integer keywordColor = null;
        if (a.hasValue(4)) {
            keywordColor = a.getInt(4, 0);
        }

        // Recycling returns the array to the system; no reads may follow it.
        a.recycle();

        int textAppearance = 0;
        switch (buttonSize) {
            case LARGE -> textAppearance = R.style.TextStyle_Button_L;
            case REGULAR -> textAppearance = R.style.TextStyle_Button_M;
            case SMALL -> textAppearance = R.style.TextStyle_Button_S;
            case LARGE_BLOCK -> textAppearance = R.style.TextStyle_Button_L;
            case BLOCK -> textAppearance = R.style.TextStyle_Button_M;
            case SMALL_BLOCK -> textAppearance = R.style.TextStyle_Button_S;
        }

        // The size's text style becomes the theme of this wrapper, so the inflated label and the
        // background drawable resolve their resources through it.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, textAppearance);
        LayoutInflater inflater = (LayoutInflater) wrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With attachToRoot true the layout is added to this view and the returned view is this
        // one, so the lookups search its children.
        View view = inflater.inflate(R.layout.icon_button_layout, this, true);
        leftIcon = view.findViewById(R.id.left_icon);
        rightIcon = view.findViewById(R.id.right_icon);
        textView = view.findViewById(R.id.button_text);

        this.type = type;

        // A zero resource hides the icon, so an unset icon attribute leaves that side empty.
        setLeftIconResource(leftIconResource);
        setRightIconResource(rightIconResource);
        setText(text);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        int foregroundColor = getResources().getColor(R.color.white);

        switch (this.type) {
            // keywordColor drives both the LIGHT label here and its border below; linkColor only
            // affects the LINK label.
            case PRIMARY, LINKBLUE, LIGHT_INVERSE -> foregroundColor = getResources().getColor(R.color.white);
            case LIGHT -> {
                if (keywordColor != null) {
                    foregroundColor = keywordColor;
                } else {
                    foregroundColor = getResources().getColor(R.color.neutral_700);
                }
            }
            case LINK -> {
                if (linkColor != null) {
                    foregroundColor = linkColor;
                } else {
                    foregroundColor = getResources().getColor(R.color.link_color);
                }
            }
        }

        this.foregroundColor = foregroundColor;
        foregroundDisabled = getResources().getColor(R.color.neutral_600);

        // Overrides are applied after construction: setPrimaryColor changes only the PRIMARY fill
        // and setLightButtonColor only the LIGHT border.
        backgroundDrawable = new ButtonBackgroundDrawable(wrapper, type);
        if (primaryColor != null) {
            backgroundDrawable.setPrimaryColor(primaryColor);
        }
        if (keywordColor != null) {
            backgroundDrawable.setLightButtonColor(keywordColor);
        }
        setBackground(backgroundDrawable);
        // Uses the enabled value set earlier, so a button declared disabled starts in the disabled
        // color.
        setForegroundColor(isEnabled() ? this.foregroundColor : foregroundDisabled);

        switch (buttonSize) {
            case LARGE, REGULAR, SMALL ->
                    setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            case LARGE_BLOCK, BLOCK, SMALL_BLOCK ->
                    setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        int paddingVertical = 0;
        int paddingHorizontal = 0;

        // Vertical and horizontal padding in dp per size; e.g. LARGE at density 2 gives 20 px top
        // and bottom and 60 px left and right, and the cast truncates fractional pixels.
        switch (buttonSize) {
            case LARGE -> {
                paddingVertical = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 10, wrapper.getResources().getDisplayMetrics()
                );
                paddingHorizontal = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 30, wrapper.getResources().getDisplayMetrics()
                );
            }
            case REGULAR -> {
                paddingVertical = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 10, wrapper.getResources().getDisplayMetrics()
                );
                paddingHorizontal = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 22, wrapper.getResources().getDisplayMetrics()
                );
            }
            case SMALL -> {
                paddingVertical = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 6, wrapper.getResources().getDisplayMetrics()
                );
                paddingHorizontal = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 14, wrapper.getResources().getDisplayMetrics()
                );
            }
            case LARGE_BLOCK -> {
                paddingVertical = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 10, wrapper.getResources().getDisplayMetrics()
                );
                paddingHorizontal = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 30, wrapper.getResources().getDisplayMetrics()
                );
            }
            case BLOCK -> {
                paddingVertical = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 10, wrapper.getResources().getDisplayMetrics()
                );
                paddingHorizontal = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 22, wrapper.getResources().getDisplayMetrics()
                );
            }
            case SMALL_BLOCK -> {
                paddingVertical = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 6, wrapper.getResources().getDisplayMetrics()
                );
                paddingHorizontal = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 14, wrapper.getResources().getDisplayMetrics()
                );
            }
        }

        setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
    }

    /**
     * SRC_IN keeps each icon's shape and alpha but replaces its colors with the given one.
     */
    private void setForegroundColor(int color) {
        textView.setTextColor(color);
        leftIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        rightIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Only LIGHT and LINK take their label color from the theme; other types keep theirs, and keys
     * the theme lacks leave current colors unchanged. The background is themed next, then the
     * color matching the current enabled state is reapplied.
     */
    public void applyTheme(ThemeEvaluator theme) {
        switch (type) {
            case PRIMARY, LINKBLUE, LIGHT_INVERSE -> { }
            case LIGHT -> {
                if (theme.hasColor(ThemeDefinition.Color.NEUTRAL_700)) {
                    foregroundColor = theme.getColor(ThemeDefinition.Color.NEUTRAL_700);
                }
            }
            case LINK -> {
                if (theme.hasColor(ThemeDefinition.Color.LINK)) {
                    foregroundColor = theme.getColor(ThemeDefinition.Color.LINK);
                }
            }
        }

        if (theme.hasColor(ThemeDefinition.Color.NEUTRAL_600)) {
            foregroundDisabled = theme.getColor(ThemeDefinition.Color.NEUTRAL_600);
        }

        backgroundDrawable.applyTheme(theme);
        setForegroundColor(isEnabled() ? foregroundColor : foregroundDisabled);
    }

    public Drawable getLeftIcon() {
        return leftIcon.getDrawable();
    }

    public Drawable getRightIcon() {
        return rightIcon.getDrawable();
    }

    /**
     * Reports this class and the label text so accessibility services announce the button by its
     * label.
     */
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(IconButton.class.getName());
        info.setText(textView.getText());
    }

    /**
     * The background follows through drawable state, which the framework refreshes when enabled
     * changes; here only the label and icons are recolored.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        setForegroundColor(enabled ? this.foregroundColor : foregroundDisabled);
    }

    /**
     * A null drawable hides the icon view so it takes no space; a non-null one shows it.
     */
    public void setLeftDrawableResource(@Nullable Drawable res) {
        leftIcon.setVisibility(res == null ? GONE : VISIBLE);
        leftIcon.setImageDrawable(res);
    }

    public void setLeftIconResource(@DrawableRes int res) {
        leftIcon.setVisibility(res == 0 ? GONE : VISIBLE);
        leftIcon.setImageResource(res);
    }

    public void setRightDrawableResource(@Nullable Drawable res) {
        rightIcon.setVisibility(res == null ? GONE : VISIBLE);
        rightIcon.setImageDrawable(res);
    }

    public void setRightIconResource(@DrawableRes int res) {
        rightIcon.setVisibility(res == 0 ? GONE : VISIBLE);
        rightIcon.setImageResource(res);
    }

    public void setText(@StringRes int resId) {
        textView.setText(resId);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    /**
     * Changes only the label; the next setEnabled or applyTheme call overwrites it with the stored
     * foreground color.
     */
    public void setTextColor(@ColorInt int color) {
        textView.setTextColor(color);
    }
}
