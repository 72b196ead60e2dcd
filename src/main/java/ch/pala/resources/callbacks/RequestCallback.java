package ch.pala.resources.callbacks;

import com.android.volley.VolleyError;

/**
 * Result of one HttpRequest: exactly one of the three is called.
 */
public interface RequestCallback {
    /** A 2xx reply with a body. */
    void onSuccess(String response);

    /** A reply with an error status or an empty body. */
    void onFailure();

    /** No reply at all (server unreachable, time-out). */
    void onError(VolleyError error);
}
