/*
 * Holder for one feedback submission; FeedbackActivity fills it and SubmitThread reads each field.
 */
package cn.sybedor.android.collect;

public class FeedbackData {
    public final String terminal = "android";
    public String message;
    public long userId;
    public String contact;
    public FeedbackType type;
    public String logName;
    public String others;
}
