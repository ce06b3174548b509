/*
 * Static constants only: two index values and two fixed three-element int arrays.
 */
package app.resources2;

public abstract class ArrayResourceIds {
    public static final int firstIndex = 0;
    public static final int secondIndex = 1;
    public static final int[] presetIds = {0x7f0300da, 0x7f03027c, 0x7f03027d};
    public static final int[] styleIds = {0x7f03009b, 0x7f03012b, 0x7f03040f};
}
