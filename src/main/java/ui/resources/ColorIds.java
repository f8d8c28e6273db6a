/*
 * Integer constants holding three color resource ids as fixed literals.
 */
package ui.resources;

public abstract class ColorIds {
    public static final int colorFirst = 2131099713;
    public static final int colorSecond = 2131099718;
    public static final int colorThird = 2131099723;

}
