/*
 * Hosts the favorites list. On a fresh start it puts a FavoritesListFragment into fragment_content
 * under the tag "Favorite"; after recreation the fragment manager restores that fragment, so it is
 * not added again. The shared layout's new-conversation button is hidden, and the favorites
 * context menu fills the options menu.
 */
package com.bravilin.ui.qliqconnect;

import android.os.Bundle;
import android.view.Menu;

import com.bravilin.R;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.qliqconnect.fragments.FavoritesListFragment;
import com.bravilin.utils.UIUtils;

public class FavoriteListActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.base_activity_list);
        if (savedInstanceState == null) {
            FavoritesListFragment ff = new FavoritesListFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_content, ff, "Favorite")
                    .commit();
        }
        UIUtils.setGone(findViewById(R.id.fab_new_conversation));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_favorites_context, menu);
        return true;
    }
}
