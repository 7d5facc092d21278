/*
 * Hosts one of three screens (settings, bulletins or reminders) in a single fragment container.
 * The static factory methods build launch intents that carry a DialogType extra, and for bulletins
 * also the collection and an optional selected id. onCreate reads the type back, builds the
 * matching fragment and title, applies the title to the action bar and commits the fragment. With
 * no type extra, or a type not handled here, the container stays empty and the action bar title is
 * left as it was.
 */
package com.welvofen.privirel.ng.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.ActionBar;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.frontpage.content.BulletinsFragment;
import com.welvofen.privirel.ng.ui.reminder.ReminderFragment;
import com.welvofen.privirel.ui.BaseActivity;
import com.welvofen.privirel.ui.BaseDialogFragment;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.BulletinCollectionBlock;

public class GenericDialogFragmentActivity extends BaseActivity {

	/**
	 * BundleKeys.
	 */
	private static final String KEY_DIALOG_TYPE = "key_dialog_type";
	/**
	 * Read back in onCreate with getSerializableExtra and cast to BulletinCollectionBlock.
	 */
	private static final String KEY_BULLETINS_CONTENT = "key_bulletins_content";
	/**
	 * Optional. When it is absent, getStringExtra returns null and BulletinsFragment.newInstance
	 * receives null.
	 */
	private static final String KEY_BULLETIN_ID = "key_bulletin_id";

	/**
	 * Travels as a Serializable extra. onCreate compares it with ==, which holds after
	 * deserialization because an enum constant always deserializes to the same instance.
	 */
	private enum DialogType {
		Settings,
		Bulletins,
		Reminders,
	}

	//-----------------------------------------------------------------------------------------
	public static Intent getSettings(Context context) {
		Intent i = new Intent(context, GenericDialogFragmentActivity.class);
		i.putExtra(KEY_DIALOG_TYPE, DialogType.Settings);
		return i;
	}
	//-----------------------------------------------------------------------------------------
	public static Intent getBulletins(String selectedBulletinId, BulletinCollectionBlock bulletinCollection, Context context) {
		Intent i = new Intent(context, GenericDialogFragmentActivity.class);
		i.putExtra(KEY_DIALOG_TYPE, DialogType.Bulletins);
		i.putExtra(KEY_BULLETINS_CONTENT, bulletinCollection);
		// A null id is simply not stored, so the reading side sees the same null it would have
		// received.
		if (selectedBulletinId != null) {
			i.putExtra(KEY_BULLETIN_ID, selectedBulletinId);
		}
		return i;
	}
	//-----------------------------------------------------------------------------------------
	public static Intent getReminders(Context context) {
		Intent i = new Intent(context, GenericDialogFragmentActivity.class);
		i.putExtra(KEY_DIALOG_TYPE, DialogType.Reminders);
		return i;
	}
	//-----------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_fragment_container);

		hideSearchBar();

		BaseDialogFragment fragment = null;
		// -1 marks "no resource title". The later check is titleRes > 0 because valid resource ids
		// are positive. titleStr is used only when no resource title was chosen.
		int titleRes = -1;
		String titleStr = null;

		// Without this extra, fragment stays null and nothing is committed below.
		if (getIntent().hasExtra(KEY_DIALOG_TYPE)) {
			DialogType dialogType = (DialogType)getIntent().getSerializableExtra(KEY_DIALOG_TYPE);
			if (dialogType == DialogType.Settings) {
				fragment = new SettingsFragment();
				titleRes = R.string.settings_title;
			} else if (dialogType == DialogType.Bulletins) {
				BulletinCollectionBlock bulletinCollectionBlock = (BulletinCollectionBlock)getIntent().getSerializableExtra(KEY_BULLETINS_CONTENT);
				fragment = BulletinsFragment.newInstance(getIntent().getStringExtra(KEY_BULLETIN_ID), bulletinCollectionBlock);
				// A missing block or an empty title falls back to the generic news title. For
				// example, a block titled "" gets fp_news_title, while a block titled "Sports"
				// shows "Sports".
				if (bulletinCollectionBlock == null || Utility.isEmpty(bulletinCollectionBlock.getTitle())) {
					titleRes = R.string.fp_news_title;
				} else {
					titleStr = bulletinCollectionBlock.getTitle();
				}
			} else if (dialogType == DialogType.Reminders) {
				fragment = new ReminderFragment();
				titleRes = R.string.reminder_list_title;
			}
		}

		// The action bar can be null when the theme provides none, so the title is then skipped.
		// Custom display is turned off so that the plain title set here is what shows.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(false);
			if (titleRes > 0) {
				actionBar.setTitle(titleRes);
			} else if (titleStr != null) {
				actionBar.setTitle(titleStr);
			}
		}

		// replace() leaves only this fragment in fragment_container.
		if (fragment != null) {
			getSupportFragmentManager()
              .beginTransaction()
              .replace(R.id.fragment_container, fragment)
              .commit();
		}
	}

	//-----------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//don't add any
		return true;
	}
	//-----------------------------------------------------------------------------------------

}
