/*
 * Shows a full-screen subscription dialog whose ViewFlipper starts on a main page and can slide in
 * a second page for entering print subscriber details. The main page's buttons start a store
 * purchase, restore earlier transactions, or push the print subscriber page through goForward.
 * That page reports back through goBackListener: its cancel returns to the main page via goBack,
 * and a successful login saves the subscriber and order IDs in shared preferences and closes the
 * dialog. The back key also goes through goBack, so it pops the second page before it closes the
 * dialog and forwards the back press to the hosting Activity.
 */
package com.sollario.jp.subscription;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.sollario.jp.JP_Application;
import com.sollario.jpbase.R;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;

/**
 * The Context passed in is later cast to Activity for purchases and back handling, so it has to be
 * an Activity.
 */
public class Subs_Activity extends Dialog {
    protected Animation forwardInAnimation;
    protected Animation forwardOutAnimation;
    protected Animation backInAnimation;
    protected Animation backOutAnimation;

    /**
     * Name of the private preferences file where a successful print subscriber login is stored.
     */
    public static final String PREFS_NAME = "SavedPrefsFile";
    protected SharedPreferences savedPrefs;
    protected SharedPreferences.Editor editor;
    protected Dialog mProgressDialog;

    protected Context context;
    protected JP_Application mApplication;
    protected ViewFlipper vFlipper;
    protected String itemId = "";

    public Subs_Activity(Context context) {
        super(context);
        // The application object must be a JP_Application, or this cast throws.
        this.mApplication = ((JP_Application) context.getApplicationContext());
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        setContentView(R.layout.subscription_box);
        // Applied after setContentView so the dialog fills the screen instead of wrapping its
        // content.
        getWindow().setLayout(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        savedPrefs = context.getSharedPreferences(PREFS_NAME,
                android.content.Context.MODE_PRIVATE);
        // One editor is created here and reused by goBackListener.resultOK, so onCreate must run
        // before any login result arrives.
        editor = savedPrefs.edit();
        setUpViews();
    }

    private void setUpViews() {
        vFlipper = (ViewFlipper) findViewById(R.id.subs_viewFlipper);
        // Animation.
        forwardInAnimation = AnimationUtils.loadAnimation(context,
                R.anim.in_from_right);
        forwardOutAnimation = AnimationUtils.loadAnimation(context,
                R.anim.out_to_left);
        backInAnimation = AnimationUtils.loadAnimation(context,
                R.anim.in_from_left);
        backOutAnimation = AnimationUtils.loadAnimation(context,
                R.anim.out_to_right);
        TextView subsText = (TextView) findViewById(R.id.subs_textbox);
        // LinkMovementMethod makes the links in the HTML text clickable.
        subsText.setMovementMethod(LinkMovementMethod.getInstance());
        if(mApplication.isGoogle()) {
            // The server-provided text names one store, and this swaps it for the store of the
            // current build; the else branch swaps in the other direction.
            String subscriptionText = mApplication.getJsonVals().subscriptionMainText.replace("the Amazon Appstore","Google Play");
            // Every "subject=" gets "Subscription feedback for " plus the app name appended after
            // it, which fills in the subject of the feedback links in the text.
            String subTextFeedback = subscriptionText.replace("subject=","subject=Subscription feedback for "+context.getString(R.string.app_name));
            subsText.setText(Html.fromHtml(subTextFeedback));
        } else {
            String subscriptionText = mApplication.getJsonVals().subscriptionMainText.replace("Google Play","the Amazon Appstore");
            String subTextFeedback = subscriptionText.replace("subject=","subject=Subscription feedback for "+context.getString(R.string.app_name));
            subsText.setText(Html.fromHtml(subTextFeedback));
        }

        Button printSubButton = (Button) findViewById(R.id.subs_print_button);
        printSubButton.setOnClickListener(printSubClick);
        Button googleButton = (Button) findViewById(R.id.subs_googleplay_button);
        googleButton.setOnClickListener(purchaseClick);
        if(mApplication.isAmazon()) {
            googleButton.setText("One month recurring subscription through the Amazon Appstore");
        }
        Button restoreButton = (Button) findViewById(R.id.subs_restore_button);
        restoreButton.setOnClickListener(restoreClick);
        // Restore is only offered when isGoogle() is false.
        if(mApplication.isGoogle()) {
            restoreButton.setVisibility(View.GONE);
        }
    }

    /**
     * The new page is appended after the main page and then shown, so it ends up at index 1, which
     * is the index goBack removes.
     */
    protected void goForward(Subs_Activity_PrintSubscriber printView) {
        vFlipper.setInAnimation(forwardInAnimation);
        vFlipper.setOutAnimation(forwardOutAnimation);
        vFlipper.addView(printView);
        vFlipper.showNext();
    }

    protected void goBack() {
        vFlipper.setInAnimation(backInAnimation);
        vFlipper.setOutAnimation(backOutAnimation);
        // Child 0 is the main page; any other index means the print subscriber page is showing.
        if (vFlipper.getDisplayedChild() != 0) {
            vFlipper.showPrevious();
            // The page is removed after stepping back, so the next goForward adds a new page at
            // index 1 again.
            vFlipper.removeViewAt(1);
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Service.INPUT_METHOD_SERVICE);
            // Hides any keyboard left open by the page's text fields.
            imm.hideSoftInputFromWindow(vFlipper.getWindowToken(), 0);
        } else {
            dismiss();
            if(context!=null){
                ((Activity) context).onBackPressed();
            }
        }
    }

    protected View.OnClickListener printSubClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Subs_Activity_PrintSubscriber printView = new Subs_Activity_PrintSubscriber(context,goBackListener);
            goForward(printView);
        }
    };

    protected View.OnClickListener purchaseClick = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            // A purchase is requested for each product flagged monthly; both outcomes come back
            // through purchaseSuccess and purchaseFailed.
            for (PS_SubscriptionProduct prod : mApplication.getSubscriptionManager().getProductList()) {

                if (prod.monthly) {
                    Log.d("SubsLog",""+prod.product_id);
                    mApplication.getSubscriptionManager().requestSubscriptionPurchase((Activity) context, prod.product_id, prod.Guid, new PS_Misc.PurchaseListener() {
                        @Override
                        public void onPurchaseSuccess() {
                            purchaseSuccess();
                        }

                        @Override
                        public void onPurchaseFail() {
                            purchaseFailed();
                        }
                    });
                }
            }
        }
    };

    /**
     * Called when a subscription purchase fails.
     */

    protected void purchaseFailed() {
        // The toast uses the application context, so it does not depend on the dialog.
        Toast.makeText(mApplication, mApplication.getString(R.string.str_purchase_failed), Toast.LENGTH_SHORT).show();
    }

    protected void purchaseSuccess(){
        // Closes the dialog first, then confirms the purchase with a toast.
        dismiss();
        Toast.makeText(mApplication, mApplication.getString(R.string.str_purchase_success), Toast.LENGTH_SHORT).show();
    }

    protected View.OnClickListener restoreClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mApplication != null) {
                // The verify dialog stays up until the restore listener reports that transactions
                // were restored.
                mProgressDialog = new SubsVerifyDialog(context);
                mProgressDialog.show();
                mApplication.getSubscriptionManager().restoreTransactions(new PS_Misc.TransactionRestoreListener() {
                    @Override
                    public void onTransactionsRestored() {
                        mProgressDialog.dismiss();
                    }
                });
            }
        }
    };

    protected GoBackListener goBackListener = new GoBackListener() {
        @Override
        public void goBackClick() {
            goBack();
        }

        @Override
        public void resultOK(String subserberString, String orderString) {
            // Marks the user as logged in, then commits the IDs and the previouslyLoggedIn flag
            // synchronously before closing the dialog.
            mApplication.setPrintSubscriberLoggedIn(true);
            editor.putString("subscriberID", subserberString);
            editor.putString("orderID", orderString);
            editor.putBoolean("previouslyLoggedIn", true);
            editor.commit();
            finishActivity();
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);
        // Only touches that fall inside the decor view's hit rectangle reach the dialog's normal
        // dispatch; any other touch is returned as unhandled.
        if (!dialogBounds.contains((int)ev.getX(), (int)ev.getY())) {
            return false;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Closes the dialog after a successful print subscriber login.
     */
    protected void finishActivity() {
        dismiss();
    }

    @Override
    public void onBackPressed() {
        // Routes the back key through goBack so it leaves the second page before closing the
        // dialog.
        goBack();
    }

    /**
     * Callback the print subscriber page uses to ask for navigation back, or to report a
     * successful login with the entered IDs.
     */
    public interface GoBackListener {
        void goBackClick();

        void resultOK(String subserberString, String orderString);
    }
}
