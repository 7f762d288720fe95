/*
 * Feedback categories in the same order as the spinner entries; SubmitThread sends the constant
 * name.
 */
package cn.sybedor.android.collect;

public enum FeedbackType {
    bug, advice, understand, other;
}
