/*
 * Assigns the four EditText fields of QliqFaxContact from the view tree by id and clears them
 * again on unbind. The one-argument constructor searches the activity window's decor view.
 * findRequiredViewAsType fails when a view is missing or has the wrong type, and its message names
 * the quoted field.
 */
package com.bravilin.ui.qliqconnect.fax;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bravilin.R;

public class QliqFaxContact_ViewBinding implements Unbinder {
  private QliqFaxContact target;

  public QliqFaxContact_ViewBinding(QliqFaxContact target) {
    this(target, target.getWindow().getDecorView());
  }

  public QliqFaxContact_ViewBinding(QliqFaxContact target, View source) {
    this.target = target;

    target.mFaxNumber = Utils.findRequiredViewAsType(source, R.id.fax_number, "field 'mFaxNumber'", EditText.class);
    target.mFaxOrganization = Utils.findRequiredViewAsType(source, R.id.fax_organization, "field 'mFaxOrganization'", EditText.class);
    target.mFaxContact = Utils.findRequiredViewAsType(source, R.id.fax_contact, "field 'mFaxContact'", EditText.class);
    target.mFaxVoiceNumber = Utils.findRequiredViewAsType(source, R.id.fax_voice_number, "field 'mFaxVoiceNumber'", EditText.class);
  }

  @Override
  public void unbind() {
    QliqFaxContact target = this.target;
    // target is cleared before the fields are, so only the first unbind succeeds; any later call
    // throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFaxNumber = null;
    target.mFaxOrganization = null;
    target.mFaxContact = null;
    target.mFaxVoiceNumber = null;
  }
}
