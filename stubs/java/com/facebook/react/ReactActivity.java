// Stand-in for React Native's ReactActivity: React Native needs a phone's JavaScript engine, so this
// only hands the activity's life to its delegate, as the real one does.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
  private ReactActivityDelegate delegate;

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  public ReactActivityDelegate getReactActivityDelegate() {
    return delegate;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The delegate is made here and gets no saved state; React Native makes it in the constructor.
    delegate = createReactActivityDelegate();
    delegate.onCreate();
  }

  @Override
  public void onBackPressed() {
    if (!delegate.onBackPressed()) invokeDefaultOnBackPressed();
  }

  /** What back does when JavaScript does not take it: the activity finishes. */
  public void invokeDefaultOnBackPressed() {
    finish();
  }
}
