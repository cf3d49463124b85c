/*
 * Implements the result contract for asking several permissions at once. Companion.createIntent
 * builds the request intent holding the permission names. getSynchronousResult answers without a
 * launch when nothing is asked or every permission is already held. parseResult turns the returned
 * names and grant codes into a map from name to granted. The permissions extra key written by
 * createIntent is the same key parseResult reads back, so the two must stay in step.
 */
package app.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.MapsKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

public final class RequestMultiplePermissions
        extends ActivityResultContract<String[], Map<String, Boolean>> {
    /**
     * Single shared instance, and the contract's createIntent delegates to it.
     */
    public static final Companion Companion = new Companion(null);

    @Override
    public Intent createIntent(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        return Companion.createIntent(input);
    }

    @Override
    public ActivityResultContract.Result<Map<String, Boolean>> getSynchronousResult(
            Context context,
            String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        // An empty request is answered at once with an empty map, so no Activity is started.
        if (input.length == 0) { /* No permissions requested */
            return new ActivityResultContract.Result<>(MapsKt.emptyMap());
        }

        boolean allGranted = true;
        // The loop stops at the first permission not held, and one missing permission is enough to
        // return null so that the request is launched.
        for (String perm: input) {
            // Any status other than PERMISSION_GRANTED counts as not granted.
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        Result<Map<String, Boolean>> result = null;
        if (allGranted) {
            // The map is sized from mapCapacity(input.length) but never below 16. A repeated name
            // overwrites its earlier entry with the same TRUE, so the map can hold fewer entries
            // than the input.
            Map<String, Boolean> map = new LinkedHashMap<>(RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length), 16));
            for (String element : input) {
            	Pair pair = TuplesKt.to(element, Boolean.TRUE);
            	map.put((String) pair.getFirst(), (Boolean) pair.getSecond());
            		}
            /* All permissions are granted previously */
            result = new ActivityResultContract.Result<>(map);
        }
        return result;
    }

    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            return MapsKt.emptyMap();
        }
        if (intent == null) return MapsKt.emptyMap();
        String[] permissions = intent
                .getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grantResults = intent
                .getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        // If either array is missing, the result is an empty map rather than a partial one.
        if (grantResults == null || permissions == null) return MapsKt.emptyMap();
        final ArrayList<Boolean> listResults = new ArrayList<>(grantResults.length);
        for (int result : grantResults) {
            listResults.add(result == PackageManager.PERMISSION_GRANTED);
        }
        // zip pairs names and results by position and stops at the shorter list. For example,
        // names [A, B] with codes [0, -1] give {A=true, B=false}, since 0 is PERMISSION_GRANTED.
        return MapsKt.toMap(
                CollectionsKt.zip(ArraysKt.filterNotNull(permissions), listResults));
    }

    /**
     * Builds the permission request intent.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Ignores its marker argument and delegates to the private constructor, and the Companion
         * field is created through it with null.
         */
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        public final Intent createIntent(String[] input) {
            Intrinsics.checkNotNullParameter(input, "input");
            return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
        }
    }

}
