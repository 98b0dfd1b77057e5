/*
 * Lists invitations and offers a floating button that starts InviteInputEmailMobileActivity. The
 * InvitationsFragment is added to fragment_content under INVITATIONS_FRAGMENT only when no
 * fragment with that tag exists, and the transaction is executed at once.
 */
package com.bravilin.ui.qliqconnect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.github.clans.fab.FloatingActionButton;
import com.bravilin.R;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.qliqconnect.fragments.InvitationsFragment;

public class InvitationsListActivity extends BaseActivity {

    private static String INVITATIONS_FRAGMENT = "InvitationsFragment";

    public static Intent createStartActivityIntent(Context context) {
        return new Intent(context, InvitationsListActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.base_activity_list);


        FloatingActionButton fabAddNewInvite = findViewById(R.id.fab_new_conversation);
        fabAddNewInvite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                    startActivity(new Intent(InvitationsListActivity.this, InviteInputEmailMobileActivity.class));

            }
        });
        // The shared list layout's button gets the add icon here.
        fabAddNewInvite.setImageResource(R.drawable.fab_add);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();


        // Looking up the tag keeps a fragment restored after recreation from being added a second
        // time.
        InvitationsFragment fragment =(InvitationsFragment) getSupportFragmentManager().findFragmentByTag(INVITATIONS_FRAGMENT);

        if (fragment == null) {
            fragmentTransaction.add(R.id.fragment_content, InvitationsFragment.newInstance(), INVITATIONS_FRAGMENT);
        }
        fragmentTransaction.commit();
        // Runs the committed transaction synchronously so the fragment is attached before onCreate
        // returns.
        getSupportFragmentManager().executePendingTransactions();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_invitations, menu);
        return true;
    }
}
