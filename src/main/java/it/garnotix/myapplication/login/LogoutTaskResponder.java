package it.garnotix.myapplication.login;

/**
 * Implemented by the screens that log the user out, to receive the outcome of the logout
 * request.
 */
public interface LogoutTaskResponder {

    void logoutStarted();

    void logoutSucceeded(String httpResponseBody);

    void logoutFailedWithHttpStatusCode(int statusCode);

    void logoutFailedWithException(Exception e);
}
