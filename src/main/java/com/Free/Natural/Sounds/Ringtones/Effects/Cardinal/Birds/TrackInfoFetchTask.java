package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.os.AsyncTask;

// The common base of the tasks that fetch a track's info for the info dialog. Each calls back
// from onPostExecute, which AsyncTask skips once the task is cancelled.
public abstract class TrackInfoFetchTask<Params> extends AsyncTask<Params, Void, Void> {
}
