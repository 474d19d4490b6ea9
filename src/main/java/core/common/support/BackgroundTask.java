package core.common.support;

import android.os.AsyncTask;

/**
 * The background task the screens subclass: work in doInBackground, results on the main thread.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
