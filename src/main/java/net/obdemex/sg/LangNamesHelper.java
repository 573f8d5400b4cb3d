/*
 * Finds a language's display name and flag drawable by building resource names from the code, so
 * "pt-BR" looks up lang_name_pt_br and flag_pt_br.
 */
package net.obdemex.sg;

import android.content.Context;
import android.widget.Button;

public final class LangNamesHelper {

	public static void setupLangButton(Button langButton, String lang, Context context) {
		langButton.setText(getLangName(lang, context));
		int flagDrawableId = getFlagDrawableId(lang, context);
		// getIdentifier returns 0 for a missing resource; then the button shows only text.
		if (flagDrawableId > 0) {
			langButton.setCompoundDrawablesWithIntrinsicBounds(flagDrawableId, 0, 0, 0);
		}
	}
	
	public static int getFlagDrawableId(String lang, Context context) {
		return context.getResources().getIdentifier(context.getApplicationInfo().packageName + ":drawable/flag_" + normalizeString(lang), null, null);
	}

	public static String getLangName(String lang, Context context) {
		int textId = context.getResources().getIdentifier(context.getApplicationInfo().packageName + ":string/lang_name_" + normalizeString(lang), null, null);
		// Falls back to the raw code, such as "pt-BR".
		return textId > 0 ? context.getResources().getString(textId) : lang;
	}
	
	private static String normalizeString(String s) {
		return s.replace('-', '_')
				.toLowerCase();
	}
	
}
