package com.callelio.nativstore.http;

/**
 * The result of a Play sign-in (threads.ApiLoginTask.loadApi), also handed to the store
 * listeners as the sign-in state.
 */
public class LoginResult {
    public final LoginStatus loginStatus = new LoginStatus();

    /**
     * status: 0 signed in, 1 network error, 2 the account must sign in again, 3 other failure.
     */
    public static class LoginStatus {
        public int status;
    }
}
