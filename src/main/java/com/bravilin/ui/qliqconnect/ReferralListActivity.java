/*
 * Declares an activity that adds no behavior to BaseActivity.
 */
package com.bravilin.ui.qliqconnect;

import com.bravilin.ui.common.main.BaseActivity;

public class ReferralListActivity extends BaseActivity
{
}
