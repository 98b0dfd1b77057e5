/*
 * Connects the activity to its layout. The constructors look up the required feed_list
 * RecyclerView and attach a debounced click listener on add_new_fax_contact that calls
 * onAddNewFaxContact(). unbind() detaches both.
 */
package com.bravilin.ui.qliqconnect.fax;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bravilin.R;

public class ChooseFaxContactsActivity_ViewBinding implements Unbinder {
  private ChooseFaxContactsActivity target;

  private View view7f090034;

  public ChooseFaxContactsActivity_ViewBinding(ChooseFaxContactsActivity target) {
    // With one argument, the window's decor view is the source for the view lookups.
    this(target, target.getWindow().getDecorView());
  }

  public ChooseFaxContactsActivity_ViewBinding(final ChooseFaxContactsActivity target,
      View source) {
    this.target = target;

    View view;
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.feed_list, "field 'mRecyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.add_new_fax_contact, "method 'onAddNewFaxContact'");
    view7f090034 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddNewFaxContact();
      }
    });
  }

  @Override
  public void unbind() {
    ChooseFaxContactsActivity target = this.target;
    // A second unbind() throws, because the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;

    view7f090034.setOnClickListener(null);
    view7f090034 = null;
  }
}
