/*
 * Stand-in for the Tencent QQ open-platform SDK's TAuthView: the sign-in screen that
 * TencentQQ.authenticate starts. Its only way back is the global broadcast
 * "com.tencent.auth.BROWSER", whose extras are Strings: access_token and expires_in (seconds) on
 * success, error on failure or cancel. The screen is built in code: an account-name field, a
 * sign-in and a cancel button. Signing in asks the graph host's oauth2.0/authorize (mapped by the
 * system property kxg.qq.graph, see http.AsyncHttpRequestRunner) for a token for that account.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.tencent.tauth.http.AsyncHttpPostRunner;
import com.tencent.tauth.http.Callback;

import org.json.JSONObject;

public class TAuthView extends Activity {

    private static final String ACTION = "com.tencent.auth.BROWSER";
    private static final String AUTHORIZE_URL = "https://graph.qq.com/oauth2.0/authorize";

    private EditText account;
    private Button signIn;
    private boolean reported = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        root.setPadding(pad, pad, pad, pad);

        account = new EditText(this);
        account.setSingleLine(true);
        account.setHint("QQ号码");
        root.addView(account, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        signIn = new Button(this);
        signIn.setText("登录");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn(account.getText().toString().trim());
            }
        });
        root.addView(signIn, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button cancel = new Button(this);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        root.addView(cancel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    @Override
    protected void onDestroy() {
        // Leaving in any other way still answers, so TencentQQ drops its receiver.
        if (isFinishing()) {
            sendError("cancel");
        }
        super.onDestroy();
    }

    private void signIn(String accountName) {
        if (accountName.length() == 0) {
            account.setError("请输入QQ号码");
            return;
        }
        signIn.setEnabled(false);
        Bundle params = new Bundle();
        params.putString("response_type", "token");
        params.putString("client_id", String.valueOf(getIntent().getStringExtra("client_id")));
        params.putString("scope", String.valueOf(getIntent().getStringExtra("scope")));
        params.putString("account", accountName);
        new AsyncHttpPostRunner().request(AUTHORIZE_URL, params, new Callback() {

            @Override
            public void onSuccess(Object response) {
                String token = null;
                String expiresIn = null;
                String error = "no token in reply";
                try {
                    JSONObject json = new JSONObject(String.valueOf(response));
                    token = json.optString("access_token", null);
                    expiresIn = json.optString("expires_in", null);
                    error = json.optString("error_description", error);
                } catch (Exception e) {
                    // not JSON: the error above
                }
                final Bundle extras = new Bundle();
                if (token != null && token.length() > 0 && expiresIn != null) {
                    extras.putString("access_token", token);
                    extras.putString("expires_in", expiresIn);
                } else {
                    extras.putString("error", error);
                }
                finishWith(extras);
            }

            @Override
            public void onFail(int ret, String msg) {
                Bundle extras = new Bundle();
                extras.putString("error", String.valueOf(msg));
                finishWith(extras);
            }
        });
    }

    private void finishWith(final Bundle extras) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendResult(extras);
                finish();
            }
        });
    }

    private void cancel() {
        sendError("cancel");
        finish();
    }

    private void sendError(String error) {
        Bundle extras = new Bundle();
        extras.putString("error", error);
        sendResult(extras);
    }

    /** Answers once; later calls are ignored. */
    private void sendResult(Bundle extras) {
        if (reported) {
            return;
        }
        reported = true;
        Intent intent = new Intent(ACTION);
        intent.setPackage(getPackageName());
        intent.putExtras(extras);
        sendBroadcast(intent);
    }
}
