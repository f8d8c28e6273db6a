/*
 * Static store for the shared terminal id and the fixed version byte 75 that starts every header.
 */
package app.auth;

public abstract class SessionInfo {
   private static String terminalId;

   public static byte getVersion() {
      return 75;
   }

   public static String getTerminalId() {
      return terminalId;
   }

   public static void setTerminalId(String id) {
      terminalId = id;
   }
}
