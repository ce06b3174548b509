/*
 * Pairs a Runnable with a flag saying whether it needs a network connection; the dispatcher reads
 * the flag to decide when to run it, and execute runs the Runnable on the calling thread.
 */
package net.syronix.model;

public final class Command {
   private Runnable exec;
   private boolean needNetwork;

   public Command(Runnable exec, boolean needNetwork) {
      this.exec = exec;
      this.needNetwork = needNetwork;
   }

   public final void execute() {
      this.exec.run();
   }

   public final Runnable getExec() {
      return this.exec;
   }

   public final boolean getNeedNetwork() {
      return this.needNetwork;
   }

   public final void setExec(Runnable exec) {
      this.exec = exec;
   }

   public final void setNeedNetwork(boolean needNetwork) {
      this.needNetwork = needNetwork;
   }
}
