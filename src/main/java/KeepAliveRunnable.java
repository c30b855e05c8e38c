/**
 * Runnable whose run never returns; it sleeps 30 ms per loop pass.
 */
final class KeepAliveRunnable implements Runnable {
  private final PaccymanCanvas screen;
  
  KeepAliveRunnable(final PaccymanCanvas screen) {
    this.screen = screen;
  }

  public final void run() {
    // Sleeps forever in 30 ms steps.
    for (;;) {
      try {
        Thread.sleep(30);
      } catch (InterruptedException e) {
        // An interrupt is only logged, and the loop carries on.
        e.printStackTrace();
      }
    }
  }
}
