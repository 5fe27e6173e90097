/*
 * Error row holding the failure, its code, message, details and retry or dismiss flags. View type
 * 1 gives span count 2, which getSpanIndex returns.
 */
package com.callelio.nativstore.item;

public final class ErrorItem extends ListItemBase {
    public boolean retryable;
    public long timestamp;
    public Throwable error;
    public int code;
    public String message;
    public String details;
    public boolean dismissed;

    public ErrorItem() {
        super(1);
    }

    @Override
    public int getSpanIndex() {
        return spanCount;
    }
}
