package app.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * An {@link app.contract.ActivityResultContract} that takes an {@link Intent} as an input
 * and returns the result code together with the result Intent.
 */
public final class StartActivityForResult extends app.contract.ActivityResultContract<Intent, ActivityResult> {
    public static final Companion Companion = new Companion(null);

    @Override
    public Intent createIntent(Context context, Intent input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");

        // The caller's intent is launched exactly as given, with no extras added, so it must
        // already name its target.
        return input;
    }

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {

        // The result code and intent pass through unchanged, and the intent may be null.
        return new ActivityResult(resultCode, intent);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
