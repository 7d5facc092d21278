/*
 * Frameless dialog that shows a title and a body, optionally with link rows or a button that opens
 * recordings. The factory methods put everything into the arguments bundle. onCreateView reads the
 * arguments back, inflates the layout named by "resource" and fills in the title, text and links.
 * The body is either a CharSequence or a string resource parsed as HTML with underlines stripped.
 * When neither is given, the text area is hidden and the layout's centered title, if it has one,
 * is used instead. The close and recordings buttons both route through onClick.
 */
package com.welvofen.privirel.ng.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.ActivityUtil;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ui.MainActivity;
import com.welvofen.privirel.ui.PrivirelApplication;

import privirel.ng.data.rapi.Recording;

public class InformationDialogFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * -1 until onCreateView reads the arguments. It stays -1 only when there are no arguments at
	 * all.
	 */
	private int resource = -1;
	/**
	 * Only createQuotaDialog stores the "recsbutton" flag, so every other dialog keeps this false.
	 */
	private boolean enableRecs = false;
	private String topic;
	private CharSequence text;
	/**
	 * -1 means no body resource. It is consulted only when text is null.
	 */
	private int textResId;

	//--------------------------------------------------------------------------------
	public static InformationDialogFragment createDialog(String topic, int textResourceId) {
		InformationDialogFragment idf = new InformationDialogFragment();
		// Passing null text makes getBaseBundle store textResourceId under "text_res_id".
		idf.setArguments(getBaseBundle(topic, null, textResourceId));
		return idf;
	}
	//--------------------------------------------------------------------------------
	public static InformationDialogFragment createDialog(String topic, CharSequence text) {
		InformationDialogFragment idf = new InformationDialogFragment();
		// If text is null here, getBaseBundle stores -1 as "text_res_id", and the dialog shows no
		// body and switches to the centered title.
		idf.setArguments(getBaseBundle(topic, text, -1));
		return idf;
	}
	//--------------------------------------------------------------------------------
	public static InformationDialogFragment createDialog(String topic, CharSequence text, int[] extraResources) {
		InformationDialogFragment idf = new InformationDialogFragment();
		Bundle args = getBaseBundle(topic, text, -1);
		// onCreateView adds one row under information_text_layout for each id, in array order.
		args.putIntArray("extra_resources", extraResources);
		idf.setArguments(args);
		// The extra resources must be string ids among PRIVIREL_TOS_SVOD, PRIVIREL_TOS and
		// PRIVIREL_PRIVACY. Any other id adds an empty, inert row.
		return idf;
	}
	//--------------------------------------------------------------------------------
	public static InformationDialogFragment createQuotaDialog(String topic, String text, boolean enableRecsButton) {
		InformationDialogFragment idf = new InformationDialogFragment();
		Bundle args = new Bundle();
		args.putString("topic", topic);
		// Stored as a String but read back with getCharSequence, which works because String is a
		// CharSequence. "text_res_id" is absent, so it reads as -1.
		args.putString("text", text);
		args.putInt("resource", R.layout.quota_dialog);
		args.putBoolean("recsbutton", enableRecsButton);
		idf.setArguments(args);
		return idf;
	}
	//--------------------------------------------------------------------------------
	private static Bundle getBaseBundle(String topic, CharSequence text, int textResId) {
		Bundle args = new Bundle();
		args.putString("topic", topic);
		args.putInt("resource", R.layout.information_dialog);
		// Exactly one of "text" or "text_res_id" is stored.
		if (text != null) {
			args.putCharSequence("text", text);
		} else {
			args.putInt("text_res_id", textResId);
		}
		return args;
	}
	//--------------------------------------------------------------------------------
	private static void openRecordingViewFromQuotaDialog(Recording rec, Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("goto_tab",3);
		intent.putExtra("coming_from_quota_dialog",true);
		// Sets a default folder of -10. A recording with a non-null folder id overrides it below.
		intent.putExtra("folder_id", -10L);
		// onClick, the only caller shown, passes null. The intent then carries just the tab, the
		// quota flag and the -10 folder id.
		if (rec != null) {
			intent.putExtra("program_id",rec.getProgramId());
			if (rec.getFolderId() != null) {
				intent.putExtra("folder_id", rec.getFolderId());
			}
		}
		context.startActivity(intent);
	}
	//--------------------------------------------------------------------------------
	@Override
	public void onClick(View v) {
		boolean dismissDialog = false;
		int id = v.getId();
		if (id == R.id.close_button) {
			dismissDialog = true;
		} else if (id == R.id.go_to_recs_button) {
			dismissDialog = true;
			// The intent is started from the application's current activity rather than from this
			// fragment's host.
			Activity activity = PrivirelApplication.getInstance().getCurrentActivity();
			openRecordingViewFromQuotaDialog(null, activity);
		}

		if (dismissDialog) {
			// Dismisses even when the host's state has already been saved. In that case, the
			// dismissal is not part of the saved state.
			dismissAllowingStateLoss();
		}
	}
	//--------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No frame, so the inflated layout supplies the whole dialog look, styled by
		// fragmentDialog.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fragmentDialog);
	}

	//--------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int[] extraResources = null;
		Bundle args = getArguments();
		if (args != null) {
			topic = args.getString("topic");
			text = args.getCharSequence("text", null);
			textResId = args.getInt("text_res_id", -1);
			// Every factory sets "resource". getInt would return 0 only if the key were missing,
			// so the -1 fallback below applies only when there are no arguments.
			resource = args.getInt("resource");
			// Checked with containsKey so the false default survives for dialogs that did not set
			// the flag.
			if (args.containsKey("recsbutton")) {
				enableRecs = args.getBoolean("recsbutton");
			}

			if (args.containsKey("extra_resources")) {
				extraResources = args.getIntArray("extra_resources");
			}
		}
		if (resource == -1) {
			resource = R.layout.information_dialog;
		}

		View root = inflater.inflate(resource, container, false);
		View close_button = root.findViewById(R.id.close_button);
		// close_button must exist in every layout used here, because it is not null-checked.
		// go_to_recs_button is optional.
		close_button.setOnClickListener(this);
		View recsButton = root.findViewById(R.id.go_to_recs_button);
		if (recsButton != null) {
			if (enableRecs) {
				recsButton.setOnClickListener(this);
			} else {
				recsButton.setVisibility(View.GONE);
			}
		}
		LinearLayout linksLayout = root.findViewById(R.id.information_text_layout);
		TextView title = root.findViewById(R.id.dialog_title);
		title.setText(topic);
		TextView textView = root.findViewById(R.id.text);
		// A CharSequence wins over a resource id when both would be present, although the
		// factories store only one.
		if (text != null || textResId != -1) {
			if (text != null) {
				textView.setText(text);
			} else {
				// The cast relies on Html.fromHtml returning a Spannable object so stripUnderline
				// can edit its spans.
				textView.setText(AppUtility.stripUnderline((Spannable)Html.fromHtml(getString(textResId))));
			}
			// Makes links inside the body text clickable.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			// No body was given. If the layout has a centered title, it is shown with the topic
			// and the normal title row is hidden.
			View scroll = root.findViewById(R.id.information_text_scroll);
			if (scroll != null) {
				scroll.setVisibility(View.GONE);
			}
			//centered option
			TextView centeredTitle = root.findViewById(R.id.centered_title);
			if (centeredTitle != null) {
				View dialogTitleLayout = root.findViewById(R.id.dialog_title_layout);
				if (dialogTitleLayout != null) {
					dialogTitleLayout.setVisibility(View.GONE);
				}
				centeredTitle.setVisibility(View.VISIBLE);
				centeredTitle.setText(topic);
			}
		}

		if (extraResources != null) {
			Resources r = getActivity().getResources();
			for (final int stringResource : extraResources) {
				LinearLayout.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// The 20 is raw pixels, so the gap varies with screen density.
				layoutParams.setMargins(0, 20, 0, 0);
				TextView link = new TextView(this.getActivity());
				link.setLayoutParams(layoutParams);
				// COMPLEX_UNIT_PX matches getDimension, which already returns pixels.
				link.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.text_size_medium));
				link.setTextColor(ContextCompat.getColorStateList(this.getContext(), R.color.about_tos_selector));
				link.setGravity(Gravity.CENTER_HORIZONTAL);
				// A null family name selects the default typeface, here in bold.
				link.setTypeface(Typeface.create((String)null, Typeface.BOLD));

				if (stringResource == R.string.PRIVIREL_TOS_SVOD) {
					link.setText(R.string.about_dialog_tos_svod);
					link.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ActivityUtil.openUrlToBrowser(getActivity(), getString(R.string.PRIVIREL_TOS_SVOD));
						}
					});
				} else if (stringResource == R.string.PRIVIREL_TOS) {
					link.setText(R.string.about_dialog_tos);
					link.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ActivityUtil.openUrlToBrowser(getActivity(), getString(R.string.PRIVIREL_TOS));
						}
					});
				} else if (stringResource == R.string.PRIVIREL_PRIVACY) {
					link.setText(R.string.about_dialog_privacy);
					// stringResource is captured by the lambda and equals PRIVIREL_PRIVACY in this
					// branch, so the link opens the same URL resource that the branch tested.
					link.setOnClickListener(v -> {
						ActivityUtil.openUrlToBrowser(getActivity(), getString(stringResource));
					});
				}
				// The row is added whether or not its id matched one of the three branches.
				linksLayout.addView(link);
			}
		}
		return root;
	}

	//--------------------------------------------------------------------------------
}
