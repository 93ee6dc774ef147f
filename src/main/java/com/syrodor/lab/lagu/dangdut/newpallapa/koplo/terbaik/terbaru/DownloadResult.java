package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.text.Html;

import java.util.Locale;

/**
 * A live stream's statistics, parsed from its status page. The page's body lists, comma-separated:
 * current listeners, stream status (0 = offline), peak listeners, maximum listeners, unique
 * listeners, bitrate in kbps and the song title (which may itself hold commas), e.g.
 * {@code <html><body>3,1,7,100,2,128,Artist - Song</body></html>}. Text in any other form gives
 * zeros and an empty song title.
 */
public class DownloadResult {
    /**
     * Built from null: all zeros, an empty song title and valid false.
     */
    private static final DownloadResult EMPTY = new DownloadResult(null);

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /** True when the text was a status page. */
    final boolean valid;

    public DownloadResult(String html) {
        int[] numbers = new int[6];
        String title = "";
        boolean parsed = false;

        if (html != null) {
            String text = html;
            String lower = html.toLowerCase(Locale.ROOT);
            // Tags are found ignoring case. Without both tags in order, the whole text is parsed.
            int start = lower.indexOf("<body>");
            int end = lower.indexOf("</body>");
            if ((start >= 0) && (end > start)) {
                text = html.substring(start + "<body>".length(), end);
            }
            // A limit of 7 keeps commas in the song title, e.g. "3,1,7,100,2,128,A, B" gives title
            // "A, B". Fewer than 7 fields is not a status page.
            String[] parts = text.trim().split(",", 7);
            if (parts.length == 7) {
                try {
                    for (int i = 0; i < 6; i++) {
                        numbers[i] = Integer.parseInt(parts[i].trim());
                    }
                    // Entities in the title are decoded, e.g. "&amp;" becomes "&".
                    title = Html.fromHtml(parts[6], Html.FROM_HTML_MODE_LEGACY).toString().trim();
                    parsed = true;
                } catch (NumberFormatException e) {
                    // Any non-number resets all six values to zero. The title stays "" and valid
                    // stays false.
                    numbers = new int[6];
                }
            }
        }

        currentListeners = numbers[0];
        status = numbers[1];
        peakListeners = numbers[2];
        maxListeners = numbers[3];
        uniqueListeners = numbers[4];
        bitrate = numbers[5];
        songTitle = title;
        valid = parsed;
    }

    /** The shared "no statistics" result; callers compare it by identity. */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /** The song playing, or "" when the page gives none. */
    public String getSongTitle() {
        return songTitle;
    }
}
