/*
 * Checked exception whose message carries a protocol code such as PT203.
 */
package app.certificate;

public class ProtocolException extends Exception{
	public ProtocolException(String message){
		super(message);
	}
}
