/*
 * Calls several library entry points directly under Robolectric and checks what they return. It
 * covers the permission contract's request intent, its synchronous answer and how it reads a
 * returned grant array, and the activity contract, which hands its values straight through. It
 * also covers how IObjectWrapper.Stub.asInterface treats null, a local Stub and a plain Binder,
 * and how NamedRunnable renames the running thread. Each method builds its own objects and shares
 * only the Robolectric application with the others.
 */
package ir.elmezo.q2a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Binder;

import androidx.activity.result.ActivityResult;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import app.contract.RequestMultiplePermissions;
import app.contract.StartActivityForResult;
import app.wrapper.IObjectWrapper;
import app.wrapper.ObjectWrapperProxy;
import okhttp3.internal.NamedRunnable;

/** The activity-result contracts, IObjectWrapper.Stub.asInterface and NamedRunnable, called as callers would. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
    /**
     * Two permissions, so that the contract can be seen granting one and refusing the other.
     */
    private static final String CAMERA = Manifest.permission.CAMERA, MIC = Manifest.permission.RECORD_AUDIO;

    @Test
    public void requestMultiplePermissionsBuildsTheRequestAndReadsItsAnswer() {
        Application app = RuntimeEnvironment.getApplication();
        RequestMultiplePermissions contract = new RequestMultiplePermissions();
        String[] both = {CAMERA, MIC};
        // The request is an intent whose action and PERMISSIONS extra follow the androidx names,
        // with the array passed in unchanged.
        Intent request = contract.createIntent(app, both);
        assertEquals("androidx.activity.result.contract.action.REQUEST_PERMISSIONS", request.getAction());
        assertArrayEquals(both, request.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS"));

        // An empty request needs no dialog, so the contract answers at once with an empty map
        // rather than with null.
        assertEquals(Collections.emptyMap(), contract.getSynchronousResult(app, new String[0]).getValue());
        shadowOf(app).grantPermissions(CAMERA);
        // With only CAMERA granted, the synchronous result is null, which means the system must
        // still be asked.
        assertNull(contract.getSynchronousResult(app, both));
        shadowOf(app).grantPermissions(MIC);
        Map<String, Boolean> granted = new LinkedHashMap<>();
        granted.put(CAMERA, true);
        granted.put(MIC, true);
        // Once both are granted, the answer is ready at once and maps each permission to true, in
        // the order asked.
        assertEquals(granted, contract.getSynchronousResult(app, both).getValue());

        // The grant results run in step with the permission array: 0 is PERMISSION_GRANTED for
        // CAMERA and -1 is PERMISSION_DENIED for MIC, so the parsed map is CAMERA=true, MIC=false.
        Intent answer = new Intent().putExtra("androidx.activity.result.contract.extra.PERMISSIONS", both)
                .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", new int[] {0, -1});
        granted.put(MIC, false);
        assertEquals(granted, contract.parseResult(Activity.RESULT_OK, answer));
        // A cancelled result or a missing intent both parse to an empty map, never to null.
        assertEquals(Collections.emptyMap(), contract.parseResult(Activity.RESULT_CANCELED, answer));
        assertEquals(Collections.emptyMap(), contract.parseResult(Activity.RESULT_OK, null));
    }

    @Test
    public void startActivityForResultPassesTheIntentAndTheResultThrough() {
        StartActivityForResult contract = new StartActivityForResult();
        Intent input = new Intent(RuntimeEnvironment.getApplication(), FullScreen.class);
        // createIntent returns the caller's own intent instance, and there is never a synchronous
        // result, so the activity is always launched.
        assertSame(input, contract.createIntent(RuntimeEnvironment.getApplication(), input));
        assertNull(contract.getSynchronousResult(RuntimeEnvironment.getApplication(), input));
        Intent data = new Intent().putExtra("k", "v");
        ActivityResult result = contract.parseResult(Activity.RESULT_OK, data);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertSame(data, result.getData());
    }

    @Test
    public void asInterfaceGivesNullTheLocalStubOrAProxyOfTheRemoteBinder() {
        // asInterface maps null to null, gives a Stub instance back as itself, and wraps any other
        // Binder in an ObjectWrapperProxy whose asBinder returns that same Binder.
        assertNull(IObjectWrapper.Stub.asInterface(null));
        IObjectWrapper.Stub local = new IObjectWrapper.Stub() { };
        assertSame(local, IObjectWrapper.Stub.asInterface(local));
        Binder remote = new Binder();
        IObjectWrapper proxy = IObjectWrapper.Stub.asInterface(remote);
        assertTrue(proxy instanceof ObjectWrapperProxy);
        assertSame(remote, proxy.asBinder());
    }

    @Test
    public void aNamedRunnableRunsUnderItsOwnNameAndRestoresTheOldOneEvenWhenItThrows() {
        String before = Thread.currentThread().getName();
        String[] seen = new String[1];
        // The name is built from a format and its arguments, so "OkHttp %s %d" with
        // "ConnectionPool" and 7 gives "OkHttp ConnectionPool 7" while execute runs.
        new NamedRunnable("OkHttp %s %d", "ConnectionPool", 7) {
            @Override
            protected void execute() {
                seen[0] = Thread.currentThread().getName();
            }
        }.run();
        assertEquals("OkHttp ConnectionPool 7", seen[0]);
        assertEquals(before, Thread.currentThread().getName());
        // The exception from execute leaves run() unchanged, and the thread name is put back all
        // the same.
        try {
            new NamedRunnable("worker") {
                @Override
                protected void execute() {
                    throw new IllegalStateException("boom");
                }
            }.run();
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("boom", expected.getMessage());
        }
        assertEquals(before, Thread.currentThread().getName());
    }
}
