/*
 * Takes a typed feedback message and hands it to whatever app handles a mailto address, then
 * closes. onCreate wires the send button to onClick. onClick trims the text and refuses an empty
 * message with a toast; otherwise it builds the mail intent with subject and body, starts it and
 * finishes.
 */
package free.vpn.unblock.proxy.turbovpn.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import free.vpn.unblock.proxy.turbovpn.R;
import free.vpn.unblock.proxy.turbovpn.util.ToastUtils;

/**
 * The feedback screen: the message goes to a mail app, addressed to the feedback address.
 */
public class ConversationDetailActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText messageEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_detail);
        messageEditText = (EditText) findViewById(R.id.messageEditText);
        findViewById(R.id.sendButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Trimming first means text made only of spaces counts as empty and gets the same toast as
        // blank input.
        String message = messageEditText.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            ToastUtils.show(this, R.string.empty_message);
            return;
        }
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.feedback_email)));
        mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback));
        mail.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(mail);
        finish();
    }
}
