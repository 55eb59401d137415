/*
 * Lets the user edit a notification bundle section by section and hands the result to the plugin
 * base class, and on Android O and newer asks the user to pair a companion device first. setupView
 * builds or restores the builder, shows the section menu and, on first creation only, an info
 * dialog. Each picked section is pushed on the back stack as an editor fragment tagged with its
 * class name; closeSection writes that fragment's settings into the shared builder and pops it.
 * onResume and the info dialog's dismissal both call startAssociation, which runs the location
 * check, the progress dialog with its 30-second timeout and the device chooser. The single dialog
 * field holds whichever dialog is up at a time.
 */
package com.zenrotro.notificationlistener.ui;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.companion.AssociationRequest;
import android.companion.CompanionDeviceManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import app.notification.bundle.PostNotificationVerifier;
import app.notification.bundle.PostNotificationVerifier.NotificationBundle;

import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.ui.dialogs.ProgressAlertDialog;
import com.zenrotro.notificationlistener.ui.editor.ClickDataFragment;
import com.zenrotro.notificationlistener.ui.editor.ConfigApplier;
import com.zenrotro.notificationlistener.ui.editor.GeneralFragment;
import com.zenrotro.notificationlistener.ui.editor.GroupingFragment;
import com.zenrotro.notificationlistener.ui.editor.ImagesFragment;
import com.zenrotro.notificationlistener.ui.editor.LedFragment;
import com.zenrotro.notificationlistener.ui.editor.MenuFragment;
import com.zenrotro.notificationlistener.ui.editor.ProgressEditorFragment;
import com.zenrotro.notificationlistener.ui.editor.ReplyEditorFragment;
import com.zenrotro.notificationlistener.ui.editor.SectionMenuFragment;
import com.zenrotro.notificationlistener.ui.editor.SoundVibrateEditorFragment;
import com.zenrotro.notificationlistener.ui.editor.TextEditorFragment;
import com.zenrotro.notificationlistener.ui.editor.TimeEditorFragment;
import com.zenrotro.notificationlistener.ui.editor.VisibilityEditorFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FireNotificationActivity extends AbstractPluginActivity implements SectionMenuFragment.SectionListener,
		FragmentManager.OnBackStackChangedListener, MenuFragment.DataProvider,
		DialogInterface.OnDismissListener {
	/**
	 * The one notification bundle that every editor fragment reads and writes; it is also the
	 * source of the blurb, bundle and key lists.
	 */
	private NotificationBundle builder;
	/**
	 * Set only on Android O and newer, and only read inside startAssociation's matching version
	 * check.
	 */
	private CompanionDeviceManager companionManager;
	/**
	 * Holds the association timeout; removeCallbacksAndMessages(null) clears it when the
	 * association succeeds, fails or the activity is destroyed.
	 */
	private Handler handler;
	/**
	 * At most one dialog is tracked here, and startAssociation checks it first so that only one of
	 * them is up at a time.
	 */
	private AlertDialog dialog;

	public FireNotificationActivity() {
		// The verifier class is passed to the base class.
		super(PostNotificationVerifier.class);
	}

	/**
	 * Returns false when location mode is off and also when the LOCATION_MODE setting is missing,
	 * which is caught and only logged.
	 */
	private boolean isLocationEnabled() {
		boolean locationServicesEnabled = false;
		try {
			int locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
			locationServicesEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return locationServicesEnabled;
	}

	// Applies the open section's settings to the builder and returns to the section menu
	private void closeSection() {

		FragmentManager fragmentManager = getFragmentManager();

		if (fragmentManager.getBackStackEntryCount() > 0)
		{
			// The back stack entry name is the same key as the fragment tag, since
			// onSectionSelected passes one key to both replace and addToBackStack. That is how the
			// open editor is found here.
			FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);

			SectionMenuFragment menuFragment = (SectionMenuFragment)getFragmentManager().findFragmentByTag(SectionMenuFragment.TAG);
			// The fragment under that tag is cast to ConfigApplier, so every editor pushed by
			// onSectionSelected has to implement it.
			ConfigApplier fragment = (ConfigApplier)getFragmentManager().findFragmentByTag(entry.getName());
			if (fragment != null)
				fragment.applyTo(builder);

			// Sub-action 6 marks every entry in the section menu as checked, and any other
			// sub-action clears them all. This runs after applyTo, so it reflects the sub-action
			// the closing section may just have set.
			if (builder.getSubAction() == 6) {
				if (menuFragment != null)
					menuFragment.setAllChecked(true);
			}
			else {
				if (menuFragment != null)
					menuFragment.setAllChecked(false);
			}

			// The immediate pop runs before trySave reaches the base class, so the section menu is
			// back in place by the time the bundle is read.
			getFragmentManager().popBackStackImmediate();
		}
	}

	private void startAssociation() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (dialog != null && dialog.isShowing())
				return;
			// Association is requested only while there is no existing one; after a device is
			// paired, further resumes skip this whole block.
			if (companionManager.getAssociations().size() == 0) {
				// Before we start the association, we check if the location is enabled
				if (isLocationEnabled() == false) {
					// The OK button opens location settings. When the user returns, onResume calls
					// this method again and the location check runs anew.
					dialog = new AlertDialog.Builder(FireNotificationActivity.this)
							.setMessage(R.string.companion_location_message)
							.setTitle(R.string.companion_location_title)
							.setPositiveButton(android.R.string.ok, (d, which) -> {
								Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								try {
									// If no activity can take the settings intent, the exception
									// is swallowed and the dialog just closes.
									startActivity(i);
								}
								catch (Exception ignored) {}
							})
							.setNegativeButton(android.R.string.cancel, null)
							.create();
					dialog.show();
				} else {
					if (dialog != null && dialog.isShowing())
						dialog.dismiss();
					dialog = ProgressAlertDialog.show(FireNotificationActivity.this,
							FireNotificationActivity.this.getString(R.string.getting_devices),
							FireNotificationActivity.this.getString(R.string.wait_please),
							true, false);
					// After 30000 ms without a device callback, a failure toast is shown and the
					// activity is cancelled.
					handler.postDelayed(() -> {
						Toast.makeText(FireNotificationActivity.this, R.string.association_failed, Toast.LENGTH_SHORT).show();
						cancel();
					}, TimeUnit.SECONDS.toMillis(30));

					AssociationRequest request = new AssociationRequest.Builder()
							.setSingleDevice(false)
							.build();
					companionManager.associate(request, new CompanionDeviceManager.Callback() {
						@Override
						public void onDeviceFound(final IntentSender chooserLauncher) {
							handler.removeCallbacksAndMessages(null);
							if (dialog != null && dialog.isShowing())
								dialog.dismiss();
							try {
								// Request code 1 is the one onActivityResult checks to cancel when
								// the user backs out of the chooser.
								startIntentSenderForResult(chooserLauncher, 1,
										new Intent(), 0, 0, 0);
							}
							catch (Exception ignored) {}
						}

						@Override
						public void onFailure(final CharSequence error) {
							handler.removeCallbacksAndMessages(null);
							if (dialog != null && dialog.isShowing())
								dialog.dismiss();
							cancel();
						}
					}, null);
				}
			}
		}
	}

	private void showInfoDialog() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FireNotificationActivity.this);
		// Shown until the user ticks the box and presses OK; dismissing the dialog any other way
		// leaves the preference unset.
		if (preferences.getBoolean("dont_show_again_create_not", false) == false) {
			ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.MyCustomDialog);
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctw);
			LayoutInflater inflater = LayoutInflater.from(ctw);
			View dialogView = inflater.inflate(R.layout.dont_show_again, null);
			CheckBox checkBox = dialogView.findViewById(R.id.checkBox);
			((TextView)dialogView.findViewById(R.id.message)).setText(R.string.create_notification_info);
			dialogBuilder.setTitle(R.string.info_title).setView(dialogView)
					.setPositiveButton(android.R.string.ok, (d, which) -> {
						if (checkBox.isChecked()) {
							preferences.edit().putBoolean("dont_show_again_create_not", true).apply();
						}
					}).setOnDismissListener(FireNotificationActivity.this);
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			dialog = dialogBuilder.create();
			dialog.show();
		}
	}

	@Override
	protected String getBlurb() {
		// Sub-actions 1, 2, 3 and 5 put the bundle id into the blurb, and 6 uses only its label.
		// For example, sub-action 2 with id 7 formats blurb_post_notification_id with the
		// not_sub_update label and 7. Any other value gets the plain blurb with an empty label.
		switch(builder.getSubAction()) {
			case 1:
				return getString(R.string.blurb_post_notification_id, getString(R.string.not_sub_create), builder.getId());
			case 2:
				return getString(R.string.blurb_post_notification_id, getString(R.string.not_sub_update), builder.getId());
			case 3:
				return getString(R.string.blurb_post_notification_id, getString(R.string.not_sub_clone), builder.getId());
			case 5:
				return getString(R.string.blurb_post_notification_id, getString(R.string.not_sub_serialize), builder.getId());
			case 6:
				return getString(R.string.blurb_post_notification, getString(R.string.not_sub_deserialize));
			default:
				return getString(R.string.blurb_post_notification, "");
		}
	}

	@Override
	protected Bundle getBundle() {
		return builder.toBundle();
	}

	@Override
	protected List<String> getAdditionalKeys() {
		// Each entry is a variable name, a title and a description joined by newlines. The
		// description is left empty unless images are serialized.
		if (builder.getSubAction() == 5) {
			List<String> keys = new ArrayList<String>();
			if (builder.getSerializeImgs() == true)
				keys.add("%nlserial\n" + getString(R.string.nlserial_title) + "\n" +
						getString(R.string.nlserial_desc_file));
			else
				keys.add("%nlserial\n" + getString(R.string.nlserial_title) + "\n");
			return keys;
		}
		else if (builder.getSubAction() == 6) {
			List<String> keys = new ArrayList<String>();
			keys.add("%nlid\n" + getString(R.string.nlid_title) + "\n");
			return keys;
		}
		// Sub-actions other than 5 and 6 add no keys and give null rather than an empty list.
		return null;
	}

	@Override
	protected List<String> getBundleKeys() {
		// A new bundle is built here only to list its keys. The listed flags and control values
		// are dropped, and the rest keep the key set's iteration order.
		List<String> keys = new ArrayList<String>(builder.toBundle().keySet());
		List<String> realKeys = new ArrayList<String>();
		for(String k : keys) {
			if (k.equals("com.zenrotro.notificationlistner.extra.SUB_ACTION") ||
					k.equals("com.zenrotro.notificationlistner.extra.PERSISTENT") ||
					k.equals("com.zenrotro.notificationlistner.extra.ALERT_ONCE") ||
					k.equals("com.zenrotro.notificationlistner.extra.AUTO_CLEAR") ||
					k.equals("com.zenrotro.notificationlistner.extra.LOCAL_ONLY") ||
					k.equals("com.zenrotro.notificationlistner.extra.GROUP_SUMMARY") ||
					k.equals("com.zenrotro.notificationlistner.extra.PERSISTENT") ||
					k.equals("com.zenrotro.notificationlistner.extra.HTML") ||
					k.equals("com.zenrotro.notificationlistner.extra.PROGRESS_INDETERMINATE") ||
					k.equals("com.zenrotro.notificationlistner.extra.CHRONOMETER") ||
					k.equals("com.zenrotro.notificationlistner.extra.COUNT_DOWN") ||
					k.equals("com.zenrotro.notificationlistner.extra.MEDIA_STYLE") ||
					k.equals("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE") ||
					k.equals("com.zenrotro.notificationlistener.extra.OPERATION") ||
					k.equals("com.zenrotro.notificationlistner.extra.COLORIZED") ||
					k.equals("com.zenrotro.notificationlistner.extra.SERIALIZE_IMGS")) {
				continue;
			}
			realKeys.add(k);
		}
		return realKeys;
	}

	@Override
	protected int getTimeoutMs() {
		// Sub-actions 5 and 6 ask for a 30000 ms timeout. All other sub-actions return 0.
		if (builder.getSubAction() == 5 || builder.getSubAction() == 6) {
			return 30000;
		}
		return 0;
	}

	@Override
	protected void trySave() {
		// Runs first so that edits in a still-open section reach the builder before the base class
		// saves.
		closeSection();
		super.trySave();
	}

	@Override
	public boolean isValid() {
		// Rejects saving with a toast when the builder's action is not enabled.
		if (builder.isActionEnabled() == false) {
			Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent output) {
		// Only the device chooser is checked here. Any result other than OK, including a back
		// press, cancels the activity.
		if (requestCode == 1 && resultCode != RESULT_OK) {
			cancel();
		}
		super.onActivityResult(requestCode, resultCode, output);
	}

	@Override
	public void onBackPressed() {
		// With no section open, closeSection finds an empty back stack, so back does nothing here.
		closeSection();
	}

	@Override
	public void onBackStackChanged() {
		// Rebuilds the options menu so that inflateMenu can hide or restore the base menu as
		// sections open and close.
		invalidateOptionsMenu();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The pending association timeout would otherwise run against the destroyed activity.
		handler.removeCallbacksAndMessages(null);
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	@Override
	public void onDismiss(DialogInterface d) {
		// Cleared first so that startAssociation does not see a stale dialog and return early.
		dialog = null;
		// The info dialog dismissed by onDestroy lands here too; a destroyed activity starts nothing.
		if (!isDestroyed())
			startAssociation();
	}

	@Override
	protected void onResume() {
		super.onResume();

		startAssociation();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under the same key by setupView when the activity is recreated.
		outState.putParcelable("builder", builder);
	}

	@Override
	protected void setupView(Bundle savedState, Bundle argsBundle) {
		setContentView(R.layout.main_layout_notifications);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Fetched only where the companion device API exists; on older versions
			// startAssociation never touches it.
			companionManager = (CompanionDeviceManager) getSystemService(COMPANION_DEVICE_SERVICE);
		}
		// Handler() binds to the looper of the thread calling setupView, so the timeout runs on
		// that thread.
		handler = new Handler();

		getFragmentManager().addOnBackStackChangedListener(this);
		if (savedState == null) {

			// Only on first creation; a recreated activity skips the info dialog and restores the
			// builder instead.
			showInfoDialog();

			// A valid incoming bundle seeds the builder; otherwise it starts from defaults.
			if (validateBundle(argsBundle)) {
				builder = new PostNotificationVerifier.NotificationBundle(this, argsBundle);
			} else {
				builder = new PostNotificationVerifier.NotificationBundle(this);
			}

			SectionMenuFragment smf;
			if (builder.getSubAction() == 6) {
				// The flag passed to the section menu follows from whether sub-action is 6.
				smf = SectionMenuFragment.newInstance(true);
			} else {
				smf = SectionMenuFragment.newInstance(false);
			}
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.main_menu, smf, SectionMenuFragment.TAG);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.commit();
		} else {
			// The restored fragment manager brings back the section menu and any open editor, so
			// no transaction is needed here.
			builder = savedState.getParcelable("builder");
		}
	}

	@Override
	public NotificationBundle getData() {
		return builder;
	}

    @Override
    public void onSectionSelected(int section) {
	    FragmentTransaction ft = getFragmentManager().beginTransaction();
	    String key = null;
        // Section 6 has no case, and like any unknown number it returns through default without
        // committing the transaction.
        switch(section) {
	        case 1:
	            key = GeneralFragment.class.getName();
		        ft.replace(R.id.main_menu,
					        GeneralFragment.newInstance(builder),
					        key);
				break;
	        case 2:
		        key = TextEditorFragment.class.getName();
		        ft.replace(R.id.main_menu,
					        TextEditorFragment.newInstance(builder),
		                key);
				break;
	        case 3:
	            key = VisibilityEditorFragment.class.getName();
		        ft.replace(R.id.main_menu,
					        VisibilityEditorFragment.newInstance(builder),
					        key);
				break;
	        case 4:
		        key = TimeEditorFragment.class.getName();
		        ft.replace(R.id.main_menu,
					        TimeEditorFragment.newInstance(builder),
		                	key);
				break;
	        case 5:
		        key = SoundVibrateEditorFragment.class.getName();
		        ft.replace(R.id.main_menu,
					        SoundVibrateEditorFragment.newInstance(builder),
		                	key);
				break;
	        case 7:
		        key = GroupingFragment.class.getName();
		        ft.replace(R.id.main_menu,
					        GroupingFragment.newInstance(builder),
		                	key);
				break;
	        case 8:
		        key = LedFragment.class.getName();
		        ft.replace(R.id.main_menu,
					        LedFragment.newInstance(builder),
		                	key);
				break;
	        case 9:
		        key = ImagesFragment.class.getName();
		        ft.replace(R.id.main_menu,
					        ImagesFragment.newInstance(builder),
		                	key);
				break;
	        case 10:
		        key = ProgressEditorFragment.class.getName();
		        ft.replace(R.id.main_menu,
					        ProgressEditorFragment.newInstance(builder),
		                	key);
				break;
	        case 11:
		        key = ReplyEditorFragment.class.getName();
		        ft.replace(R.id.main_menu,
					        ReplyEditorFragment.newInstance(builder),
		                	key);
				break;
			case 12:
				key = MenuFragment.class.getName();
				ft.replace(R.id.main_menu,
						new MenuFragment(),
						key);
				break;
			case 13:
				key = ClickDataFragment.class.getName();
				ft.replace(R.id.main_menu,
						ClickDataFragment.newInstance(builder),
						key);
				break;
			default:
				return;
        }
	    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	    // The key becomes the back stack entry name that closeSection uses to find this fragment
	    // again.
	    ft.addToBackStack(key);
	    ft.commit();
	    invalidateOptionsMenu();
    }

	@Override
	protected void inflateMenu(Menu menu) {
		// While a section is open, the base class menu is not inflated at all.
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			return;
		}
		super.inflateMenu(menu);
	}
}
