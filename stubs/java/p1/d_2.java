// A plain stand-in for the analytics service, which is not served: it sends nothing anywhere.
package p1;

import android.content.Context;

/** The analytics entry point: hands out trackers that keep their hits in memory. */
public class d_2 {

    public static d_2 k(Context context) {
        return new d_2();
    }

    /** A tracker for the given configuration resource (the resource itself is not read). */
    public j_2 m(int configRes) {
        return new j_2();
    }
}
