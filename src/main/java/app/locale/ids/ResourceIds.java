/*
 * Holds the plug-in's string resource IDs as int constants taken from the generated R class. Two
 * are assigned in the static initializer and three inline, and both happen when the class is
 * initialized.
 */
package app.locale.ids;

import com.zenrotro.notificationlistener.R;

/**
 * Resource IDs container class.
 */
public final class ResourceIds
{
	public static final int twofortyfouram_locale_breadcrumb_format;
	public static final int twofortyfouram_locale_breadcrumb_separator;

	public static final int twofortyfouram_locale_menu_dontsave = R.string.twofortyfouram_locale_menu_dontsave;
	public static final int twofortyfouram_locale_menu_help = R.string.twofortyfouram_locale_menu_help;
	public static final int twofortyfouram_locale_menu_save = R.string.twofortyfouram_locale_menu_save;

	/**
	 * Both breadcrumb constants must be assigned here, because a blank final static field has to
	 * be set exactly once during class initialization.
	 */
	static
	{
		twofortyfouram_locale_breadcrumb_format = R.string.twofortyfouram_locale_breadcrumb_format;
		twofortyfouram_locale_breadcrumb_separator = R.string.twofortyfouram_locale_breadcrumb_separator;
	}
}
