/*
 * Consent screen that reports its outcome to the activity that started it through the activity
 * result. Accepting stores FIRST_START as false in the NB_FIRST_START preferences and returns
 * RESULT_OK. The return button and the back key both return RESULT_CANCELED and leave that
 * preference untouched. Two more buttons open the user agreement and privacy policy screens on top
 * of this one, which stays open beneath them.
 */
package com.ixvito.sonicmas;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class UserPrivacyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_privacy);

        TextView okButton = findViewById(R.id.but_ok);
        TextView returnButton = findViewById(R.id.but_return);
        TextView userAgreementButton = findViewById(R.id.YongHu);
        TextView privacyPolicyButton = findViewById(R.id.YinSi);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 更新SharedPreferences状态
                SharedPreferences prefs = getSharedPreferences("NB_FIRST_START", MODE_PRIVATE);
                // apply writes to disk in the background, but the in-memory preferences are
                // updated at once, so a read right after finish already sees false.
                prefs.edit().putBoolean("FIRST_START", false).apply();

                // 设置结果并返回
                Intent data = new Intent();
                // The Intent carries no extras; the caller receives only the result code.
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        // 取消按钮
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling leaves the stored FIRST_START flag as it was.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // 用户协议按钮
        userAgreementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到用户协议Activity
                Intent intent = new Intent(UserPrivacyActivity.this, ProtocolActivity.class);
                startActivity(intent);
            }
        });

        // 隐私政策按钮
        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到隐私政策Activity
                Intent intent = new Intent(UserPrivacyActivity.this, PrivacyActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Back is intercepted so that it reports RESULT_CANCELED just like the return button;
     * returning true consumes the key, and other keys get default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
