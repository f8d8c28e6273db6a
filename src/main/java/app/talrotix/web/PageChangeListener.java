/*
 * Declares an empty interface with no methods to implement.
 */
package app.talrotix.web;

public interface PageChangeListener {
}
