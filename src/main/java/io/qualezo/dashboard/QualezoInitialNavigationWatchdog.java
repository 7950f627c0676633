package io.qualezo.dashboard;

import java.util.function.BooleanSupplier;

/**
 * One-shot timer that runs a recovery action when the initial navigation does
 * not report progress before the deadline. While recovery is not allowed, the
 * check is postponed instead of firing.
 */
final class QualezoInitialNavigationWatchdog {
  static final long DEADLINE_MS = 12_000L;
  static final long FOREGROUND_RECHECK_MS = 1_000L;

  interface Scheduler {
    Runnable schedule(long delayMs, Runnable action);
  }

  private final Scheduler scheduler;
  private final BooleanSupplier recoveryAllowed;
  private final Runnable recover;
  /**
   * The cancel handle for the task currently scheduled, or null.
   */
  private Runnable cancelPending;
  private boolean armed;
  /**
   * Bumped by cancel, so a task from an earlier start never fires even if removing it failed.
   */
  private int generation;

  QualezoInitialNavigationWatchdog(
    Scheduler scheduler,
    BooleanSupplier recoveryAllowed,
    Runnable recover
  ) {
    this.scheduler = scheduler;
    this.recoveryAllowed = recoveryAllowed;
    this.recover = recover;
  }

  void start() {
    // Restarting drops any earlier timer.
    cancel();
    armed = true;
    schedule(DEADLINE_MS, generation);
  }

  void cancel() {
    armed = false;
    generation++;
    if (cancelPending != null) {
      cancelPending.run();
      cancelPending = null;
    }
  }

  private void schedule(long delayMs, int expectedGeneration) {
    cancelPending = scheduler.schedule(delayMs, () -> {
      if (!armed || expectedGeneration != generation) {
        return;
      }
      cancelPending = null;
      // Recheck later while recovery is not allowed.
      if (!recoveryAllowed.getAsBoolean()) {
        // Rechecks every 1 s under the same generation, and recovery runs as soon as it is
        // allowed.
        schedule(FOREGROUND_RECHECK_MS, expectedGeneration);
        return;
      }
      armed = false;
      recover.run();
    });
  }
}
