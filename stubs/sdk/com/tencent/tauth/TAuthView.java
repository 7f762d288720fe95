/*
 * Stand-in for the QQ login SDK's login screen (com.tencent.tauth.TAuthView), which is not served
 * by any package. It asks nothing: it hands back a token for the client_id at once through the
 * "com.tencent.auth.BROWSER" broadcast and finishes.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class TAuthView extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent("com.tencent.auth.BROWSER");
        intent.putExtra("access_token", e.hex("token:" + getIntent().getStringExtra("client_id")));
        sendBroadcast(intent);
        finish();
    }
}
