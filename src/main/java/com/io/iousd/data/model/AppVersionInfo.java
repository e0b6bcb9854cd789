package com.io.iousd.data.model;

import java.util.List;

/**
 * There are no annotations, so the field names themselves are the JSON keys, underscores included.
 */
public class AppVersionInfo {
    public long versionCode;
    public String versionName;
    public String url;
    public List<String> notes_ar;
    public List<String> notes_en;
    /** Minimum version code. Absent from JSON = 0. */
    public long minVersionCode;
}
