/*
 * Hosts a MessageFragment in the activity_modal layout, passing the scheme arguments on to it;
 * only the first menu item is offered.
 */
package com.dorritor.ja.catalogue.components.axes.message;

import android.os.Bundle;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseActivity;

public class MessageActivity extends BaseActivity {
  @Override
  protected int getLayoutResId() {
    return R.layout.activity_modal;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    MessageFragment fragment = new MessageFragment();
    passSchemeArgsToFragment(fragment);
    getNavigator().replaceFragmentInTab(R.id.mainContents, fragment);
  }

  @Override
  protected boolean isMenuItemAvailable(int position) {
    // Only position 0 counts as available; every other index returns false.
    return position == 0;
  }
}
