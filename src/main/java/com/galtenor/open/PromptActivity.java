/*
 * Shows a title and message for one failed configuration check, built in code from the intent's
 * extras, with an OK button that closes the screen. onCreate and onNewIntent both go through show,
 * so the text always reflects the newest intent.
 */
package com.galtenor.open;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tells the integrator which configuration check of BaseService's launch check failed.
 */
public class PromptActivity extends Activity {

    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels and truncated to an int: 32 px at a density of 2.0.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        messageView = new TextView(this);
        layout.addView(messageView);
        Button closeButton = new Button(this);
        closeButton.setText("OK");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(closeButton);
        setContentView(layout);
        // show writes into messageView, so it has to run after the view exists.
        show(getIntent());
    }

    // BaseService starts it SINGLE_TOP: a later fault arrives here while one is shown
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest fault rather than the one the activity was
        // created with.
        setIntent(intent);
        show(intent);
    }

    private void show(Intent intent) {
        String title;
        String message;
        String errContent = intent.getStringExtra("errContent");
        // Type 13 takes precedence over mergeErrType, and its text comes from errMsg rather than
        // errContent.
        if (intent.getIntExtra("dialogtype", 0) == 13) {
            title = "Meta-data missing";
            message = "AndroidManifest.xml lacks the meta-data " + intent.getStringExtra("errMsg");
        } else {
            // A missing mergeErrType reads as 0 and falls to the default case, where errContent
            // alone becomes the whole message.
            switch (intent.getIntExtra("mergeErrType", 0)) {
                case 1:
                    title = "Permissions missing";
                    // errContent is appended by string concatenation, so an absent extra shows as
                    // "null".
                    message = "AndroidManifest.xml lacks these permissions:" + errContent;
                    break;
                case 2:
                    title = "Provider authorities not under the package";
                    message = "These provider authorities must start with " + getPackageName() + ":" + errContent;
                    break;
                case 3:
                    title = "File missing";
                    message = "The app lacks this file:" + errContent;
                    break;
                case 4:
                    title = "Area does not match MainChId";
                    // MainChId reads as 0 when the extra is absent.
                    message = "MainChId " + intent.getIntExtra("MainChId", 0) + " needs the area " + errContent;
                    break;
                default:
                    title = "FileProvider missing";
                    message = errContent;
                    break;
            }
        }
        setTitle(title);
        messageView.setText(message);
    }
}
