/*
 * Holds two patterns, one tested against a notification's title and one against its text. Each
 * pattern is either a raw regular expression or one built from a simpler wildcard syntax, which
 * can also carry a negation. fromBundle reads both patterns from extras and converts the simple
 * form. matchesTitle requires the whole title to match, while matchesText accepts a match anywhere
 * in any of the values it is given.
 */
package app.notification;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Pattern;

public class QueryFilter implements Parcelable {

    /**
     * Set only by a leading "!" in the simple syntax, so a raw regular expression is never
     * negated.
     */
    private boolean titleNegated = false;
    private boolean textNegated = false;

    private String titlePattern = ".*";
    private String textPattern = ".*";
    private boolean titleRegex;
    private boolean textRegex;

    /**
     * Only fromBundle calls this, and it replaces both patterns and both regex flags.
     */
    private QueryFilter() {
        titleRegex = true;
        textRegex = true;
    }

    /**
     * Simple syntax: a leading "!" negates the match, "/" separates alternatives, "*" means
     * any run of characters and "+" a run of at least one; every other character matches itself.
     * An all-lowercase alternative matches case-insensitively. For example, "!foo/Bar*" becomes
     * "(?i)\Qfoo\E|(?-i)\QBar\E.*\Q\E" with negation set.
     */
    public static QueryFilter fromBundle(Bundle extras) {
        QueryFilter filter = new QueryFilter();

        // With no filter extra, the simple pattern "*" is used. It converts to "(?i).*\Q\E", which
        // matches any text.
        filter.textPattern = extras.getString("com.zenrotro.notificationlistener.extra.TEXT_FILTER", "*");
        filter.textRegex = extras.getBoolean("com.zenrotro.notificationlistener.extra.TEXT_REGEX", false);

        if (!filter.textRegex) {
            if (filter.textPattern.startsWith("!")) {
                filter.textNegated = true;
                filter.textPattern = filter.textPattern.substring(1);
            }

            // The -1 limit keeps empty alternatives, so "foo/" yields "foo" and "". The empty
            // alternative matches the empty string, which makes find() succeed on any text.
            String[] chunks = filter.textPattern.split("/", -1);
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < chunks.length; j++) {
                // Java inline flags at the top level stay in effect across "|", so each
                // alternative sets its own flag: (?i) when it has no uppercase letters and (?-i)
                // otherwise. For example, in "foo/Bar", foo matches in any case and Bar matches
                // only exactly.
                if (chunks[j].equals(chunks[j].toLowerCase())) {
                    if (chunks[j].startsWith("*")) {
                        String tmp = chunks[j].substring(1);
                        sb.append("(?i)*").append(literal(tmp));
                    } else if (chunks[j].startsWith("+")) {
                        String tmp = chunks[j].substring(1);
                        sb.append("(?i)+").append(literal(tmp));
                    } else {
                        sb.append("(?i)").append(literal(chunks[j]));
                    }
                } else {
                    sb.append("(?-i)").append(literal(chunks[j]));
                }
                if (j != chunks.length - 1) {
                    sb.append("|");
                }
            }
            // Every "*" becomes ".*" and every "+" becomes ".+", including the ones inserted after
            // "(?i)".
            filter.textPattern = sb.toString().replaceAll("\\*", ".*").replaceAll("\\+", ".+");
        }

        // The title uses the same conversion as the text, but matchesTitle applies it with
        // String.matches. So "foo" only matches a title that is exactly foo in any case, where the
        // text filter would also accept "a foo b".
        filter.titleRegex = extras.getBoolean("com.zenrotro.notificationlistener.extra.TITLE_REGEX", false);
        filter.titlePattern = extras.getString("com.zenrotro.notificationlistener.extra.TITLE_FILTER", "*");

        if (!filter.titleRegex) {
            if (filter.titlePattern.startsWith("!")) {
                filter.titleNegated = true;
                filter.titlePattern = filter.titlePattern.substring(1);
            }

            String[] chunks = filter.titlePattern.split("/", -1);
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < chunks.length; j++) {
                if (chunks[j].equals(chunks[j].toLowerCase())) {
                    if (chunks[j].startsWith("*")) {
                        String tmp = chunks[j].substring(1);
                        sb.append("(?i)*").append(literal(tmp));
                    } else if (chunks[j].startsWith("+")) {
                        String tmp = chunks[j].substring(1);
                        sb.append("(?i)+").append(literal(tmp));
                    } else {
                        sb.append("(?i)").append(literal(chunks[j]));
                    }
                } else {
                    sb.append("(?-i)").append(literal(chunks[j]));
                }
                if (j != chunks.length - 1) {
                    sb.append("|");
                }
            }
            filter.titlePattern = sb.toString().replaceAll("\\*", ".*").replaceAll("\\+", ".+");
        }

        return filter;
    }

    /** Quotes a simple alternative so that only its "*" and "+" stay open for the wildcards. */
    private static String literal(String chunk) {
        // For example, "a+b" quotes to \Qa+b\E and becomes \Qa\E+\Qb\E. fromBundle's later
        // replaceAll then turns this into \Qa\E.+\Qb\E.
        return Pattern.quote(chunk).replace("*", "\\E*\\Q").replace("+", "\\E+\\Q");
    }

    /**
     * Null values are skipped. When sequences is null and every additional value is null, there is
     * nothing to test and the result counts as a match (true unless negated). Otherwise the
     * additional values are tried first, then the sequences, and the first find() hit returns
     * !textNegated; with no hit the result is textNegated. For example, with the pattern "foo"
     * negated, "a foo b" gives false and "bar" gives true.
     */
    public boolean matchesText(CharSequence[] sequences, CharSequence... additional) {
        Pattern pattern = Pattern.compile(textPattern);
        boolean candidate = textNegated;

        // true if there is a non-null string
        if (sequences == null) {
            boolean notNull = false;
            for (CharSequence s : additional) {
                if (s != null) {
                    notNull = true;
                    break;
                }
            }
            if (!notNull) {
                return !textNegated;
            }
        }
        if (additional.length > 0) {
            for (CharSequence value : additional) {
                if (value != null) {
                    if (pattern.matcher(value).find()) {
                        return !textNegated;
                    }
                }
            }
            // With no match, the result is textNegated, with or without additional values.
            candidate = textNegated;
        }
        if (sequences != null) {
            for (CharSequence sequence : sequences) {
                if (sequence != null) {
                    if (pattern.matcher(sequence).find()) {
                        return !textNegated;
                    }
                }
            }
        }
        return candidate;
    }

    /**
     * A null title counts as a match, so it passes an unnegated filter and fails a negated one.
     * Otherwise the whole-title match result is flipped by titleNegated.
     */
    public boolean matchesTitle(String text) {
        if (text == null) {
            return !titleNegated;
        }
        return text.matches(this.titlePattern) != titleNegated;
    }

    public static final Creator<QueryFilter> CREATOR = new Creator<QueryFilter>() {
        @Override
        public QueryFilter createFromParcel(Parcel source) {
            return new QueryFilter(source);
        }

        @Override
        public QueryFilter[] newArray(int size) {
            return new QueryFilter[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Stores the converted patterns rather than the simple syntax, so the Parcel constructor
     * restores a filter that is ready to match without converting again. The read order there must
     * match this write order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.titlePattern);
        dest.writeString(this.textPattern);
        dest.writeByte((byte) (this.titleRegex ? 1 : 0));
        dest.writeByte((byte) (this.textRegex ? 1 : 0));
        dest.writeByte((byte) (this.titleNegated ? 1 : 0));
        dest.writeByte((byte) (this.textNegated ? 1 : 0));
    }

    protected QueryFilter(Parcel in) {
        this.titlePattern = in.readString();
        this.textPattern = in.readString();
        this.titleRegex = in.readByte() != 0;
        this.textRegex = in.readByte() != 0;
        this.titleNegated = in.readByte() != 0;
        this.textNegated = in.readByte() != 0;
    }
}
