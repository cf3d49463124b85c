package app.contract;

import android.content.Context;
import android.content.Intent;

public abstract class ActivityResultContract<I, O> {
    /**
     * Wraps a result that is available without launching an Activity.
     */
    public static final class Result<T> {
        /**
         * Set once in the constructor and may hold null, so a Result holding null is different
         * from a null Result.
         */
        private final T mValue;

        public Result(T value) {
            mValue = value;
        }

        /**
         * Returns the wrapped value
         */
        public final T getValue() {
            return mValue;
        }
    }

    /**
     * Creates the intent used to start an Activity for result.
     *
     * @param context {@link Context} to use to build the intent
     * @param input   the input necessary to form the intent
     * @return the intent used for launching an Activity for result
     */
    public abstract Intent createIntent(Context context, I input);

    /**
     * Converts the result code and the result intent to an output.
     *
     * @param resultCode the result code returned by the launched Activity
     * @param intent     the result intent, may be null
     * @return the parsed value of the result Intent
     */
    public abstract O parseResult(int resultCode, Intent intent);

    /**
     * Returns a result that can be provided without launching an Activity,
     * or null if the Activity has to be launched. This default always returns null.
     *
     * @param context {@link Context} to use
     * @param input   the input of this contract
     * @return the synchronous result or null
     */
    public Result<O> getSynchronousResult(Context context, I input) {
        return null;
    }
}
