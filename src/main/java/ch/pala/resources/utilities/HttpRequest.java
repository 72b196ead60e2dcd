/*
 * Sends one form-encoded POST to the game server through a single shared Volley queue and hands
 * the outcome to a RequestCallback. post copies the pairs into a map, adds the stored session
 * token when asked, passes the URL through ServerConfig.resolve and queues a StringRequest. An
 * empty body or an HTTP error status reaches onFailure, an error with no response at all reaches
 * onError, and any other body reaches onSuccess.
 */
package ch.pala.resources.utilities;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ch.pala.resources.Game;
import ch.pala.resources.callbacks.RequestCallback;

/**
 * One POST to the game server with form parameters; the reply goes to the callback.
 */
public class HttpRequest {

    private static RequestQueue queue;

    private final boolean withSession;
    /**
     * Read when the reply arrives, not when post runs; if it is still null then, the reply is
     * dropped.
     */
    private RequestCallback callback;

    /**
     * @param withSession sends the stored session token (preference "hsaH") along
     */
    public HttpRequest(boolean withSession) {
        this.withSession = withSession;
    }

    public void setCallback(RequestCallback callback) {
        this.callback = callback;
    }

    public void post(String url, List<NameValuePair> args) {
        // One value per name: a later pair with the same name replaces an earlier one.
        final Map<String, String> params = new HashMap<>();
        for (NameValuePair pair : args) {
            params.put(pair.getName(), pair.getValue());
        }
        if (withSession) {
            // Put after the caller's pairs, so it wins over any hsaH pair they hold; with no token
            // stored an empty value is sent.
            params.put("hsaH", Game.getPrefString("hsaH", ""));
        }
        StringRequest request = new StringRequest(com.android.volley.Request.Method.POST, ServerConfig.resolve(url),
                response -> {
                    if (callback == null) return;
                    if (response == null || response.isEmpty()) callback.onFailure();
                    else callback.onSuccess(response);
                },
                error -> {
                    if (callback == null) return;
                    if (error.networkResponse != null) callback.onFailure();
                    else callback.onError(error);
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        // 15 s timeout and no retries, so Volley does not resend a POST that timed out.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        getQueue().add(request);
    }

    /**
     * Synchronized so that two first calls at once still build only one queue.
     */
    private static synchronized RequestQueue getQueue() {
        if (queue == null) {
            queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack() {
                @Override
                public HttpResponse executeRequest(com.android.volley.Request<?> request, Map<String, String> headers)
                        throws IOException, AuthFailureError {
                    // Volley 1.2.1 fails to read an error status without a body (no error stream), as if no reply came
                    HttpResponse response = super.executeRequest(request, headers);
                    return response.getContentLength() == 0 ? new HttpResponse(response.getStatusCode(), response.getHeaders()) : response;
                }
            }));
            // A queue built by hand sends nothing until it is started.
            queue.start();
        }
        return queue;
    }
}
