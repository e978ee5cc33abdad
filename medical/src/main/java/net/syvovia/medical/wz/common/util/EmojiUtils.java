/*
 * Turns emoji characters in text into fixed-size inline images for Android text. Each emoji string
 * is compiled into a literal regex and paired with a drawable resource in one static map when the
 * class loads. getSmiledText wraps the text in a Spannable, and addSmiles walks every map entry
 * and places an ImageSpan over each match. containsKey uses the same map to report whether a
 * string holds any known emoji. The map is filled once and is only read afterwards, so callers
 * need no setup before the first call.
 */
package net.syvovia.medical.wz.common.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ImageSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.syvovia.medical.wz.R;

/**
 * Stateless static helper: all its state lives in static fields that are set when the class is
 * initialised.
 */
public class EmojiUtils {

    /**
     * Code points above 0xFFFF, such as 0x1F600, do not fit in one char, so Character.toChars
     * returns a surrogate pair and each such string has length 2.
     */
    private static final String emoji_0000 = new String(Character.toChars(0x1F600));
    private static final String emoji_0001 = new String(Character.toChars(0x1F603));
    private static final String emoji_0002 = new String(Character.toChars(0x1F604));
    private static final String emoji_0003 = new String(Character.toChars(0x1F601));
    private static final String emoji_0004 = new String(Character.toChars(0x1F606));
    private static final String emoji_0005 = new String(Character.toChars(0x1F605));
    private static final String emoji_0006 = new String(Character.toChars(0x1F602));
    /**
     * Shares its code point with emoji_0006, as emoji_0009 does with emoji_0008 and emoji_0069
     * does with emoji_0003. Each still gets its own map entry because Pattern keys compare by
     * identity.
     */
    private static final String emoji_0007 = new String(Character.toChars(0x1F602));
    private static final String emoji_0008 = new String(Character.toChars(0x1F60A));
    private static final String emoji_0009 = new String(Character.toChars(0x1F60A));

    private static final String emoji_0010 = new String(Character.toChars(0x1F607));
    private static final String emoji_0013 = new String(Character.toChars(0x1F609));
    private static final String emoji_0014 = new String(Character.toChars(0x1F60C));
    private static final String emoji_0015 = new String(Character.toChars(0x1F60D));
    private static final String emoji_0016 = new String(Character.toChars(0x1F618));
    private static final String emoji_0017 = new String(Character.toChars(0x1F617));
    private static final String emoji_0018 = new String(Character.toChars(0x1F619));
    private static final String emoji_0019 = new String(Character.toChars(0x1F61A));
    private static final String emoji_0020 = new String(Character.toChars(0x1F60B));

    private static final String emoji_0021 = new String(Character.toChars(0x1F61C));

    private static final String emoji_0022 = new String(Character.toChars(0x1F61D));
    private static final String emoji_0023 = new String(Character.toChars(0x1F61B));
    private static final String emoji_0028 = new String(Character.toChars(0x1F60E));
    private static final String emoji_0030 = new String(Character.toChars(0x1F60F));
    private static final String emoji_0031 = new String(Character.toChars(0x1F612));
    private static final String emoji_0032 = new String(Character.toChars(0x1F61E));
    private static final String emoji_0033 = new String(Character.toChars(0x1F614));
    private static final String emoji_0034 = new String(Character.toChars(0x1F61F));
    private static final String emoji_0035 = new String(Character.toChars(0x1F615));
    private static final String emoji_0039 = new String(Character.toChars(0x1F623));
    private static final String emoji_0040 = new String(Character.toChars(0x1F616));
    private static final String emoji_0041 = new String(Character.toChars(0x1F62B));
    private static final String emoji_0042 = new String(Character.toChars(0x1F629));
    private static final String emoji_0043 = new String(Character.toChars(0x1F624));
    private static final String emoji_0044 = new String(Character.toChars(0x1F620));
    private static final String emoji_0045 = new String(Character.toChars(0x1F621));
    private static final String emoji_0046 = new String(Character.toChars(0x1F636));
    private static final String emoji_0047 = new String(Character.toChars(0x1F610));
    private static final String emoji_0048 = new String(Character.toChars(0x1F611));
    private static final String emoji_0049 = new String(Character.toChars(0x1F62F));
    private static final String emoji_0050 = new String(Character.toChars(0x1F626));
    private static final String emoji_0051 = new String(Character.toChars(0x1F627));
    private static final String emoji_0052 = new String(Character.toChars(0x1F62E));
    private static final String emoji_0054 = new String(Character.toChars(0x1F632));
    private static final String emoji_0055 = new String(Character.toChars(0x1F633));
    private static final String emoji_0056 = new String(Character.toChars(0x1F631));
    private static final String emoji_0057 = new String(Character.toChars(0x1F628));
    private static final String emoji_0058 = new String(Character.toChars(0x1F630));
    private static final String emoji_0059 = new String(Character.toChars(0x1F622));
    private static final String emoji_0060 = new String(Character.toChars(0x1F625));
    private static final String emoji_0062 = new String(Character.toChars(0x1F62D));
    private static final String emoji_0063 = new String(Character.toChars(0x1F613));
    private static final String emoji_0064 = new String(Character.toChars(0x1F62A));
    private static final String emoji_0065 = new String(Character.toChars(0x1F634));
    private static final String emoji_0069 = new String(Character.toChars(0x1F601));
    private static final String emoji_0073 = new String(Character.toChars(0x1F637));
    private static final String emoji_0075 = new String(Character.toChars(0x1F608));

    private static final String emoji_0076 = new String(Character.toChars(0x1F642));
    /**
     * Two chars, U+263A followed by U+FE0F, so this string contains emoji_0090 (the lone 0x263A);
     * addSmiles settles which span covers the overlap.
     */
    private static final String emoji_0077 = "\u263a\ufe0f";
    private static final String emoji_0078 = new String(Character.toChars(0x1F917));
    private static final String emoji_0079 = new String(Character.toChars(0x1F915));
    private static final String emoji_0080 = new String(Character.toChars(0x1F641));
    private static final String emoji_0081 = new String(Character.toChars(0x1F913));
    private static final String emoji_0082 = new String(Character.toChars(0x1F912));
    private static final String emoji_0083 = new String(Character.toChars(0x1F644));
    private static final String emoji_0084 = new String(Character.toChars(0x1F62C));
    private static final String emoji_0085 = new String(Character.toChars(0x1F914));
    private static final String emoji_0086 = new String(Character.toChars(0x1F635));
    private static final String emoji_0087 = new String(Character.toChars(0x1F910));
    private static final String emoji_0088 = new String(Character.toChars(0x1F643));
    private static final String emoji_0089 = new String(Character.toChars(0x1F911));
    /**
     * Below 0x10000, so toChars yields a single char here.
     */
    private static final String emoji_0090 = new String(Character.toChars(0x263A));

    /**
     * Pattern.quote makes the emoji a literal, so no char in it is read as regex syntax. The
     * compiled pattern becomes the key and the drawable id the value.
     */
    private static void addPattern(Map<Pattern, Integer> map, String smile, int resource) {
        map.put(Pattern.compile(Pattern.quote(smile)), resource);
    }

    /**
     * Shared factory that getSmiledText uses to build each Spannable.
     */
    private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();

    /**
     * HashMap gives no fixed iteration order, so addSmiles and containsKey visit the entries in an
     * unspecified order.
     */
    private static final Map<Pattern, Integer> emoticons = new HashMap<>();

    static {
        // In this block each drawable's suffix equals the constant's suffix, e.g. emoji_0015 shows
        // R.drawable.emoji_0015.
        addPattern(emoticons, emoji_0000, R.drawable.emoji_0000);
        addPattern(emoticons, emoji_0001, R.drawable.emoji_0001);
        addPattern(emoticons, emoji_0002, R.drawable.emoji_0002);
        addPattern(emoticons, emoji_0003, R.drawable.emoji_0003);
        addPattern(emoticons, emoji_0004, R.drawable.emoji_0004);
        addPattern(emoticons, emoji_0005, R.drawable.emoji_0005);
        addPattern(emoticons, emoji_0006, R.drawable.emoji_0006);
        addPattern(emoticons, emoji_0007, R.drawable.emoji_0007);
        addPattern(emoticons, emoji_0008, R.drawable.emoji_0008);
        addPattern(emoticons, emoji_0009, R.drawable.emoji_0009);
        addPattern(emoticons, emoji_0010, R.drawable.emoji_0010);
        addPattern(emoticons, emoji_0013, R.drawable.emoji_0013);
        addPattern(emoticons, emoji_0014, R.drawable.emoji_0014);
        addPattern(emoticons, emoji_0015, R.drawable.emoji_0015);
        addPattern(emoticons, emoji_0016, R.drawable.emoji_0016);
        addPattern(emoticons, emoji_0017, R.drawable.emoji_0017);
        addPattern(emoticons, emoji_0018, R.drawable.emoji_0018);
        addPattern(emoticons, emoji_0019, R.drawable.emoji_0019);
        addPattern(emoticons, emoji_0020, R.drawable.emoji_0020);
        addPattern(emoticons, emoji_0021, R.drawable.emoji_0021);
        addPattern(emoticons, emoji_0022, R.drawable.emoji_0022);
        addPattern(emoticons, emoji_0023, R.drawable.emoji_0023);
        addPattern(emoticons, emoji_0028, R.drawable.emoji_0028);
        addPattern(emoticons, emoji_0030, R.drawable.emoji_0030);
        addPattern(emoticons, emoji_0031, R.drawable.emoji_0031);
        addPattern(emoticons, emoji_0032, R.drawable.emoji_0032);
        addPattern(emoticons, emoji_0033, R.drawable.emoji_0033);
        addPattern(emoticons, emoji_0034, R.drawable.emoji_0034);
        addPattern(emoticons, emoji_0035, R.drawable.emoji_0035);
        addPattern(emoticons, emoji_0039, R.drawable.emoji_0039);
        addPattern(emoticons, emoji_0040, R.drawable.emoji_0040);
        addPattern(emoticons, emoji_0041, R.drawable.emoji_0041);
        addPattern(emoticons, emoji_0042, R.drawable.emoji_0042);
        addPattern(emoticons, emoji_0043, R.drawable.emoji_0043);
        addPattern(emoticons, emoji_0044, R.drawable.emoji_0044);
        addPattern(emoticons, emoji_0045, R.drawable.emoji_0045);
        addPattern(emoticons, emoji_0046, R.drawable.emoji_0046);
        addPattern(emoticons, emoji_0047, R.drawable.emoji_0047);
        addPattern(emoticons, emoji_0048, R.drawable.emoji_0048);
        addPattern(emoticons, emoji_0049, R.drawable.emoji_0049);
        addPattern(emoticons, emoji_0050, R.drawable.emoji_0050);
        addPattern(emoticons, emoji_0051, R.drawable.emoji_0051);
        addPattern(emoticons, emoji_0052, R.drawable.emoji_0052);
        addPattern(emoticons, emoji_0054, R.drawable.emoji_0054);
        addPattern(emoticons, emoji_0055, R.drawable.emoji_0055);

        addPattern(emoticons, emoji_0056, R.drawable.emoji_0056);
        addPattern(emoticons, emoji_0057, R.drawable.emoji_0057);
        addPattern(emoticons, emoji_0058, R.drawable.emoji_0058);
        addPattern(emoticons, emoji_0059, R.drawable.emoji_0059);
        addPattern(emoticons, emoji_0060, R.drawable.emoji_0060);
        addPattern(emoticons, emoji_0062, R.drawable.emoji_0062);
        addPattern(emoticons, emoji_0063, R.drawable.emoji_0063);
        addPattern(emoticons, emoji_0064, R.drawable.emoji_0064);
        addPattern(emoticons, emoji_0065, R.drawable.emoji_0065);
        addPattern(emoticons, emoji_0069, R.drawable.emoji_0069);
        addPattern(emoticons, emoji_0073, R.drawable.emoji_0073);
        addPattern(emoticons, emoji_0075, R.drawable.emoji_0075);

        // From here most entries reuse another drawable: emoji_0076 shows R.drawable.emoji_0001
        // and emoji_0079 shows emoji_0075, while emoji_0078, emoji_0088 and emoji_0089 keep their
        // own.
        addPattern(emoticons, emoji_0076, R.drawable.emoji_0001);
        addPattern(emoticons, emoji_0077, R.drawable.emoji_0008);
        addPattern(emoticons, emoji_0078, R.drawable.emoji_0078);
        addPattern(emoticons, emoji_0079, R.drawable.emoji_0075);
        addPattern(emoticons, emoji_0080, R.drawable.emoji_0038);
        addPattern(emoticons, emoji_0081, R.drawable.emoji_0027);
        addPattern(emoticons, emoji_0082, R.drawable.emoji_0074);
        addPattern(emoticons, emoji_0083, R.drawable.emoji_0066);
        addPattern(emoticons, emoji_0084, R.drawable.emoji_0069);
        addPattern(emoticons, emoji_0085, R.drawable.emoji_0067);
        addPattern(emoticons, emoji_0086, R.drawable.emoji_0054);
        addPattern(emoticons, emoji_0087, R.drawable.emoji_0070);
        addPattern(emoticons, emoji_0088, R.drawable.emoji_0088);
        addPattern(emoticons, emoji_0089, R.drawable.emoji_0089);
        // Maps to emoji_0008 like emoji_0077 does, so the same image shows whichever of the two
        // overlapping spans is kept.
        addPattern(emoticons, emoji_0090, R.drawable.emoji_0008);
    }

    /**
     * Adds smiles to the given Spannable.
     */
    private static void addSmiles(Context context, Spannable spannable) {
        // Each entry is matched against the whole text in turn, so one char range can be hit by
        // several entries; the span checks below decide which entry keeps it.
        for (Map.Entry<Pattern, Integer> entry : emoticons.entrySet()) {
            Matcher matcher = entry.getKey().matcher(spannable);
            // find() moves left to right through non-overlapping matches, so repeated emoji each
            // get their own span.
            while (matcher.find()) {
                boolean set = true;
                // ImageSpans lying inside the match are removed so the new span replaces them. If
                // a found span reaches outside the match, set becomes false and the match is
                // skipped. Example: text 263A FE0F with a two-char span already at 0..2. The
                // one-char emoji_0090 match at 0..1 finds a span ending at 2, so it is skipped. In
                // the opposite order, the 0..1 span lies inside 0..2 and is replaced.
                for (ImageSpan span : spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class))
                    if (spannable.getSpanStart(span) >= matcher.start() && spannable.getSpanEnd(span) <= matcher.end())
                        spannable.removeSpan(span);
                    else {
                        set = false;
                        break;
                    }
                // A span with exactly the match's range counts as inside, so when two entries
                // match the same text, the one visited later replaces the earlier.
                if (set) {
                    // Resolved from the entry's resource id once for each match.
                    Drawable drawable = context.getDrawable(entry.getValue());
                    // Bounds are fixed at 60 by 60 pixels whatever the text size. A drawable's
                    // bounds start empty, so without this call the span would draw nothing.
                    if (drawable != null)
                        drawable.setBounds(0, 0, 60, 60);
                    // ALIGN_BOTTOM lines the image up with the bottom of the line.
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the
                    // span.
                    spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    /**
     * Wraps text in a Spannable from the shared factory, then adds image spans over every known
     * emoji and returns the result.
     */
    public static Spannable getSmiledText(Context context, CharSequence text) {
        Spannable spannable = spannableFactory.newSpannable(text);
        addSmiles(context, spannable);
        return spannable;
    }

    /**
     * Returns true if key contains at least one known emoji anywhere, because find() searches
     * rather than matching the whole string. For example, "ok" followed by 0x1F600 returns true.
     * An empty key matches nothing and returns false.
     */
    public static boolean containsKey(String key) {
        boolean b = false;

        for (Map.Entry<Pattern, Integer> entry : emoticons.entrySet()) {
            Matcher matcher = entry.getKey().matcher(key);
            // Stops at the first matching entry; which entry that is does not change the result.
            if (matcher.find()) {
                b = true;
                break;
            }
        }

        return b;
    }
}
