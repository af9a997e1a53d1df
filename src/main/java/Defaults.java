/**
 * Holds a single public int field, unset, set to 0xffff.
 */
public final class Defaults {
    public int unset = 0xffff;
}
