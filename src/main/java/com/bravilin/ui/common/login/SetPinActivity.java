/*
 * Runs a PIN setup screen with an info page (flipper child 0) and a shared keypad page (child 1).
 * The keypad page serves three stages tracked by pinPage: current PIN, new PIN and confirm PIN.
 * Each key tap edits that stage's buffer and refreshes four dots, then 150 ms later the stage
 * handler checks it. A full PIN goes to SecurityUtils for checking, and an empty message means it
 * passed. A matching confirm returns the new PIN in the result intent with SET_PIN_ACTION_OK, and
 * "later" returns SET_PIN_ACTION_LATER. The stage and all buffers go into the saved instance
 * state, so recreation resumes mid-entry.
 */
package com.bravilin.ui.common.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;

import com.bravilin.R;
import com.bravilin.models.common.SecuritySettings;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.utils.SecurityUtils;
import com.bravilin.widget.AlphaDrawable;

public class SetPinActivity extends BaseActivity {

    public static final String USER_NAME = "USER_NAME";

    private static final String CURRENT_VIEW = "CURRENT_VIEW";

    public static final String PIN_PREF = "Pin";

    /**
     * Result codes the caller receives: OK comes with an intent carrying the PIN, while LATER has
     * no data.
     */
    public static final int SET_PIN_ACTION_OK = 0;

    public static final int SET_PIN_ACTION_LATER = 1;

    /**
     * Stage values held in pinPage are 0 info, 1 current PIN, 2 new PIN and 3 confirm;
     * ENTER_NEW_PIN and CONFIRM_NEW_PIN are declared further down.
     */
    private static final int ENTER_CURRENT_PIN = 1;

    private static final int PIN_INFO_VIEW = 0;

    private static final String CURRENT_PIN_VALUE = "CURRENT_PIN_VALUE";

    private static final String NEW_PIN_VALUE = "NEW_PIN_VALUE";

    private static final String CONFIRM_PIN_VALUE = "CONFIRM_PIN_VALUE";

    public static final String EDIT_PIN_MODE = "EDIT_PIN_MODE";

    /**
     * Each stage keeps its own digit buffer, which grows to at most four characters through
     * handleSymbol.
     */
    private String mCurrentPin = "";

    private String mNewPin = "";

    private String mConfirmPin = "";

    private String mUserName;

    private ViewFlipper flipper_;

    private static final int ENTER_NEW_PIN = 2;

    private static final int CONFIRM_NEW_PIN = 3;

    /**
     * Decides which listener the keypad uses, which label is shown and which page the OK button of
     * an error alert reopens.
     */
    private int pinPage = PIN_INFO_VIEW;

    private boolean editPinMode;

    /**
     * The handler is posted rather than called directly, so it runs after the dot refresh and
     * reads the field as it stands 150 ms after the tap.
     */
    private View.OnClickListener currentPinDigitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCurrentPin = handleSymbol(v, mCurrentPin);
            updatePinUi(mCurrentPin);

            v.postDelayed(new Runnable() {

                @Override
                public void run() {
                    handleCurrentPin();
                }
            }, 150);

        }
    };

    private View.OnClickListener newPinDigitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mNewPin = handleSymbol(v, mNewPin);
            updatePinUi(mNewPin);
            v.postDelayed(new Runnable() {

                @Override
                public void run() {
                    handleNewEnteredPin();
                }
            }, 150);
        }
    };

    private View.OnClickListener confirmPinDigitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mConfirmPin = handleSymbol(v, mConfirmPin);
            updatePinUi(mConfirmPin);
            v.postDelayed(new Runnable() {

                @Override
                public void run() {
                    handleConfirmPin();
                }
            }, 150);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class's onCreate has already finished the activity, no layout or listeners
        // are set up.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.set_pin);

        flipper_ = findViewById(R.id.flipView);
        // To enforce users to set pin we should hide setPinLater button
        SecuritySettings settings = SecuritySettings.getSaved(this);
        if (settings.enforcePin) {
            findViewById(R.id.setPinLater).setVisibility(View.GONE);
            // The button is removed from layout, but the text only becomes invisible, so its space
            // stays reserved.
            findViewById(R.id.set_pin_later_text_view).setVisibility(View.INVISIBLE);
        }

        // A saved state wins over the intent, so rotating the screen mid-entry keeps the stage and
        // the typed digits instead of restarting from the extras.
        if (savedInstanceState != null) { // restore from saved state
            pinPage = savedInstanceState.getInt(CURRENT_VIEW, PIN_INFO_VIEW);

            mUserName = savedInstanceState.getString(USER_NAME);
            mCurrentPin = savedInstanceState.getString(CURRENT_PIN_VALUE, "");
            mNewPin = savedInstanceState.getString(NEW_PIN_VALUE, "");
            mConfirmPin = savedInstanceState.getString(CONFIRM_PIN_VALUE, "");
            editPinMode = savedInstanceState.getBoolean(EDIT_PIN_MODE, false);
        } else {

            pinPage = PIN_INFO_VIEW;
            if (getIntent() != null) {
                mUserName = getIntent().getStringExtra(USER_NAME);
                editPinMode = getIntent().getBooleanExtra(EDIT_PIN_MODE, false);
                // Edit mode skips the info page and asks for the existing PIN first.
                if (editPinMode) {
                    pinPage = ENTER_CURRENT_PIN;
                }
            }
        }
        // Every stage other than info shares flipper child 1; for example pinPage 2 or 3 also
        // shows child 1.
        flipper_.setDisplayedChild(pinPage == PIN_INFO_VIEW ? 0 : 1);
        // This must follow the pinPage restore, because it picks the keypad listener and dot state
        // from pinPage.
        initPinUi();

        findViewById(R.id.setPinLater).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setPinLater(v);

            }
        });

        findViewById(R.id.pinNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEnterPinPage();
            }
        });
        // In landscape both logos are hidden.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.logo1).setVisibility(View.GONE);
            View digitsLayout = findViewById(R.id.digits_layout);
            digitsLayout.findViewById(R.id.logo2).setVisibility(View.GONE);

        }
    }

    /**
     * The show* methods reset buffers, set the flipper child and pinPage, then rebind the keypad.
     * initPinUi must come last, because it reads the new pinPage.
     */
    public void showPinInfoPage() {
        mConfirmPin = "";
        mNewPin = "";
        mConfirmPin = "";
        flipper_.setDisplayedChild(0);
        pinPage = PIN_INFO_VIEW;
        initPinUi();
    }

    public void showCurrentPinPage() {
        mConfirmPin = "";
        mNewPin = "";
        mConfirmPin = "";
        flipper_.setDisplayedChild(1);
        pinPage = ENTER_CURRENT_PIN;
        initPinUi();
    }

    public void showEnterPinPage() {
        mConfirmPin = "";
        mNewPin = "";
        mConfirmPin = "";
        flipper_.setDisplayedChild(1);
        pinPage = ENTER_NEW_PIN;
        initPinUi();

    }

    /**
     * mNewPin is kept here so handleConfirmPin can compare the two entries.
     */
    public void showConfirmPinPage() {
        mConfirmPin = "";
        flipper_.setDisplayedChild(1);
        pinPage = CONFIRM_NEW_PIN;
        initPinUi();

    }

    public void setPinLater(View v) {

        setResult(SET_PIN_ACTION_LATER);
        finish();
    }

    /**
     * A tag of "-1" acts as delete: "123" becomes "12", and an empty buffer stays empty. Any other
     * tag is appended only below four characters, so "12" with tag "7" gives "127", while a tap on
     * "1234" leaves it unchanged.
     */
    private String handleSymbol(View v, String pin) {
        if ("-1".equals((String) v.getTag())) {
            if (!TextUtils.isEmpty(pin)) {
                pin = pin.substring(0, pin.length() - 1);
            }
        } else {
            if (pin.length() < 4) {
                pin = pin + v.getTag();
            }
        }
        return pin;
    }

    /**
     * Fills one dot per entered character; for example length 2 checks dots 1 and 2 and clears
     * dots 3 and 4. The label also follows pinPage, and the info stage uses the current-PIN
     * wording.
     */
    private void updatePinUi(String pin) {
        View digitsLayout = findViewById(R.id.digits_layout);
        int len = 0;
        if (!TextUtils.isEmpty(pin)) {
            len = pin.length();
        }
        ((ImageView) digitsLayout.findViewById(R.id.pin_digit1))
                .setImageResource(len >= 1 ? R.drawable.pin_item_checked : R.drawable.pin_item_normal);
        ((ImageView) digitsLayout.findViewById(R.id.pin_digit2))
                .setImageResource(len >= 2 ? R.drawable.pin_item_checked : R.drawable.pin_item_normal);
        ((ImageView) digitsLayout.findViewById(R.id.pin_digit3))
                .setImageResource(len >= 3 ? R.drawable.pin_item_checked : R.drawable.pin_item_normal);
        ((ImageView) digitsLayout.findViewById(R.id.pin_digit4))
                .setImageResource(len >= 4 ? R.drawable.pin_item_checked : R.drawable.pin_item_normal);
        if (pinPage == ENTER_CURRENT_PIN || pinPage == PIN_INFO_VIEW) {
            ((TextView) findViewById(R.id.pin_label)).setText(R.string.enter_current_pin);
        } else if (pinPage == ENTER_NEW_PIN) {
            ((TextView) findViewById(R.id.pin_label)).setText(R.string.enter_pin);
        } else if (pinPage == CONFIRM_NEW_PIN) {
            ((TextView) findViewById(R.id.pin_label)).setText(R.string.confirm_new_pin);
        }

    }

    private void initPinUi() {

        View digitsLayout = findViewById(R.id.digits_layout);
        // The new-PIN listener is the fallback when pinPage matches no known stage.
        View.OnClickListener clickListener = newPinDigitClickListener;
        // Only the listener differs between stages, so the same ten digit keys and delete key feed
        // whichever buffer belongs to the active stage.
        if (pinPage == ENTER_CURRENT_PIN || pinPage == PIN_INFO_VIEW) { // Entering
                                                                        // current pin
            clickListener = currentPinDigitClickListener;
            this.updatePinUi(mCurrentPin);

        } else if (pinPage == ENTER_NEW_PIN) {
            clickListener = newPinDigitClickListener;
            this.updatePinUi(mNewPin);
        } else if (pinPage == CONFIRM_NEW_PIN) {
            clickListener = confirmPinDigitClickListener;
            this.updatePinUi(mConfirmPin);
        }

        ImageView digit0 = digitsLayout.findViewById(R.id.digit0);
        digit0.setImageDrawable(new AlphaDrawable(ContextCompat.getDrawable(this, R.drawable.login_keyboard_0_normal)));
        digit0.setOnClickListener(clickListener);

        ImageView digit1 = digitsLayout.findViewById(R.id.digit1);
        digit1.setImageDrawable(new AlphaDrawable(ContextCompat.getDrawable(this, R.drawable.login_keyboard_1_normal)));
        digit1.setOnClickListener(clickListener);

        ImageView digit2 = digitsLayout.findViewById(R.id.digit2);
        digit2.setImageDrawable(new AlphaDrawable(ContextCompat.getDrawable(this, R.drawable.login_keyboard_2_normal)));
        digit2.setOnClickListener(clickListener);

        ImageView digit3 = digitsLayout.findViewById(R.id.digit3);
        digit3.setImageDrawable(new AlphaDrawable(ContextCompat.getDrawable(this, R.drawable.login_keyboard_3_normal)));
        digit3.setOnClickListener(clickListener);

        ImageView digit4 = digitsLayout.findViewById(R.id.digit4);
        digit4.setImageDrawable(new AlphaDrawable(ContextCompat.getDrawable(this, R.drawable.login_keyboard_4_normal)));
        digit4.setOnClickListener(clickListener);

        ImageView digit5 = digitsLayout.findViewById(R.id.digit5);
        digit5.setImageDrawable(new AlphaDrawable(ContextCompat.getDrawable(this, R.drawable.login_keyboard_5_normal)));
        digit5.setOnClickListener(clickListener);

        ImageView digit6 = digitsLayout.findViewById(R.id.digit6);
        digit6.setImageDrawable(new AlphaDrawable(ContextCompat.getDrawable(this, R.drawable.login_keyboard_6_normal)));
        digit6.setOnClickListener(clickListener);

        ImageView digit7 = digitsLayout.findViewById(R.id.digit7);
        digit7.setImageDrawable(new AlphaDrawable(ContextCompat.getDrawable(this, R.drawable.login_keyboard_7_normal)));
        digit7.setOnClickListener(clickListener);

        ImageView digit8 = digitsLayout.findViewById(R.id.digit8);
        digit8.setImageDrawable(new AlphaDrawable(ContextCompat.getDrawable(this, R.drawable.login_keyboard_8_normal)));
        digit8.setOnClickListener(clickListener);

        ImageView digit9 = digitsLayout.findViewById(R.id.digit9);
        digit9.setImageDrawable(new AlphaDrawable(ContextCompat.getDrawable(this, R.drawable.login_keyboard_9_normal)));
        digit9.setOnClickListener(clickListener);

        ImageView digitDel = digitsLayout.findViewById(R.id.digit_del);
        // The delete icon is tinted white with SRC_ATOP before wrapping, which keeps its shape and
        // replaces its colour.
        final Drawable digitDelDrawable = ContextCompat.getDrawable(this, R.drawable.icon_removecharacter);
        digitDelDrawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        digitDel.setImageDrawable(new AlphaDrawable(digitDelDrawable));
        digitDel.setOnClickListener(clickListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(USER_NAME, mUserName);
        outState.putString(CURRENT_PIN_VALUE, mCurrentPin);
        outState.putString(NEW_PIN_VALUE, mNewPin);
        outState.putString(CONFIRM_PIN_VALUE, mConfirmPin);
        outState.putBoolean(EDIT_PIN_MODE, editPinMode);

        // onCreate reads this key back with PIN_INFO_VIEW as the default.
        outState.putInt(CURRENT_VIEW, pinPage);
    }

    @Override
    public void onBackPressed() {
        // Outside edit mode, back from the keypad returns to the info page, and back from the info
        // page sends the task to the background instead of closing. In edit mode the activity
        // closes as usual.
        if (!editPinMode && flipper_.getDisplayedChild() == 1) {
            this.showPinInfoPage();
        } else if (editPinMode) {
            super.onBackPressed(); // standard behaviour
        } else {
            this.moveTaskToBack(true);
        }
    }

    protected void handleCurrentPin() {
        // Shorter entries are ignored, so the check fires only on the tap that completes the
        // fourth digit.
        if (mCurrentPin.length() == 4) {
            String validateMsg = SecurityUtils.validateCurrentPin(this, mCurrentPin);
            if (TextUtils.isEmpty(validateMsg)) {
                showEnterPinPage();
            } else {
                // The buffer is cleared before the alert, so the OK button's return to the
                // current-PIN page shows empty dots.
                mCurrentPin = "";
                showAlert(validateMsg);
            }
        }

    }

    protected void handleNewEnteredPin() {
        if (mNewPin.length() == 4) {

            String validateMsg = SecurityUtils.validatePin(this, mNewPin);
            if (TextUtils.isEmpty(validateMsg)) {
                showConfirmPinPage();
            } else {
                // The rejected PIN is cleared, and OK in the alert reopens the new-PIN page; until
                // then the dots still show the rejected entry.
                this.updatePinUi(mNewPin);
                mNewPin = "";
                showAlert(validateMsg);
            }
        }

    }

    protected void handleConfirmPin() {

        // A mismatch clears both entries, and since pinPage is then CONFIRM_NEW_PIN, the alert's
        // OK reopens the new-PIN page and the user types both again.
        if (mConfirmPin.length() == 4) {
            if (mNewPin.equals(mConfirmPin)) {

                onPinEntered();
            } else {
                mConfirmPin = "";
                mNewPin = "";
                showAlert(getString(R.string.wrong_pin));

            }
        }
    }

    /**
     * The alert cannot be cancelled, so the OK button is the only way back to the keypad. Which
     * page it reopens depends on pinPage at tap time, and every stage except current PIN goes to
     * new-PIN entry.
     */
    private void showAlert(String message) {
        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(SetPinActivity.this);
        dialog_builder.setTitle(R.string.err_msg);
        dialog_builder.setMessage(message);
        dialog_builder.setIcon(android.R.drawable.ic_dialog_alert);
        dialog_builder.setCancelable(false);
        dialog_builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (pinPage == ENTER_CURRENT_PIN) {
                    showCurrentPinPage();
                } else {
                    showEnterPinPage();

                }

            }
        });
        AlertDialog alertDialog = dialog_builder.create();
        alertDialog.show();
    }

    /**
     * Returns the confirmed PIN under "Pin" together with the "PinLogon" flag, then closes the
     * activity.
     */
    private void onPinEntered() {
        Intent ret = new Intent();
        ret.putExtra("PinLogon", true);
        ret.putExtra("Pin", mNewPin);
        setResult(SET_PIN_ACTION_OK, ret);
        finish();

    }

}
