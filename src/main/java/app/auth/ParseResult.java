/*
 * Holds what a DerReader call returns; the code here reads offset as the header size.
 */
package app.auth;

public class ParseResult {
   public int offset;

   /**
    * length of the contents
    */
   public int length;

   public int flags;

   public int count;

   public byte[] data;

   public int tag;

   public boolean valid;
}
