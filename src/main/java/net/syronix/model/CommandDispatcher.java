/*
 * Runs queued commands on one background thread against a Calendar connection. startDispatcher
 * starts the thread, which sets up the calendar and then loops until stopDispatcher clears
 * mRunning. While the queue is empty the loop tries to connect, waits up to one second and starts
 * a server scan. Otherwise it takes the next command and runs it, holding network commands back
 * until the calendar is connected. add may be called from any thread, and cmdSync keeps its put
 * apart from the loop's emptiness check.
 */
package net.syronix.model;

import android.content.Context;

import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

public final class CommandDispatcher {
   public static final CommandDispatcher.Companion Companion = new CommandDispatcher.Companion();
   /**
    * One second, the same length as the idle wait in the main loop.
    */
   public static final long TICK_RESOLUTION = 1000L;
   private final Object cmdSync;
   private final Calendar calendar;
   private final LinkedBlockingQueue<Command> mCommands;
   /**
    * Counts consecutive failed connects to the current first server; at 2 that server is marked
    * bad.
    */
   private int mAttemptsServer;
   /**
    * Volatile so the loop thread sees the write from stopDispatcher without taking a lock.
    */
   private volatile boolean mRunning;
   private Thread dispatcherThread;
   private final ServerScanner serverScanner;

   public CommandDispatcher(Calendar calendar) {
      this.calendar = calendar;
      this.serverScanner = new ServerScanner();
      this.mCommands = new LinkedBlockingQueue<>();
      this.cmdSync = new Object();
   }

   /**
    * Network commands run only when connectionState() is 2 or later. Otherwise they are put back
    * at the tail of the queue, behind commands added later. A Throwable from any step ends the
    * loop without calling disconnect.
    */
   private final void calendarMainLoop(Context context) {
      try {
         // Connects to the first known server while disconnected; a server failing twice is marked bad
         class StateProcessor {
            /**
             * Does nothing in doze mode or unless the state is STATE_NO_CONNECT; with the screen
             * off it turns doze mode on instead of connecting.
             */
            public final void processState() {
               if (!CommandDispatcher.this.serverScanner.getDozeMode()
                     && CommandDispatcher.this.calendar.connectionState() == Calendar.STATE_NO_CONNECT) {
                  if (!CommandDispatcher.this.serverScanner.isOnScreen()) {
                     CommandDispatcher.this.serverScanner.setDozeMode(true);
                     return;
                  }

                  Server server = selectServer();
                  if (server != null) {
                     ServerManager manager = ServerManager.INSTANCE;
                     String address = manager.getAddress(server.getId());
                     // A connect result of 0 counts as a failed attempt. The counter is reset when
                     // a connect succeeds or a server is marked bad, so two failures in a row mark
                     // the current first server bad.
                     if (CommandDispatcher.this.calendar.connect(address) == 0) {
                        CommandDispatcher.this.mAttemptsServer++;
                        if (CommandDispatcher.this.mAttemptsServer >= 2) {
                           manager.markServerAsBad(server);
                           CommandDispatcher.this.mAttemptsServer = 0;
                        }
                     } else {
                        CommandDispatcher.this.mAttemptsServer = 0;
                     }
                  }
               }
            }

            /**
             * Returns the first listed server, or null when the list is empty or reading it throws
             * ClassCastException.
             */
            public final Server selectServer() {
               try {
                  Vector<Server> servers = ServerManager.INSTANCE.getServers();
                  if (!servers.isEmpty()) {
                     return servers.get(0);
                  }
               } catch (ClassCastException e) {
               }

               return null;
            }
         }

         StateProcessor stateProcessor = new StateProcessor();

         while (this.mRunning) {
            synchronized (this.cmdSync) {
               // Checked while holding cmdSync; wait releases that lock, so add can put commands
               // during the one-second pause.
               if (this.mCommands.isEmpty()) {
                  stateProcessor.processState();
                  this.cmdSync.wait(1000L);
                  this.serverScanner.scanAsync(false, context);
                  continue;
               }
            }

            // With no servers known, queued commands stay in the queue and a new scan is started;
            // this method then loops again without waiting.
            if (!ServerManager.INSTANCE.getServers().isEmpty()) {
               Command command = this.mCommands.take();
               if (command.getNeedNetwork()) {
                  if (this.calendar.connectionState() >= Calendar.STATE_CONNECTED) {
                     command.execute();
                     continue;
                  }

                  this.mCommands.put(command);
                  // Tries to connect before the held-back command comes round again.
                  stateProcessor.processState();
                  continue;
               }

               command.execute();
               continue;
            }

            this.serverScanner.scanAsync(false, context);
         }

         // Reached only once mRunning is false.
         this.calendar.disconnect();
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * On the dispatcher thread, pushes the importance and country masks and the day start, requests
    * one month from the current month start, syncs alerts and prepares client info, all before the
    * command loop begins.
    */
   private final void doInDispatcherThread(Context context) {
      Journal.add("Chat", "calendar thread was started");
      Calendar calendar = this.calendar;
      calendar.nativeImportanceMask(calendar.getImportanceMask());
      calendar.nativeCountriesMask(calendar.getDisabledCountries());
      calendar.nativeSetZero(calendar.dayStart());
      calendar.requestMonth(calendar.monthStart(), 1);
      calendar.syncAlerts(false);
      calendar.prepareClientInfo(context);
      calendarMainLoop(context);
      Journal.add("Chat", "calendar thread was stopped");
   }

   /**
    * The put happens under cmdSync, so it cannot land while the loop holds the lock for its
    * emptiness check; the queue has no capacity limit set, so put does not wait for room.
    */
   public final void add(Command cmd) {
      try {
         synchronized (this.cmdSync) {
            this.mCommands.put(cmd);
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * A terminated thread is dropped so that a new one can start; while a live thread exists the
    * call does nothing. The country load is queued as a network command, so it runs only once the
    * calendar is connected.
    */
   public final synchronized void startDispatcher(Context context) {
      Thread thread = this.dispatcherThread;
      if (thread != null && thread.getState() == Thread.State.TERMINATED) {
         this.dispatcherThread = null;
      }

      if (this.dispatcherThread == null) {
         // Set before the thread starts, so a stop during its startup calls still ends it.
         this.mRunning = true;
         this.dispatcherThread = new Thread(() -> doInDispatcherThread(context), "CalendarDispatcher");
         this.dispatcherThread.start();
         this.add(new Command(() -> this.calendar.loadCountries(), true));
      }
   }

   /**
    * Clears the flag, wakes a waiting loop and waits at most 500 ms for the thread; the reference
    * is cleared whether or not the thread has finished by then.
    */
   public final synchronized void stopDispatcher() {
      this.mRunning = false;
      synchronized (this.cmdSync) {
         this.cmdSync.notify();
      }

      Thread thread = this.dispatcherThread;
      if (thread == null) {
         return;
      }

      try {
         thread.join(500L);
      } catch (InterruptedException e) {
      } finally {
         this.dispatcherThread = null;
      }
   }

   // Rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   public static final class Companion {
      private Companion() {
      }
   }
}
