/*
 * Three server states, declared in the order OK, BAD, OFFLINE.
 */
package app.onboarding;

public enum ServerStatus {
  OK,
  BAD,
  OFFLINE;

  ServerStatus() {}
}
