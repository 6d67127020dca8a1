package it.garnotix.myapplication.login;

/**
 * State of LoginActivity's OAuth WebView (API <= 23): hidden, waiting for the cookies to be
 * cleared, showing the login page (Back closes it), handling the token (Back ignored), closing.
 */
enum WebViewStatus {
    INVISIBLE,
    OPENING,
    CANCELABLE,
    NOT_CANCELABLE,
    CLOSING
}
