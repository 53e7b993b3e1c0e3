/*
 * Declares STREAM as the only play mode a list can have.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

/** How a list is played; stored by name, so valueOf throws if the stored string names no constant. */
public enum PlayMode {
	STREAM
}
