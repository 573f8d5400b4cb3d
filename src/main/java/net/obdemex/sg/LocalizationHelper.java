/*
 * Sets the UI locale from a language code and finds each language's localized strings and flag
 * drawables by building resource names from that code. The code is normalized, so "pt-BR" becomes
 * pt_br. The button setup methods combine the name lookup with a flag placed left of the text or a
 * boat flag above it.
 */
package net.obdemex.sg;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.widget.Button;

import java.util.Locale;

public final class LocalizationHelper {
	
	/**
	 * Changes the locale in this Resources' configuration in place. Strings loaded afterwards from
	 * it use lang. A code with a region, such as "pt-BR", gives that language and region.
	 */
	public static void setUILocale(String lang, Resources res) {
		Configuration conf = res.getConfiguration();
		// "pt-BR" splits into "pt" and "BR" and gives a language and a region. "en" stays one
		// part, and any part after the second is ignored.
		final String[] parts = lang.split("-");
		conf.locale = parts.length > 1 ? new Locale( parts[0], parts[1] ) : new Locale( lang );
		// Strings loaded from res after this call use the new locale.
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}

	public static String getLocalizedString(String textNonLocalizedId, String lang, Context context) {
		// For "lang_name" and "pt-BR" the key is lang_name_pt_br. If it is missing, the language
		// code itself is returned, not the id.
		int textId = context.getResources().getIdentifier(context.getApplicationInfo().packageName + ":string/" + textNonLocalizedId + "_" + normalizeString(lang), null, null);
		return textId > 0 ? context.getResources().getString(textId) : lang;
	}

	public static void setupLangButton(Button langButton, String lang, Context context) {
		langButton.setText(getLangName(lang, context));
		int flagDrawableId = getFlagDrawableId(lang, context);
		if (flagDrawableId > 0) {
			langButton.setCompoundDrawablesWithIntrinsicBounds(flagDrawableId, 0, 0, 0);
		}
	}

	public static void setupBoatLangButton(Button langButton, String lang, Context context) {
		langButton.setText(getLangName(lang, context));
		int flagDrawableId = getBoatFlagDrawableId(lang, context);
		if (flagDrawableId > 0) {
			// The second argument places the drawable above the text rather than to its left.
			langButton.setCompoundDrawablesWithIntrinsicBounds(0, flagDrawableId, 0, 0);
		}
	}
	
	/**
	 * Sets only the icon and leaves the button's text unchanged.
	 */
	public static void setupLangButtonIcon(Button langButton, String lang, Context context) {
		int flagDrawableId = getFlagDrawableId(lang, context);
		if (flagDrawableId > 0) {
			langButton.setCompoundDrawablesWithIntrinsicBounds(flagDrawableId, 0, 0, 0);
		}
	}
	
	public static int getFlagDrawableId(String lang, Context context) {
		return context.getResources().getIdentifier(context.getApplicationInfo().packageName + ":drawable/flag_" + normalizeString(lang), null, null);
	}

	public static int getBoatFlagDrawableId(String lang, Context context) {
		return context.getResources().getIdentifier(context.getApplicationInfo().packageName + ":drawable/boat_flag_" + normalizeString(lang), null, null);
	}
	
	public static String getLangName(String lang, Context context) {
		return getLocalizedString("lang_name", lang, context);
	}
	
	private static String normalizeString(String s) {
		return s.replace('-', '_')
				.toLowerCase();
	}
	
}
