/*
 * Stand-in for Capacitor's Plugin, the host that loads this plugin: the host hands the plugin its
 * Android Context, and getContext gives it back.
 */
package com.getcapacitor;

import android.content.Context;

public class Plugin {
  private Context context;

  public void setContext(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }
}
