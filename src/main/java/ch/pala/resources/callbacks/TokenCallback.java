/*
 * Hands over a single string; NameDialog passes the name the player typed.
 */
package ch.pala.resources.callbacks;

public interface TokenCallback {
    void onToken(String token);
}
