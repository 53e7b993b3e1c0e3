/*
 * Parses a comma-separated stream status page into counters and a song title. parse is the only
 * code that fills an instance, and empty() hands out one shared all-zero instance with an empty
 * title.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

/**
 * A SHOUTcast v1 status line (the body of /7.html):
 * current listeners, status, peak, max, unique listeners, bitrate, song title.
 */
public class ShoutcastInfo {

	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	public int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	private String songTitle = "";

	public String getSongTitle() {
		return songTitle;
	}

	/** The one "no metadata" instance; callers compare against it by reference. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** Parses the page's body text; null when it is not a status line. */
	static ShoutcastInfo parse(String body) {
		String text = body;
		// Only the text between the body tags is kept; without a body tag, the whole text is
		// parsed.
		int start = text.toLowerCase().indexOf("<body>");
		if (start >= 0) {
			int end = text.toLowerCase().indexOf("</body>", start);
			text = text.substring(start + 6, end >= 0 ? end : text.length());
		}
		// The limit of 7 leaves commas inside the title: 12,1,40,100,9,128,Takbir, Live gives the
		// title Takbir, Live. Fewer than seven fields, or a non-number in the first six, gives
		// null.
		String[] parts = text.trim().split(",", 7);
		if (parts.length < 7) {
			return null;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(parts[0].trim());
			info.status = Integer.parseInt(parts[1].trim());
			info.peakListeners = Integer.parseInt(parts[2].trim());
			info.maxListeners = Integer.parseInt(parts[3].trim());
			info.uniqueListeners = Integer.parseInt(parts[4].trim());
			info.bitrate = Integer.parseInt(parts[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		info.songTitle = parts[6].trim();
		return info;
	}
}
