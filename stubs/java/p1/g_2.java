// A plain stand-in for the analytics service, which is not served: it sends nothing anywhere.
package p1;

import java.util.HashMap;
import java.util.Map;

/** Builds a screen-view hit. */
public class g_2 {

    public Map<String, String> a() {
        Map<String, String> hit = new HashMap<>();
        hit.put("type", "screenview");
        return hit;
    }
}
