/*
 * Replaces typed smileys in text with emoji. init must run before getInstance returns anything
 * other than null. The constructor builds a lookup map and one alternation regex from SMILEYS.
 * addSmileySpans then walks the regex matches over the original text and replaces each one in a
 * copy.
 */
package com.bravilin.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows typed smileys in chat text as emoji, which the system font draws.
 */
public class SmileyParser {
    private static final String[][] SMILEYS = {
            {":-)", "\uD83D\uDE42"}, {":)", "\uD83D\uDE42"},
            {":-(", "\uD83D\uDE41"}, {":(", "\uD83D\uDE41"},
            {";-)", "\uD83D\uDE09"}, {";)", "\uD83D\uDE09"},
            {":-D", "\uD83D\uDE03"}, {":D", "\uD83D\uDE03"},
            {":-P", "\uD83D\uDE1B"}, {":P", "\uD83D\uDE1B"},
            {":-O", "\uD83D\uDE2E"}, {":'(", "\uD83D\uDE22"},
            {"<3", "\u2764\uFE0F"}
    };

    private static SmileyParser sInstance;

    private final Map<String, String> mEmojiBySmiley = new HashMap<>();
    private final Pattern mPattern;

    public static void init(Context context) {
        sInstance = new SmileyParser();
    }

    public static SmileyParser getInstance() {
        return sInstance;
    }

    private SmileyParser() {
        StringBuilder regex = new StringBuilder();
        for (String[] smiley : SMILEYS) {
            mEmojiBySmiley.put(smiley[0], smiley[1]);
            // Pattern.quote makes ")", "(" and similar characters literal instead of regex syntax.
            regex.append(regex.length() == 0 ? "" : "|").append(Pattern.quote(smiley[0]));
        }
        mPattern = Pattern.compile(regex.toString());
    }

    public CharSequence addSmileySpans(CharSequence text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Matcher matcher = mPattern.matcher(text);
        // The matcher walks the unchanged input while the builder grows or shrinks, so shift holds
        // the length change so far. For example, ":-)" (3 chars) replaced by a 2-char emoji leaves
        // shift at -1 for later matches.
        int shift = 0;
        while (matcher.find()) {
            String emoji = mEmojiBySmiley.get(matcher.group());
            builder.replace(matcher.start() + shift, matcher.end() + shift, emoji);
            shift += emoji.length() - matcher.group().length();
        }
        return builder;
    }
}
