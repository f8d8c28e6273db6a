/*
 * Checked exception that carries only a message, with no cause.
 */
package app.auth;

public class ConnectionException extends Exception {
   public ConnectionException(String message) {
      super(message);
   }
}
