package app.wrapper;

import android.os.IBinder;
import android.os.IInterface;

public abstract interface IObjectWrapper
  extends IInterface
{
  public abstract class Stub
    extends com.google.android.gms.internal.common.zzb
    implements IObjectWrapper
  {
    public Stub()
    {
      super("com.google.android.gms.dynamic.IObjectWrapper");
    }
    
    public static IObjectWrapper asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      // A binder in this process yields its local IObjectWrapper directly. Any other binder is
      // wrapped in ObjectWrapperProxy.
      IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
      if ((localInterface instanceof IObjectWrapper)) {
        return (IObjectWrapper)localInterface;
      }
      return new ObjectWrapperProxy(binder);
    }
  }
}
