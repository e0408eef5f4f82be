/*
 * Wraps one AsyncTaskCompat run: the subclass's doInBackground runs on a worker, its result or
 * thrown exception comes back as a single Object, and onPostExecute routes it to onSuccess or
 * onError along with the same params.
 */
package lib.core.data.task;

import com.cynonex.EvSDK.common.os.AsyncTaskCompat;

/**
 * Loads something off the main thread, then hands the result (onSuccess) or the failure
 * (onError) back on it; one run at a time.
 */
public abstract class AsyncLoadTask<T> {
    private boolean running = false;

    protected abstract T doInBackground(Object... params) throws Exception;

    protected abstract void onSuccess(T result, Object... params);

    protected abstract void onError(Exception e, Object... params);

    public boolean isRunning() {
        return running;
    }

    public void execute(final Object... params) {
        running = true;
        new AsyncTaskCompat<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... ignored) {
                try {
                    return AsyncLoadTask.this.doInBackground(params);
                } catch (Exception e) {
                    // Returning the exception instead of throwing lets onPostExecute tell a
                    // failure apart by its type.
                    return e;
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void onPostExecute(Object result) {
                // Cleared before the callbacks, so isRunning already reads false inside onSuccess
                // and onError.
                running = false;
                if (result instanceof Exception) {
                    onError((Exception) result, params);
                } else {
                    onSuccess((T) result, params);
                }
            }
        }.executeParallely();
    }
}
