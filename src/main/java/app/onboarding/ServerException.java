/*
 * Checked exception that carries only a message string.
 */
package app.onboarding;

public final class ServerException extends Exception {
  public ServerException(String str) {
    super(str);
  }
}
