package app.callback;

/**
 * Immutable set of position, size, rotation, colour, scale, visibility and alpha values; nothing
 * changes after construction.
 */
public final class LayoutSpec {
    public final float x;
    public final float y;
    public final float width;
    public final float height;
    public final float rotation;
    public final int color;
    public final float scale;
    public final boolean visible;
    public final float alpha;

    public LayoutSpec(float x, float y, float width, float height, float rotation, int color, float scale, boolean visible, float alpha) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.color = color;
        this.scale = scale;
        this.visible = visible;
        this.alpha = alpha;
    }
}
