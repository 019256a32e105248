package com.teltanor.rsswidget;

import android.app.Activity;
import android.widget.Toast;

import com.teltanor.rsswidget.utils.AppLog;

/**
 * Common base of the app's screens: toasts, aborting, and work off the UI thread.
 */
public abstract class BaseActivity extends Activity {

    private String TAG = BaseActivity.class.getSimpleName();

    /**
     * Called back on the UI thread once work handed to runOnNonUiThread is done.
     */
    public interface CallbackFromNonUiThread {
        /**
         * @param id id of the thread that ran the work
         */
        void onDone(long id);
    }

    /**
     * Sets the tag of this screen's log lines.
     */
    protected void setTag(String tag) {
        this.TAG = tag;
    }

    public MyApplication getMyApplication() {
        return (MyApplication) getApplication();
    }

    public void toast(int resId) {
        toast(getString(resId));
    }

    public void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Tells why and ends the screen with RESULT_CANCELED.
     */
    public void abortActivity(String reason) {
        AppLog.error(TAG, String.format("Aborting: %s", reason));
        toast(reason);
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Runs the work on a new thread, then calls back on the UI thread.
     */
    public void runOnNonUiThread(final Runnable work, final CallbackFromNonUiThread callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                work.run();
                final long id = Thread.currentThread().getId();
                AppLog.debug(TAG, String.format("Work done on thread %d", id));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDone(id);
                    }
                });
            }
        }).start();
    }
}
