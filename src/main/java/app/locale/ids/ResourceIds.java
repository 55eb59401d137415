package app.locale.ids;

/**
 * Resource IDs container class.
 */
public final class ResourceIds
{
	/**
	 * The two breadcrumb IDs are assigned in the static block below, while the menu IDs are
	 * initialised inline; both are fixed at class load.
	 */
	public static final int twofortyfouram_locale_breadcrumb_format;
	public static final int twofortyfouram_locale_breadcrumb_separator;

	public static final int twofortyfouram_locale_menu_dontsave = 2131625589;
	public static final int twofortyfouram_locale_menu_help = 2131625590;
	public static final int twofortyfouram_locale_menu_save = 2131625591;

	static
	{
		twofortyfouram_locale_breadcrumb_format = 2131625587;
		twofortyfouram_locale_breadcrumb_separator = 2131625588;
	}
}
