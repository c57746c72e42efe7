package app.callback;

/**
 * One confetti particle: start position, velocity, size, colour, spin, round or square shape and
 * start delay; nothing changes after construction.
 */
public final class LayoutSpec {
    public final float x;
    public final float y;
    public final float vx;
    public final float vy;
    public final float size;
    public final int color;
    public final float spin;
    public final boolean round;
    public final float delay;

    public LayoutSpec(float x, float y, float vx, float vy, float size, int color, float spin, boolean round, float delay) {
        this.x = x;
        this.y = y;
        this.vx = vx;
        this.vy = vy;
        this.size = size;
        this.color = color;
        this.spin = spin;
        this.round = round;
        this.delay = delay;
    }
}
