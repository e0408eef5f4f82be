/*
 * Call bindActivity and setListener before execute. The activity is held only weakly, so the task
 * does not keep a closed screen alive. The background step queries the media store's DATA column,
 * newest first, and returns an empty list when the activity is gone or the query returns no
 * cursor. AsyncTask then passes the list to the listener on the main thread.
 */
package com.cynonex.duochang.phone.utils;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Finds the phone's photos (the media store's images, newest first) off the main thread and
 * hands their paths to the listener.
 */
public class LoadPhotosTask extends AsyncTask<Void, Void, ArrayList<String>> {

    public interface LoadListener {
        void onPhotosLoaded(ArrayList<String> imagePaths);
    }

    /**
     * Starts empty, so a task run without bindActivity returns an empty list.
     */
    private WeakReference<Activity> activityRef = new WeakReference<Activity>(null);
    private LoadListener listener = null;

    public void bindActivity(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }

    public void setListener(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ArrayList<String> doInBackground(Void... params) {
        ArrayList<String> paths = new ArrayList<String>();
        Activity activity = activityRef.get();
        if (activity == null) {
            return paths;
        }
        Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            // Cancellation is checked on every row, so reading stops part-way. Once cancelled,
            // AsyncTask skips onPostExecute, and the partial list is never delivered.
            while (cursor.moveToNext() && !isCancelled()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }
        return paths;
    }

    @Override
    protected void onPostExecute(ArrayList<String> paths) {
        // The listener may be unset, in which case the list is dropped.
        if (listener != null) {
            listener.onPhotosLoaded(paths);
        }
    }
}
