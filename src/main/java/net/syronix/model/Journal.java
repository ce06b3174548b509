/*
 * Static logging front end that forwards tags and messages to native methods on one shared
 * instance. Each call does nothing while that instance is null. An UnsatisfiedLinkError from the
 * native side is caught, so a missing native method does not reach the caller.
 */
package net.syronix.model;

import android.util.Log;

import java.io.File;

public class Journal {
   private static Journal _sInstance = null;
   private static boolean _sIsRelease = false;
   private static String _sLogPath = null;

   /**
    * Formats with String.format before forwarding, so a format string that does not match its
    * arguments throws from here.
    */
   public static void add(String tag, String format, Object... args) {
      Journal journal = _sInstance;
      if (journal != null) {
         try {
            journal.internalAdd(tag, String.format(format, args));
         } catch (UnsatisfiedLinkError e) {
         }
      }
   }

   /**
    * Needs _sLogPath to be set first, since new File(null) throws NullPointerException; it creates
    * missing directories and only logs an error if that fails.
    */
   public static void checkPath() {
      File file = new File(_sLogPath);
      if (!file.exists() && !file.mkdirs()) {
         Log.e("MetaTrader", "Journal: Can't create path for journal");
      }
   }

   /**
    * Once the native debug call fails to link, _sIsRelease is set and later debug calls skip
    * formatting altogether.
    */
   public static void debug(String format, Object... args) {
      Journal journal = _sInstance;
      if (journal != null && !_sIsRelease) {
         try {
            journal.internalDebug(String.format(format, args));
         } catch (UnsatisfiedLinkError e) {
            // debug output is unavailable in release builds
            _sIsRelease = true;
         }
      }
   }

   public static void flush() {
      Journal journal = _sInstance;
      if (journal != null) {
         try {
            journal.internalFlush();
         } catch (UnsatisfiedLinkError e) {
         }
      }
   }

   public static void shutdown() {
      Journal journal = _sInstance;
      if (journal != null) {
         try {
            journal.internalShutdown();
         } catch (UnsatisfiedLinkError e) {
         }
      }
   }

   /**
    * Passes the message unformatted, so percent signs in it need no escaping.
    */
   public static void add(String tag, String message) {
      Journal journal = _sInstance;
      if (journal != null) {
         try {
            journal.internalAdd(tag, message);
         } catch (UnsatisfiedLinkError e) {
         }
      }
   }

   private native void internalAdd(String tag, String message);

   private native void internalDebug(String message);

   private native void internalFlush();

   private native void internalShutdown();
}
