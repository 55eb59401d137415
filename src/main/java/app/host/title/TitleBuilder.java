package app.host.title;

import android.content.Context;
import android.content.Intent;

import app.locale.ids.ResourceIds;

/**
 * The Locale breadcrumb: the host's breadcrumb, the separator and the current screen's name.
 */
public final class TitleBuilder {

    public static String build(Context context, Intent intent, String current) {
        String breadcrumb = intent.getStringExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB");
        if (breadcrumb == null) return current;
        return context.getString(ResourceIds.twofortyfouram_locale_breadcrumb_format, breadcrumb,
                context.getString(ResourceIds.twofortyfouram_locale_breadcrumb_separator), current);
    }
}
