// Stand-in for the Tencent XG push SDK: a notification scheduled by the app itself.
package com.tencent.android.tpush;

public class XGLocalMessage {

    private String content;

    /**
     * The title is dropped; the SDK shows it.
     */
    public void setTitle(String title) {
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /** yyyyMMdd */
    public void setDate(String date) {
    }

    public void setHour(String hour) {
    }

    public void setMin(String min) {
    }
}
