/*
 * Wires MainActivity's views to its fields and handler methods, and undoes that wiring on request.
 * The constructor looks up each view by id under a root view. It stores four of them in the
 * activity's fields and attaches listeners that forward page selections and clicks to activity
 * methods. Each view that gets a listener is also kept in a private field, so unbind can later
 * detach the listeners and clear the activity fields. The constructor runs before unbind, and
 * unbind may run only once per instance.
 */
package com.bravilin;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.clans.fab.FloatingActionMenu;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; a null value marks the bindings as already
   * released.
   */
  private MainActivity target;

  /**
   * Kept only so unbind can remove the page listener from the same pager it was added to.
   */
  private View pagerView;

  private ViewPager.OnPageChangeListener pagerPageChangeListener;

  /**
   * This and the following view fields hold each click target, so unbind can clear its listener
   * without looking the view up again.
   */
  private View uploadsToQliqStorView;

  private View uploadsToEmrView;

  private View uploadsFaxView;

  private View fab1View;

  private View fab2View;

  private View fab3View;

  private View fabMedia1View;

  private View fabMedia2View;

  private View fabMedia3View;

  private View fabMedia4View;

  public MainActivity_ViewBinding(MainActivity target) {
    // Uses the window's decor view as the lookup root, so the activity's layout must already be in
    // place before this runs, or the required-view lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // The description string names the field and method only for the error raised when the id is
    // missing under source.
    view = Utils.findRequiredView(source, R.id.pager, "field 'mViewPager' and method 'onViewPageSelected'");
    target.mViewPager = Utils.castView(view, R.id.pager, "field 'mViewPager'", ViewPager.class);
    pagerView = view;
    // Only page selection is forwarded, while the scroll and state callbacks stay empty; for
    // example, settling on the third page calls onViewPageSelected(2), since ViewPager positions
    // start at zero.
    pagerPageChangeListener = new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        target.onViewPageSelected(position);
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    };
    ((ViewPager) view).addOnPageChangeListener(pagerPageChangeListener);
    // These three lookups fail if the view is absent or not of the given type; they attach no
    // listener, so no view is kept for unbind.
    target.mDrawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'mDrawerLayout'", DrawerLayout.class);
    target.menuMedia = Utils.findRequiredViewAsType(source, R.id.menu_media, "field 'menuMedia'", FloatingActionMenu.class);
    target.menuContacts = Utils.findRequiredViewAsType(source, R.id.menu_contacts, "field 'menuContacts'", FloatingActionMenu.class);
    view = Utils.findRequiredView(source, R.id.uploads_to_qliq_stor, "method 'onShowUploadsToQliqStor'");
    uploadsToQliqStorView = view;
    // DebouncingOnClickListener suppresses clicks that come too quickly after one another, so a
    // rapid double tap does not reach the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onShowUploadsToQliqStor();
      }
    });
    view = Utils.findRequiredView(source, R.id.uploads_to_emr, "method 'onShowUploadsToEmr'");
    uploadsToEmrView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onShowUploadsToEmr();
      }
    });
    view = Utils.findRequiredView(source, R.id.uploads_fax, "method 'onShowFaxUploads'");
    uploadsFaxView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onShowFaxUploads();
      }
    });
    // From here on, each fab view is bound the same way: look it up, keep it for unbind, and
    // attach a handler that takes no arguments.
    view = Utils.findRequiredView(source, R.id.fab1, "method 'onNewPersonalGroupPressed'");
    fab1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onNewPersonalGroupPressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.fab2, "method 'onNewPersonalContactPressed'");
    fab2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onNewPersonalContactPressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.fab3, "method 'onShowFavoritesPressed'");
    fab3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onShowFavoritesPressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.fab_media1, "method 'onNewDocumentPressed'");
    fabMedia1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onNewDocumentPressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.fab_media2, "method 'onNewPhotoPressed'");
    fabMedia2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onNewPhotoPressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.fab_media3, "method 'onNewVideoPressed'");
    fabMedia3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onNewVideoPressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.fab_media4, "method 'onNewAudioPressed'");
    fabMedia4View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onNewAudioPressed();
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // Copying the field to a local and nulling it before any other work makes a second unbind
    // throw instead of clearing everything twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;
    
    // Clearing these drops the activity's references to the bound views.
    target.mViewPager = null;
    target.mDrawerLayout = null;
    target.menuMedia = null;
    target.menuContacts = null;

    ((ViewPager) pagerView).removeOnPageChangeListener(pagerPageChangeListener);
    // The listener was removed from the pager just above; dropping it and the pager here releases
    // the binding's own references to them.
    pagerPageChangeListener = null;
    pagerView = null;
    // Each click listener captured the activity, so it is detached before the view reference is
    // dropped.
    uploadsToQliqStorView.setOnClickListener(null);
    uploadsToQliqStorView = null;
    uploadsToEmrView.setOnClickListener(null);
    uploadsToEmrView = null;
    uploadsFaxView.setOnClickListener(null);
    uploadsFaxView = null;
    fab1View.setOnClickListener(null);
    fab1View = null;
    fab2View.setOnClickListener(null);
    fab2View = null;
    fab3View.setOnClickListener(null);
    fab3View = null;
    fabMedia1View.setOnClickListener(null);
    fabMedia1View = null;
    fabMedia2View.setOnClickListener(null);
    fabMedia2View = null;
    fabMedia3View.setOnClickListener(null);
    fabMedia3View = null;
    fabMedia4View.setOnClickListener(null);
    fabMedia4View = null;
  }
}
