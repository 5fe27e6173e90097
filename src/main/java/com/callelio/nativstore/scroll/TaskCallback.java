/*
 * Callback contract with a start hook, typed progress updates and a typed result.
 */
package com.callelio.nativstore.scroll;

public interface TaskCallback<PROGRESS, RESULT> {

    void onStart();

    void onProgress(PROGRESS progress);

    void onResult(RESULT result);
}
