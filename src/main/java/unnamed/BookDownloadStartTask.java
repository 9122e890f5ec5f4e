package unnamed;

import android.os.AsyncTask;

import com.belroto.meb.ASKActivity;

import org.json.JSONObject;

/**
 * Posts one api call (api, method, data) to the url given to execute, off the UI thread, and hands
 * the reply body to caller.onApiResult(key, body) on the UI thread, with the very key it was
 * given ("" when the call failed).
 */
public final class BookDownloadStartTask extends AsyncTask<String, Integer, String> {
    private final String key;
    private final String api;
    private final String method;
    private final JSONObject data;
    private final ASKActivity caller;
    /** The caller finishes once it has the result. */
    private final boolean finishWhenDone;
    private final int timeoutMs;

    public BookDownloadStartTask(String key, String api, String method, JSONObject data, ASKActivity caller, boolean finishWhenDone) {
        this(key, api, method, data, caller, finishWhenDone, 6000);
    }

    public BookDownloadStartTask(String key, String api, String method, JSONObject data, ASKActivity caller, boolean finishWhenDone, int timeoutMs) {
        this.key = key;
        this.api = api;
        this.method = method;
        this.data = data;
        this.caller = caller;
        this.finishWhenDone = finishWhenDone;
        this.timeoutMs = timeoutMs;
    }

    @Override
    protected String doInBackground(String... urls) {
        return caller.postForm(urls[0], api, method, data, timeoutMs);
    }

    @Override
    protected void onPostExecute(String body) {
        caller.onApiResult(key, body);
        if (finishWhenDone) {
            caller.finish();
        }
    }
}
