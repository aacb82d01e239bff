/*
 * Describes one scan result: the file path and the start and end byte offsets the adapter reads as
 * image data, plus the selection flag it toggles. Defaults are zero offsets, an empty path and
 * unchecked.
 */
package com.ralrelio.restorefiles.model;

public class ScanItem {

    private long start = 0;
    private long end = 0;
    private String path = "";
    private boolean checked = false;

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public String getPath() {
        return path;
    }

    public boolean isChecked() {
        return checked;
    }
}
