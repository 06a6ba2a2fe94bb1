/*
 * Builds the print subscriber login page that Subs_Activity slides into its flipper, with fields
 * for a subscriber ID and an order ID. Submit builds a request URL from those fields and the
 * subscription code in the app's JSON values, shows a spinner, and runs a PS_HttpRetriever. The
 * response goes through ConstantData.checkResult: "success" is reported through the
 * GoBackListener, and any other message is shown as a toast. A cancelled request shows a dialog
 * whose Retry runs the login again, while the cancel button only asks the listener to go back.
 */
package com.sollario.jp.subscription;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sollario.android.reader.framework.download.PS_HttpRetriever;
import com.sollario.jp.JP_Application;
import com.sollario.jp.components.ConstantData;
import com.sollario.jp.json.JSONValues;
import com.sollario.jpbase.R;

public class Subs_Activity_PrintSubscriber extends LinearLayout {

    protected Context context;
    protected EditText subscriberID;
    protected EditText orderID;
    protected Button cancelButton;
    protected Subs_Activity.GoBackListener goBackListener;
    protected String subscriberString;
    protected String orderString;
    protected JSONValues jsonVals;
    protected ProgressDialog spinnerDialog;

    public Subs_Activity_PrintSubscriber(Context context, Subs_Activity.GoBackListener goBackListener) {
        super(context);
        this.context = context;
        this.goBackListener = goBackListener;
        init();
    }

    private void init() {
        // The layout is inflated without attaching it and then added as this layout's only child.
        View v = LayoutInflater.from(context).inflate(R.layout.subscription_box_printsubscriber, this, false);
        addView(v);
        // jsonVals has to be loaded before setUpViews runs, because setUpViews reads the print
        // subscriber text from it.
        jsonVals = ((JP_Application) context.getApplicationContext()).getJsonVals();
        spinnerDialog = new ProgressDialog(context);
        spinnerDialog.setMessage("Loading...");
        spinnerDialog.setCanceledOnTouchOutside(false);
        // The spinner can be closed with the back key but not by tapping outside it.
        spinnerDialog.setCancelable(true);
        setUpViews(v);
    }

    protected void setUpViews(View v) {
        cancelButton = (Button) v.findViewById(R.id.subs_cancel_button);
        cancelButton.setOnClickListener(cancelClick);
        Button submitButton = (Button) v.findViewById(R.id.subs_submit_button);
        submitButton.setOnClickListener(submitClick);

        // Each "subject=" in the text is followed by "Subscription feedback for " and the app
        // name, which fills in the subject of the feedback links.
        String subTextFeedback = jsonVals.subscriptionPrintSubscriberText.replace("subject=", "subject=Subscription feedback for " + context.getString(R.string.app_name));
        TextView printSubText = (TextView) v.findViewById(R.id.subs_print_text);
        printSubText.setMovementMethod(LinkMovementMethod.getInstance());
        printSubText.setText(Html.fromHtml(subTextFeedback));

        subscriberID = (EditText) v.findViewById(R.id.subs_subscriber);
        orderID = (EditText) v.findViewById(R.id.subs_orderid);
    }

    protected View.OnClickListener cancelClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            goBackListener.goBackClick();
        }
    };

    View.OnClickListener submitClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            doLogin();
        }
    };

    /**
     * The fields are read again on each call, so Retry sends whatever the user has typed by then.
     */
    protected void doLogin() {
        subscriberString = subscriberID.getText().toString();
        orderString = orderID.getText().toString();

        String subCode = jsonVals.subscriptionCode;
        // Sent as the CallType query parameter.
        String callType = "I";
        // User input is encoded so it cannot add or alter query parameters
        String url = context.getString(R.string.subsPrintSub) + Uri.encode(subscriberString) + "&Subscription=" + Uri.encode(orderString) + "&UserVariable=" + subCode + "&CallType=" + callType;
        spinnerDialog.show();

        PS_HttpRetriever retriever = new PS_HttpRetriever(context, url, new PS_HttpRetriever.HttpRetrieverListener() {

            @Override
            public void finished(String result) {
                spinnerDialog.dismiss();
                // result holds the server response to the login request
                Log.d("SubsLog", "result = " + result);
                // checkResult turns the raw response into either "success" or a message to show to
                // the user.
                showToast(ConstantData.checkResult(context,result));
            }

            @Override
            public void cancelled() {
                spinnerDialog.dismiss();
                showError();
            }
        });
        retriever.execute();
    }

    private void showToast(String message) {
        // The comparison ignores case, so a message such as "SUCCESS" is also treated as a login.
        if (message.equalsIgnoreCase("success")) {
            // Stores the IDs and closes the host dialog before the confirmation toast is shown.
            goBackListener.resultOK(subscriberString, orderString);
            Toast.makeText(context, context.getString(R.string.a_text), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, message, 8000).show();
        }
    }

    protected void showError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("A problem occurred. Check your network connection.")
                .setCancelable(false)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Retry starts a whole new request with the current field values and a new
                        // spinner.
                        doLogin();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
