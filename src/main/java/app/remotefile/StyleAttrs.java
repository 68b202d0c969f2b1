/*
 * Holds a fixed attribute id array: three framework attributes followed by one id given as a raw
 * number.
 */
package app.remotefile;

public final class StyleAttrs
{
    public static final int[] ATTRS = new int[]{
            android.R.attr.fadingEdgeLength,
            android.R.attr.divider,
            android.R.attr.requiresFadingEdge,
            2130837615
    };
}
