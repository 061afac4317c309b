/*
 * Stand-in for the rate-me dialog library (not served): a dialog with the app's icon and name on a
 * coloured header, a Rate button that opens the app's store page, feedback by e-mail and a button
 * that dismisses it.
 */
package com.androidsx.rateme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builder puts the package name, the app name, five colours and an optional icon and feedback
 * e-mail into a Bundle, and build() hands a copy of it to a new fragment as its arguments;
 * onCreateDialog reads those arguments to draw a coloured header, a line of body text and a Rate
 * button that opens the store page, falling back to the web page when no market app answers, plus
 * a "Not now" button and, only when an e-mail is set, a Feedback button.
 */
public class RateMeDialog extends DialogFragment {
    private static final String PACKAGE = "package";
    private static final String APP_NAME = "appName";
    private static final String ICON = "icon";
    private static final String HEADER_COLOR = "headerColor";
    private static final String BODY_COLOR = "bodyColor";
    private static final String TEXT_COLOR = "textColor";
    private static final String RATE_COLOR = "rateColor";
    private static final String RATE_PRESSED_COLOR = "ratePressedColor";
    private static final String EMAIL = "email";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();

        LinearLayout header = new LinearLayout(getActivity());
        header.setBackgroundColor(args.getInt(HEADER_COLOR));
        header.setPadding(24, 24, 24, 24);
        if (args.getInt(ICON) != 0) {
            ImageView icon = new ImageView(getActivity());
            icon.setImageResource(args.getInt(ICON));
            header.addView(icon);
        }
        TextView title = new TextView(getActivity());
        title.setText(args.getString(APP_NAME));
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(20);
        title.setPadding(24, 0, 0, 0);
        header.addView(title);

        TextView body = new TextView(getActivity());
        body.setText("Do you like " + args.getString(APP_NAME) + "? Please rate it in the store.");
        body.setTextColor(args.getInt(TEXT_COLOR));
        body.setPadding(24, 24, 24, 24);

        StateListDrawable rateBackground = new StateListDrawable();
        rateBackground.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(args.getInt(RATE_PRESSED_COLOR)));
        rateBackground.addState(new int[]{}, new ColorDrawable(args.getInt(RATE_COLOR)));
        Button rate = new Button(getActivity());
        rate.setText("Rate");
        rate.setTextColor(0xFFFFFFFF);
        rate.setBackground(rateBackground);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStorePage(args.getString(PACKAGE));
                dismiss();
            }
        });

        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(args.getInt(BODY_COLOR));
        content.addView(header);
        content.addView(body);
        content.addView(rate);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(content)
                .setNegativeButton("Not now", null);
        if (args.getString(EMAIL) != null) {
            builder.setNeutralButton("Feedback", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + args.getString(EMAIL)));
                    mail.putExtra(Intent.EXTRA_SUBJECT, args.getString(APP_NAME) + " feedback");
                    startActivity(mail);
                }
            });
        }
        return builder.create();
    }

    private void openStorePage(String packageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static class Builder {
        private final Bundle args = new Bundle();

        public Builder(String appPackageName, String appName) {
            args.putString(PACKAGE, appPackageName);
            args.putString(APP_NAME, appName);
            args.putInt(HEADER_COLOR, 0xFF607D8B);
            args.putInt(BODY_COLOR, 0xFFFFFFFF);
            args.putInt(TEXT_COLOR, 0xFF000000);
            args.putInt(RATE_COLOR, 0xFF607D8B);
            args.putInt(RATE_PRESSED_COLOR, 0xFF455A64);
        }

        public Builder showAppIcon(int icon) {
            args.putInt(ICON, icon);
            return this;
        }

        public Builder setHeaderBackgroundColor(int color) {
            args.putInt(HEADER_COLOR, color);
            return this;
        }

        public Builder setBodyBackgroundColor(int color) {
            args.putInt(BODY_COLOR, color);
            return this;
        }

        public Builder setBodyTextColor(int color) {
            args.putInt(TEXT_COLOR, color);
            return this;
        }

        public Builder setRateButtonBackgroundColor(int color) {
            args.putInt(RATE_COLOR, color);
            return this;
        }

        public Builder setRateButtonPressedBackgroundColor(int color) {
            args.putInt(RATE_PRESSED_COLOR, color);
            return this;
        }

        public Builder enableFeedbackByEmail(String email) {
            args.putString(EMAIL, email);
            return this;
        }

        public RateMeDialog build() {
            RateMeDialog dialog = new RateMeDialog();
            dialog.setArguments(new Bundle(args));
            return dialog;
        }
    }
}
