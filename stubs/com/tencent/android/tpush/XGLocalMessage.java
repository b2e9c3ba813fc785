// Stand-in for the Tencent XG push SDK: a notification scheduled by the app itself.
package com.tencent.android.tpush;

public class XGLocalMessage {

    private String title;
    private String content;
    private String date;
    private String hour;
    private String min;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /** yyyyMMdd */
    public void setDate(String date) {
        this.date = date;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public void setMin(String min) {
        this.min = min;
    }
}
