package com.callelio.nativstore.threads.state;

import com.callelio.nativstore.model.record.RecordBase;

/**
 * The state and result of one app-info load (threads.AppInfoLoader): the details record, the
 * store server's exit code (BaseRequestTask codes: 0 ok, 1 unregistered, 2 empty, 3 bad JSON,
 * 4/5 network, 6 not found) and the Google Play one (0 ok, 1 network, 2 not on Play, 3 reauth,
 * 4 policy, 5 login failed, 6 retries used up after auth errors, 7 other I/O).
 */
public class AppInfoResult {
    public RecordBase app;
    public int nativExitCode;
    public int googlePlayExitCode;
    /** Set once the loader has run to its end. */
    public boolean finished;
    /** Play detail attempts made so far, and the most allowed. */
    public int retryCount;
    public int maxRetries;

    public AppInfoResult(RecordBase app, int maxRetries) {
        this.app = app;
        this.maxRetries = maxRetries;
    }
}
