/*
 * Tells whether preferences hold a value under the account token key, the test other code uses to
 * decide whether a signed-in session was saved.
 */
package com.elnerel.blogapp.config;

import android.os.Handler;
import android.os.Looper;

import com.elnerel.blogapp.util.AccountHelper;
import com.elnerel.blogapp.util.PrefsUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class PrefsState {

  private static final ExecutorService executor = Executors.newSingleThreadExecutor();
  private static AtomicBoolean initialized = new AtomicBoolean(false);
  private static Handler mainHandler = new Handler(Looper.getMainLooper());

  public static boolean hasSavedState(){
    // Any stored value counts; only a missing key, read back as the null default, gives false.
    return PrefsUtil.getString(AccountHelper.tokenKey, null) != null;
  }

}
