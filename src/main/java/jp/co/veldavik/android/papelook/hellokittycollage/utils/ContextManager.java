/*
 * Holds a weak reference to the most recently fed Context in a lazily created singleton.
 * getContext returns null before any feed or after the context has been garbage-collected.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.utils;

import android.content.Context;

import java.lang.ref.WeakReference;

public class ContextManager
{
 public static ContextManager sharedInstance;
 /**
  * Because the reference is weak, holding it here does not keep the context alive.
  */
 public WeakReference<Context> mReference = null;

 public static void feedContext(Context context)
 {
  getSharedInstance().mReference = new WeakReference<Context>(context);
 }
 
 public static Context getContext()
 {
  ContextManager mContextManager = getSharedInstance();
  if (mContextManager.mReference == null) return null;
  return mContextManager.mReference.get();
 }
 
 private static ContextManager getSharedInstance()
 {
  if (sharedInstance == null) {
   sharedInstance = new ContextManager();
  }
  
  return sharedInstance;
 }

}
