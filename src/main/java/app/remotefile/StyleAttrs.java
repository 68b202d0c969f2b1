package app.remotefile;

public final class StyleAttrs
{
    /**
     * Fixed values in a fixed order; reordering them changes what each index holds.
     */
    public static final int[] ATTRS = new int[]{
            16842976,
            16843049,
            16843685,
            2130837615
    };
}
