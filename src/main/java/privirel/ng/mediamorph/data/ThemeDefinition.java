/*
 * Describes a named colour theme: a set of colour strings indexed by the Color enum, plus an
 * optional background image and logo. Instances are built in three ways: from a Parcel, from the
 * app's colour resources, or from fixed dark-palette values. Because they are Parcelable and
 * Serializable, they can be passed between Android components. The Parcel constructor must read
 * fields in exactly the order writeToParcel writes them, and getColor maps each Color constant to
 * one field.
 */
package privirel.ng.mediamorph.data;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.welvofen.privirel.R;

import java.io.Serializable;

import privirel.ng.hal.Link;

public class ThemeDefinition
	implements Parcelable, Serializable
{
	/**
	 * Keys for getColor; each constant maps to exactly one colour field.
	 */
	public enum Color {
		NEUTRAL,
		NEUTRAL_100,
		NEUTRAL_200,
		NEUTRAL_300,
		NEUTRAL_400,
		NEUTRAL_500,
		NEUTRAL_600,
		NEUTRAL_700,
		NEUTRAL_800,
		BUTTON,
		LINK
	}

	private String name;
	/**
	 * Colours are kept as strings such as "#17182C". Nothing here parses or validates them, so
	 * callers receive them exactly as stored.
	 */
	private String neutralColor;
	private String neutral100Color;
	private String neutral200Color;
	private String neutral300Color;
	private String neutral400Color;
	private String neutral500Color;
	private String neutral600Color;
	private String neutral700Color;
	private String neutral800Color;
	private String buttonColor;
	private String linkColor;

	private Logo backgroundImage;
	private Logo logo;

	/**
	 * Android uses this to rebuild instances from a Parcel through the protected constructor.
	 */
	public static final Creator<ThemeDefinition> CREATOR = new Creator<ThemeDefinition>() {

		@Override
		public ThemeDefinition createFromParcel( Parcel in ) {

			return new ThemeDefinition( in );
		}

		@Override
		public ThemeDefinition[] newArray( int size ) {

			return new ThemeDefinition[size];
		}
	};

	/**
	 * Needed for callers and for the factories below; all fields start out null.
	 */
	public ThemeDefinition() {

	}

	protected ThemeDefinition( Parcel in ) {

		// The order of these reads must match writeToParcel field for field, or every following
		// value is read into the wrong field.
		name = in.readString();
		neutralColor = in.readString();
		neutral100Color = in.readString();
		neutral200Color = in.readString();
		neutral300Color = in.readString();
		neutral400Color = in.readString();
		neutral500Color = in.readString();
		neutral600Color = in.readString();
		neutral700Color = in.readString();
		neutral800Color = in.readString();
		buttonColor = in.readString();
		linkColor = in.readString();
		backgroundImage = in.readParcelable( Link.class.getClassLoader() );
		logo = in.readParcelable( Logo.class.getClassLoader() );
	}

	public static ThemeDefinition createAppThemeBasedThemeDefinition( Context context ) {

		// A null context gives a null definition rather than an exception.
		if ( context == null ) {
			return null;
		}

		final Resources resources = context.getResources();

		ThemeDefinition themeDefinition = new ThemeDefinition();
		// Each colour is read from the app resources as an ARGB int and stored as eight-digit hex;
		// neutral800Color is not set, so getColor(NEUTRAL_800) returns null for this definition.
		themeDefinition.name = "app-theme-based-theme-definition";
		themeDefinition.neutralColor = toHexString( resources.getColor( R.color.neutral ) );
		themeDefinition.neutral100Color = toHexString( resources.getColor( R.color.neutral_100 ) );
		themeDefinition.neutral200Color = toHexString( resources.getColor( R.color.neutral_200 ) );
		themeDefinition.neutral300Color = toHexString( resources.getColor( R.color.neutral_300 ) );
		themeDefinition.neutral400Color = toHexString( resources.getColor( R.color.neutral_400 ) );
		themeDefinition.neutral500Color = toHexString( resources.getColor( R.color.neutral_500 ) );
		themeDefinition.neutral600Color = toHexString( resources.getColor( R.color.neutral_600 ) );
		themeDefinition.neutral700Color = toHexString( resources.getColor( R.color.neutral_700 ) );
		themeDefinition.buttonColor = toHexString( resources.getColor( R.color.primary_button_background ) );
		themeDefinition.linkColor = toHexString( resources.getColor( R.color.link_color ) );

		return themeDefinition;
	}

	public static ThemeDefinition createDarkThemeDefinition() {

		ThemeDefinition themeDefinition = new ThemeDefinition();
		// The dark palette uses six-digit "#RRGGBB" strings, unlike the eight-digit strings from
		// the resource-based factory; it also leaves neutral800Color null.
		themeDefinition.name = "app-theme-based-theme-definition";
		themeDefinition.neutralColor = "#101221";
		themeDefinition.neutral100Color = "#17182C";
		themeDefinition.neutral200Color = "#1B1D37";
		themeDefinition.neutral300Color = "#262D43";
		themeDefinition.neutral400Color = "#384056";
		themeDefinition.neutral500Color = "#7B859E";
		themeDefinition.neutral600Color = "#C9D3E5";
		themeDefinition.neutral700Color = "#F2F5FB";
		themeDefinition.buttonColor = "#006AED";
		themeDefinition.linkColor = "#96C5FF";

		return themeDefinition;
	}

	private static String toHexString( int color ) {

		// Formats the full 32-bit ARGB value as eight uppercase hex digits; for example 0xFF101221
		// becomes "#FF101221", with alpha first.
		return String.format( "#%08X", color );
	}

	@Override
	public int describeContents() {

		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags ) {

		// The write order here defines the Parcel layout that the Parcel constructor reads back.
		dest.writeString( name );
		dest.writeString( neutralColor );
		dest.writeString( neutral100Color );
		dest.writeString( neutral200Color );
		dest.writeString( neutral300Color );
		dest.writeString( neutral400Color );
		dest.writeString( neutral500Color );
		dest.writeString( neutral600Color );
		dest.writeString( neutral700Color );
		dest.writeString( neutral800Color );
		dest.writeString( buttonColor );
		dest.writeString( linkColor );
		dest.writeParcelable( backgroundImage, flags );
		dest.writeParcelable( logo, flags );
	}

	public Logo getBackgroundImage() {

		return backgroundImage;
	}

	public String getColor(Color color) {

		// Returns the stored string unchanged, which may be null for colours that were never set;
		// the default branch returns null as well.
		switch ( color ) {
			case NEUTRAL:
				return neutralColor;
			case NEUTRAL_100:
				return neutral100Color;
			case NEUTRAL_200:
				return neutral200Color;
			case NEUTRAL_300:
				return neutral300Color;
			case NEUTRAL_400:
				return neutral400Color;
			case NEUTRAL_500:
				return neutral500Color;
			case NEUTRAL_600:
				return neutral600Color;
			case NEUTRAL_700:
				return neutral700Color;
			case NEUTRAL_800:
				return neutral800Color;
			case BUTTON:
				return buttonColor;
			case LINK:
				return linkColor;
			default:
				return null;
		}
	}

	public Logo getLogo() {

		return logo;
	}

	public String getName() {

		return name;
	}
}
