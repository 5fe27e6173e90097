package com.callelio.nativstore.threads.state;

import com.callelio.nativstore.model.AppDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of one Google Play ("gop") details load: its status (0 ok) and what it covered,
 * the packages whose Play details were loaded (packageName when it was one app) and, for the
 * store's own update, its media.
 */
public class GopResult {
    public int status;
    public PlayApps appInfo = new PlayApps();

    public static class PlayApps {
        public List<String> packages = new ArrayList<>();
        public String packageName;
        public AppDetails.Media media;
    }
}
