/*
 * Shows a cancelable list dialog of language codes passed in at creation, and hands the tapped
 * code to the host activity. Each row is labelled from a string resource named lang_name_ plus the
 * normalized code, with a flag drawable named flag_ plus the code when one exists. When no string
 * resource exists, the raw code is shown instead. Choosing a row dismisses the dialog before the
 * host is notified.
 */
package net.obdemex.sg.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.obdemex.sg.R;

public class LangSelectionDialogFragment extends DialogFragment {
	public static interface LangSelectionListener {
		void langSelected(String langCode);
	}

	/**
	 * The list is stored in the fragment arguments rather than a field, so it survives the
	 * fragment being recreated.
	 */
	public static LangSelectionDialogFragment newInstance(ArrayList<String> langlist) {
		LangSelectionDialogFragment f = new LangSelectionDialogFragment();
		Bundle args = new Bundle();
		args.putStringArrayList("langlist", langlist);
		f.setArguments(args);
		
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// This relies on the arguments set by newInstance; a fragment created any other way has no
		// arguments here.
		final List<String> langs = getArguments().getStringArrayList("langlist");
		ListAdapter langAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, android.R.id.text1, langs) {

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					TextView tv = ((TextView)v.findViewById(android.R.id.text1));
					
					// Resource names use underscores and lower case, so a code such as "pt-BR"
					// becomes "pt_br" and is looked up as lang_name_pt_br and flag_pt_br.
					String langForResources = langs.get(position);
					if(langForResources != null) {
						langForResources = langForResources.replace('-', '_');
						langForResources = langForResources.toLowerCase(Locale.ENGLISH);
					}

					// getIdentifier returns 0 when no resource matches, which is why only a
					// positive id counts as found.
					int textId = getContext().getResources().getIdentifier(getContext().getApplicationInfo().packageName + ":string/lang_name_" +
														langForResources, null, null);
					if(textId > 0) {
						tv.setText(textId);
					} else {
						tv.setText(langs.get(position));
					}
					
					int drawableId = getContext().getResources().getIdentifier(getContext().getApplicationInfo().packageName + ":drawable/flag_" +
														langForResources, null, null);
					if(drawableId > 0) {
						tv.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
					} else {
						// Recycled rows can carry an earlier flag, so the drawable is cleared
						// explicitly when none is found.
						tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
					
					// Converts 5 dp to pixels with rounding; at density 2.0 this is 10.5, which
					// truncates to 10.
					int dp5 = (int)(((getContext().getResources().getDisplayMetrics().density) * 5f) + 0.5f);
					tv.setCompoundDrawablePadding(dp5);
					
					return v;
				}
			
			};
		return new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
                )
                .setTitle(R.string.lang_dialog_title)
                .setAdapter(langAdapter, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                               dialog.dismiss();
                               // which is the clicked row's position, and it matches the index in
                               // langs because the adapter is built on the same list.
                               String lang = langs.get(which);
                               Activity activity = getActivity();
                               // If the host activity does not implement the listener, the
                               // selection is dropped silently.
                               if(activity instanceof LangSelectionListener) {
                               	((LangSelectionListener)activity).langSelected(lang);
                               }
                           }
                       }
                )
                .create();
	}
}
