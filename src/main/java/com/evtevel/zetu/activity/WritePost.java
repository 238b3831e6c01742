/*
 * Shows a two-field form whose hints and messages all come from words(), so a subclass such as
 * ChatForm changes only the text and keeps the logic. On send, both fields are trimmed and must be
 * non-empty. MailSender then mails the second field as the body to the app_mail address, with the
 * subject built from words()[2] plus the first field.
 */
package com.evtevel.zetu.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.evtevel.zetu.R;
import com.evtevel.zetu.mailer.MailSender;

/**
 * form for a story, mailed to the app's address
 */
public class WritePost extends AppCompatActivity {
    /**
     * hint of the first and second field, subject before the first, progress, failure and success words
     */
    protected String[] words() {
        return new String[]{"Story title", "Write your story here", "New story: ", "Sending story",
                "Couldn't send story, check internet", "Story successfully sent"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form);
        // Read once so the click listener uses the same array; an override must return at least
        // six entries in the documented order.
        final String[] w = words();
        final EditText first = findViewById(R.id.first);
        final EditText second = findViewById(R.id.second);
        first.setHint(w[0]);
        second.setHint(w[1]);
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String head = first.getText().toString().trim();
                String text = second.getText().toString().trim();
                // Whitespace-only input counts as empty because of the trim above.
                if (head.isEmpty() || text.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "fill in all fields", Toast.LENGTH_SHORT).show();
                } else {
                    // Example: a title "Safari" gives the subject "New story: Safari"; words 3 to
                    // 5 become the progress title and the failure and success toasts.
                    new MailSender(WritePost.this, w[2] + head, text, getString(R.string.app_mail), w[3], w[4], w[5], "");
                }
            }
        });
    }
}
