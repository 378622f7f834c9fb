/*
 * Shows a contact screen whose three buttons each open an email chooser, with a subject naming the
 * kind of feedback: bug report, feature request or suggestion.
 */
package com.brisarix.zcast.ui.about;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brisarix.zcast.R;
import com.brisarix.zcast.ui.activities.BaseActivity;

public class ContactUsActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_contact_us;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.bug_report).setOnClickListener(this);
        findViewById(R.id.feature_request).setOnClickListener(this);
        findViewById(R.id.suggestion).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Views other than the three registered buttons fall through the switch and do nothing.
        switch (view.getId()) {
            case R.id.feature_request:
                sendEmail(this, getString(R.string.feature_request_label));
                break;
            case R.id.suggestion:
                sendEmail(this, getString(R.string.suggestion_label));
                break;
            case R.id.bug_report:
                sendEmail(this, getString(R.string.bug_report_label));
                break;
        }
    }

    /**
     * Being static, it works with any Context passed in, not only this activity; that context is
     * used to start the chooser.
     */
    public static void sendEmail(Context context, String subject) {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.setType("vnd.android.cursor.dir/email");

        String to[] = {"feedback@mail.example"};

        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);

        // The subject combines app name, version name and label, so a label "<label>" gives "<app
        // name> v<version name> (<label>)".
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " v" +
                context.getString(R.string.version_name) + " (" + subject + ")");

        // The chooser lets the user pick which app sends the message.
        context.startActivity(Intent.createChooser(emailIntent, "Send..."));
    }
}
