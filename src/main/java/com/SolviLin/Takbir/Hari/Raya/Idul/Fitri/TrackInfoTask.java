package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.os.AsyncTask;

/**
 * Base of the three fetches behind the track-info dialog (stream status, asset tags, URL tags).
 * The screens keep the running one in a raw field so they can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
