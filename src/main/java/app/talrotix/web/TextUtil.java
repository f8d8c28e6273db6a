/*
 * Appends a boolean's text to a message: ("closeWv:", true) gives "closeWv:true", and a null
 * message throws NullPointerException.
 */
package app.talrotix.web;

public abstract class TextUtil {

    public static String appendBoolean(String message, boolean flag) {
        StringBuilder builder = new StringBuilder(message);
        builder.append(flag);
        return builder.toString();
    }
}
