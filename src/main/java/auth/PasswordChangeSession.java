/*
 * Keeps no state, and reset does nothing, so callers may call it at any time and any number of
 * times.
 */
package auth;

/**
 * A password change the user makes on the server's web page; the app link that ends it
 * (RedirectUrlActivity) resets it. The built version keeps no state of its own for it.
 */
public final class PasswordChangeSession {
    public void reset() {
    }
}
