/*
 * Posts one FeedbackData as form fields to the feedback endpoint, off the UI thread. IO errors,
 * other errors and success each post a different runnable to the activity's UI thread. The
 * progress dialog is dismissed after every outcome.
 */
package cn.sybedor.android.collect;

import cn.sybedor.android.utils.HttpUtils;
import com.sybedor.client.ServerSetting;
import com.sybedor.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class SubmitThread extends Thread {
    final FeedbackActivity activity;
    final FeedbackData feedback;
    
    SubmitThread(FeedbackActivity activity, FeedbackData feedback) {
        this.activity = activity;
        this.feedback = feedback;
    }
    
    @Override
    public void run() {
        // Set only after HttpUtils.post returns, so any exception leaves it false and skips the
        // success runnable.
        boolean success = false;
        try {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            {
                pairs.add(new BasicNameValuePair("message", feedback.message));
                pairs.add(new BasicNameValuePair("userid", Long.toString(feedback.userId)));
                pairs.add(new BasicNameValuePair("contact", feedback.contact));
                // Sends the enum constant name, for example bug or advice.
                pairs.add(new BasicNameValuePair("type", feedback.type.toString()));
                pairs.add(new BasicNameValuePair("logname", feedback.logName));
                pairs.add(new BasicNameValuePair("terminal", feedback.terminal));
                pairs.add(new BasicNameValuePair("others", feedback.others));
            }
            HttpUtils.post(ServerSetting.url("http://portal.example/feedback"), pairs);
            success = true;
        } catch (IOException e) {
            activity.runOnUiThread(new NetworkUnavailableRunnable(this));
        } catch (Exception e) {
            activity.runOnUiThread(new SubmitFailedRunnable(this));
            Logger.warn(activity.tag, e);
        }
        if (success) {
            activity.runOnUiThread(new SubmitSuccessRunnable(this));
        }
        // Reached after success and after both catch branches, so the dialog is closed on every
        // outcome.
        activity.dismissProgressDialog();
    }
}
