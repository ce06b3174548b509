/*
 * Holds one process-wide alerts store whose operations all run in native code. Java keeps only the
 * store file path and makes sure the native side has been given that path before a query runs.
 */
package net.syronix.model;

import android.text.TextUtils;

import app.calendar.StoragePaths;

public final class Alert {
   private static Alert instance;
   private String alertsPath;

   private Alert() {
   }

   /**
    * The first call creates the instance and passes the storage alerts path to init; later calls
    * return the same object.
    */
   public static Alert getInstance() {
      if (instance == null) {
         instance = new Alert();
         instance.init(StoragePaths.getAlertsFilePath());
      }

      return instance;
   }

   public native boolean addAlert(CalendarAlert alert, long time);

   public native CalendarAlert alertById(long id);

   public native CalendarAlert alertByPosition(int position);

   /**
    * If the path is still null or empty, init runs again first, so queryAlerts is reached only
    * after a path has been assigned and handed to the native side.
    */
   public CalendarAlert[] checkAlerts(long time) {
      if (TextUtils.isEmpty(this.alertsPath)) {
         this.init(StoragePaths.getAlertsFilePath());
      }

      return this.queryAlerts(time);
   }

   public native boolean delAlert(long[] ids);

   /**
    * Stores the path before the native initializer gets it; synchronized so two init calls do not
    * interleave.
    */
   public synchronized void init(String alertsPath) {
      this.alertsPath = alertsPath;
      this.baseInitialize(alertsPath);
   }

   private native boolean baseInitialize(String alertsPath);

   public native long nextAlertTime(long time);

   public native CalendarAlert[] queryAlerts(long time);

   public native boolean baseSave();

   public native int total();
}
