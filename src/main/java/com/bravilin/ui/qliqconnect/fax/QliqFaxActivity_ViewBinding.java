/*
 * Binds QliqFaxActivity's views and click handlers by id and clears them again in unbind. The
 * constructor finds each required view, assigns it to the activity's field, and wires three
 * clickable views to the activity's handler methods through debouncing listeners. It keeps those
 * three views so unbind can remove their listeners. unbind can run once; a second call throws.
 */
package com.bravilin.ui.qliqconnect.fax;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pchmn.materialchips.ChipsInput;
import com.bravilin.R;
import com.radaee.reader.PDFLayoutView;

public class QliqFaxActivity_ViewBinding implements Unbinder {
  private QliqFaxActivity target;

  private View chooseFaxContactView;

  private View attachDocView;

  private View sendFaxView;

  public QliqFaxActivity_ViewBinding(QliqFaxActivity target) {
    // Uses the window's decor view as the root, so the content view must already be set; onCreate
    // binds after setContentView.
    this(target, target.getWindow().getDecorView());
  }

  public QliqFaxActivity_ViewBinding(final QliqFaxActivity target, View source) {
    this.target = target;

    View view;
    // The description string is used in the error raised when the id is missing from the layout.
    view = Utils.findRequiredView(source, R.id.attach_doc, "field 'attachDoc' and method 'onAttachDoc'");
    target.attachDoc = Utils.castView(view, R.id.attach_doc, "field 'attachDoc'", TextView.class);
    attachDocView = view;
    // The debouncing listener drops clicks that arrive too close together, such as a double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAttachDoc();
      }
    });
    view = Utils.findRequiredView(source, R.id.send_fax, "field 'sendFax' and method 'onSendFax'");
    target.sendFax = Utils.castView(view, R.id.send_fax, "field 'sendFax'", Button.class);
    sendFaxView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendFax();
      }
    });
    target.mPdfView = Utils.findRequiredViewAsType(source, R.id.pdf_view, "field 'mPdfView'", PDFLayoutView.class);
    target.mPdfName = Utils.findRequiredViewAsType(source, R.id.pdf_name, "field 'mPdfName'", TextView.class);
    target.mContactsInput = Utils.findRequiredViewAsType(source, R.id.contacts_input, "field 'mContactsInput'", ChipsInput.class);
    target.mMessageInput = Utils.findRequiredViewAsType(source, R.id.text_message, "field 'mMessageInput'", EditText.class);
    // choose_fax_contact has no field, only a click handler, so only the view reference is kept.
    view = Utils.findRequiredView(source, R.id.choose_fax_contact, "method 'onAddNewFaxContact'");
    chooseFaxContactView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddNewFaxContact();
      }
    });
  }

  @Override
  public void unbind() {
    QliqFaxActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first is what makes a repeated unbind throw.
    this.target = null;

    target.attachDoc = null;
    target.sendFax = null;
    target.mPdfView = null;
    target.mPdfName = null;
    target.mContactsInput = null;
    target.mMessageInput = null;

    // Removing the listeners means the views no longer reference the activity through them.
    attachDocView.setOnClickListener(null);
    attachDocView = null;
    sendFaxView.setOnClickListener(null);
    sendFaxView = null;
    chooseFaxContactView.setOnClickListener(null);
    chooseFaxContactView = null;
  }
}
