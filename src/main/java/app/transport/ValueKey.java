/*
 * Both equals and hashCode throw NullPointerException on every call, so instances cannot be
 * compared or used as hash keys.
 */
package app.transport;

public final class ValueKey {

  @Override
  public final boolean equals(Object other) {
    throw new NullPointerException();
  }

  @Override
  public final int hashCode() {
    throw new NullPointerException();
  }
}
