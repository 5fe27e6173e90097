package com.callelio.nativstore.data.model;

import java.io.Serializable;

/**
 * A download registered in the application state, keyed by its app's package name.
 */
public class DownloadItem implements Serializable {
    public AppInfo appInfo;
}
