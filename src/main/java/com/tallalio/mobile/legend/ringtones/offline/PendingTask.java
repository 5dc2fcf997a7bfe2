package com.tallalio.mobile.legend.ringtones.offline;

import android.os.AsyncTask;

/**
 * A track-info lookup that a screen keeps while it runs. Its result reaches the listener on the UI
 * thread; cancel(true) interrupts it, and AsyncTask then skips onPostExecute, so a cancelled
 * lookup delivers nothing.
 */
abstract class PendingTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
