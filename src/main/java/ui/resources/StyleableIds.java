/*
 * Resource id constants: two indexes, firstMode and secondMode, and two three-entry attribute id
 * arrays that such indexes can select from.
 */
package ui.resources;

public abstract class StyleableIds {
    public static final int firstMode = 0;
    public static final int secondMode = 1;
    public static final int[] attrsPrimary = {
            2130968769,
            2130969092,
            2130969093
    };
    public static final int[] attrsSecondary = {
            2130968708,
            2130968835,
            2130969446
    };
}
