/*
 * Binds the presence fragment's views to its fields, in the ButterKnife style. The constructor
 * finds each view by id in the inflated root and assigns it to the matching field. It throws if a
 * required view is missing or has the wrong type. unbind sets all of these fields back to null, so
 * the fragment's views must not be used after it.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pchmn.materialchips.ChipsInput;
import com.bravilin.R;

public class SettingsPresenceFragment_ViewBinding implements Unbinder {
  private SettingsPresenceFragment target;

  @UiThread
  public SettingsPresenceFragment_ViewBinding(SettingsPresenceFragment target, View source) {
    // The target is kept so that unbind can later clear the same fragment.
    this.target = target;

    target.mOnlineCheckBox = Utils.findRequiredViewAsType(source, R.id.presence_online, "field 'mOnlineCheckBox'", RadioButton.class);
    target.mDontDisturbCheckBox = Utils.findRequiredViewAsType(source, R.id.presence_do_not_disturb, "field 'mDontDisturbCheckBox'", RadioButton.class);
    target.mAwayCheckBox = Utils.findRequiredViewAsType(source, R.id.presence_away, "field 'mAwayCheckBox'", RadioButton.class);
    target.mAwayBox = Utils.findRequiredView(source, R.id.away_box, "field 'mAwayBox'");
    target.mPresenceMessageEdTx = Utils.findRequiredViewAsType(source, R.id.presence_message, "field 'mPresenceMessageEdTx'", EditText.class);
    target.mDeletePresenceMessage = Utils.findRequiredViewAsType(source, R.id.delete_presence_message, "field 'mDeletePresenceMessage'", ImageButton.class);
    target.mContactsInput = Utils.findRequiredViewAsType(source, R.id.presence_recipient, "field 'mContactsInput'", ChipsInput.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsPresenceFragment target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are nulled, so any later unbind call fails at the
    // check above.
    this.target = null;

    target.mOnlineCheckBox = null;
    target.mDontDisturbCheckBox = null;
    target.mAwayCheckBox = null;
    target.mAwayBox = null;
    target.mPresenceMessageEdTx = null;
    target.mDeletePresenceMessage = null;
    target.mContactsInput = null;
  }
}
