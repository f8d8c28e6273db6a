/*
 * Concatenates message and value with no separator; a null shows as "null".
 */
package app.talrotix.web;

public abstract class TextFormatter {

    public static String format(String message, String value) {
        return message + value;
    }
}
