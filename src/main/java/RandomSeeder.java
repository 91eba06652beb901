/*
 * Background thread that makes a SecureRandom seed itself by drawing one int at minimum priority,
 * so any seeding cost falls on this thread, and it logs when done.
 */
import java.security.SecureRandom;

final class RandomSeeder extends Thread {

  private final SecureRandom random;

  RandomSeeder(SecureRandom random) {
    this.random = random;
  }

  public void run() {
    try {
      setPriority(Thread.MIN_PRIORITY);
      random.nextInt(); // seeds the SecureRandom generator
      System.out.println("random number generator initialized...");
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
