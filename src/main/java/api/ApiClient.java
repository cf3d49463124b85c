/*
 * Hands out one shared Retrofit with a Gson converter: the base URL is read again on each call,
 * the client is rebuilt when it changes, and callers create ApiService from the result.
 */
package api;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Builds the Retrofit client; the base URL is the system property "q2a.base_url". */
public class ApiClient {
    public static final String DEFAULT_BASE_URL = "https://forum.example/";
    private static Retrofit retrofit;

    public static synchronized Retrofit getClient() {
        String url = System.getProperty("q2a.base_url", DEFAULT_BASE_URL);
        // A changed property swaps in a new client on the next call; instances handed out earlier
        // keep their old URL.
        if (retrofit == null || !retrofit.baseUrl().toString().equals(url)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
