/*
 * Plain mutable holder of three tag strings, filled in by the tag readers.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

/** The tags of a track shown in the track-info dialog; a missing tag is "". */
public class TrackInfo {
	public String artist = "", album = "", year = "";
}
