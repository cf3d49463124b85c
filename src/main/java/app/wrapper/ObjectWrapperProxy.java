package app.wrapper;

import android.os.IBinder;

/** The IObjectWrapper of a binder in another process: calls on it go through that binder. */
public class ObjectWrapperProxy extends com.google.android.gms.internal.common.zza implements IObjectWrapper {
    ObjectWrapperProxy(IBinder binder) {
        super(binder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
