/*
 * Does all of its work in the constructor. It shows a modal progress dialog and reads the server
 * setting on the calling thread, then sends on a new thread. The result is posted back to the main
 * looper, where the dialog is dismissed and a long toast shows the success or failure text. Any
 * exception while building or sending the message becomes the failure text, and nothing is
 * rethrown to the caller.
 */
package com.evtevel.zetu.mailer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.evtevel.zetu.R;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * sends one mail off the main thread through the SMTP server of setting mail_server (host:port),
 * showing the progress title while it works and then the success or the failure message
 */
public class MailSender {
    @SuppressWarnings("deprecation")
    public MailSender(final Context context, final String subject, final String body, final String recipient,
                      String progress, final String failure, final String success, final String cc) {
        final ProgressDialog dialog = ProgressDialog.show(context, progress, "please wait...", true);
        // Split on the colon: "h:25" gives host h and port 25. A value with no colon makes
        // server[1] throw inside the worker's try, which then reports failure.
        final String[] server = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("mail_server", context.getString(R.string.mail_server)).split(":");
        final String from = context.getString(R.string.app_mail);
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = success;
                try {
                    Properties props = new Properties();
                    props.put("mail.smtp.host", server[0]);
                    props.put("mail.smtp.port", server[1]);
                    // Ten-second connect and read limits stop an unreachable server from keeping
                    // the dialog up indefinitely.
                    props.put("mail.smtp.connectiontimeout", "10000");
                    props.put("mail.smtp.timeout", "10000");
                    MimeMessage message = new MimeMessage(Session.getInstance(props));
                    message.setFrom(new InternetAddress(from));
                    message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient));
                    message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
                    message.setSubject(subject);
                    message.setText(body, "UTF-8");
                    Transport.send(message);
                } catch (Exception e) {
                    result = failure;
                }
                // Copied to a final local because the posted Runnable can capture only effectively
                // final values.
                final String shown = result;
                // The dialog and the toast must be touched on the main thread, hence the handler
                // on the main looper.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        Toast.makeText(context, shown, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }
}
