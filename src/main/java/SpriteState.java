import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Wraps a SpriteRenderer and caches the marker boxes and bounds of its current frame.
 */
public final class SpriteState {
    int id;
    public static Hashtable idTable;
    public SpriteRenderer renderer;
    public int offsetX;
    public int offsetY;
    private int lastFrame;
    private int lastFlags;
    /** Four-int marker boxes copied from the renderer; zeroed with a cleared flag when absent. */
    int[] marker1;
    int[] marker2;
    int[] marker3;
    int[] marker4;
    int[] marker5;
    int[] bounds;
    int has1;
    int has2;
    int has3;
    int has4;
    int has5;
    public static Hashtable cache;
    public boolean mirrored;
    boolean visible = true;

    public SpriteState(int id) {
        // Throws a NullPointerException if the id is missing from idTable.
        this(((Integer) idTable.get(new Integer(id))).intValue(), 0);
        this.id = id;
    }

    public SpriteState(int animSet, int variant) {
        // Set -1 builds nothing, leaving renderer and the arrays null; any method call will then
        // throw.
        if (animSet == -1) {
            return;
        }
        // Some sets also build companion layers before the renderer is made; sets 0 and 2 also
        // replace Effects.sharedState.
        if (animSet == 0) {
            MapLoader.buildLayer(animSet, 1);
            MapLoader.buildLayer(70, 0);
            Effects.sharedState = new SpriteState(70, 0);
        } else if (animSet == 4) {
            // For set 4 the layers depend on the scene kind; a kind in none of the three groups
            // builds no layer.
            if (MathUtil2.isSetA(MathUtil2.sceneKind)) {
                MapLoader.buildLayer(4, 11);
                MapLoader.buildLayer(4, 9);
                MapLoader.buildLayer(4, 7);
                MapLoader.buildLayer(4, 8);
                MapLoader.buildLayer(4, 12);
                MapLoader.buildLayer(4, 10);
            } else if (MathUtil2.isSetB(MathUtil2.sceneKind) || MathUtil2.isSetC(MathUtil2.sceneKind)) {
                MapLoader.buildLayer(4, 4);
                MapLoader.buildLayer(4, 6);
                MapLoader.buildLayer(4, 2);
                MapLoader.buildLayer(4, 0);
                MapLoader.buildLayer(4, 1);
                MapLoader.buildLayer(4, 3);
                MapLoader.buildLayer(4, 5);
            }
        } else if (animSet == 11) {
            MapLoader.buildLayer(animSet, variant);
        } else if (animSet == 2) {
            MapLoader.buildLayer(animSet, 1);
            MapLoader.buildLayer(70, 0);
            Effects.sharedState = new SpriteState(70, 0);
        } else if (animSet == 13) {
            MapLoader.buildLayer(animSet, variant);
            MapLoader.buildLayer(76, 0);
        } else if (animSet == 8) {
            MapLoader.buildLayer(animSet, variant);
            MapLoader.buildLayer(82, 0);
            MapLoader.buildLayer(93, 0);
            Effects.initBank();
        } else if (animSet == 9) {
            MapLoader.buildLayer(animSet, variant);
            MapLoader.buildLayer(animSet, 1);
            MapLoader.buildLayer(animSet, 2);
        } else if (animSet == 6) {
            MapLoader.buildLayer(animSet, 0);
            MapLoader.buildLayer(animSet, 1);
        } else {
            MapLoader.buildLayer(animSet, variant);
        }
        this.renderer = new SpriteRenderer();
        this.renderer.setAnimSet(animSet, variant);
        // The renderer must start a sequence before refreshBoxes can render a frame.
        this.renderer.startSequence(0, false, 0);
        this.mirrored = false;
        this.lastFrame = -1;
        this.lastFlags = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.marker1 = new int[4];
        this.marker2 = new int[4];
        this.marker3 = new int[4];
        this.marker4 = new int[4];
        this.marker5 = new int[4];
        this.bounds = new int[4];
        this.renderer.setOffset(this.offsetX, this.offsetY);
        refreshBoxes();
    }

    public SpriteState(SpriteState other) {
        // The copy builds a fresh renderer from the same set and variant and starts at sequence 0,
        // not the other frame.
        this(other.renderer.animSet, other.renderer.variant);
        this.id = other.id;
    }

    public final void advance(int steps) {
        this.renderer.advance(steps);
        int currentFrame = renderer.frameIndex;
        int currentFlags = renderer.flags;
        // Boxes are measured again only when the frame or flags changed, saving a render per tick.
        if (lastFrame != currentFrame || lastFlags != currentFlags) {
            refreshBoxes();
            lastFrame = currentFrame;
            lastFlags = currentFlags;
        }
    }

    /**
     * Reads the marker boxes from a render with mode 3. SpriteRenderer's shared static boxes serve
     * as scratch, and index 4 = -1 means no marker.
     */
    public final void refreshBoxes() {
        SpriteRenderer r2;
        // With no set loaded the boxes are not reset, so values left from another sprite's render
        // may be copied.
        if ((r2 = this.renderer).animSet != -1) {
            SpriteRenderer.markerBox1[4] = -1;
            SpriteRenderer.markerBox2[4] = -1;
            SpriteRenderer.markerBox3[4] = -1;
            SpriteRenderer.markerBox4[4] = -1;
            SpriteRenderer.markerBox5[4] = -1;
            r2.renderFrame(3);
        }
        if (SpriteRenderer.markerBox1[4] != -1) {
            this.marker1[0] = SpriteRenderer.markerBox1[0];
            this.marker1[1] = SpriteRenderer.markerBox1[1];
            this.marker1[2] = SpriteRenderer.markerBox1[2];
            this.marker1[3] = SpriteRenderer.markerBox1[3];
            this.has1 = 1;
        } else {
            this.marker1[0] = 0;
            this.marker1[1] = 0;
            this.marker1[2] = 0;
            this.marker1[3] = 0;
            this.has1 = 0;
        }
        if (SpriteRenderer.markerBox2[4] != -1) {
            this.marker2[0] = SpriteRenderer.markerBox2[0];
            this.marker2[1] = SpriteRenderer.markerBox2[1];
            this.marker2[2] = SpriteRenderer.markerBox2[2];
            this.marker2[3] = SpriteRenderer.markerBox2[3];
            this.has2 = 1;
        } else {
            this.marker2[0] = 0;
            this.marker2[1] = 0;
            this.marker2[2] = 0;
            this.marker2[3] = 0;
            this.has2 = 0;
        }
        if (SpriteRenderer.markerBox3[4] != -1) {
            this.marker3[0] = SpriteRenderer.markerBox3[0];
            this.marker3[1] = SpriteRenderer.markerBox3[1];
            this.marker3[2] = SpriteRenderer.markerBox3[2];
            this.marker3[3] = SpriteRenderer.markerBox3[3];
            this.has3 = 1;
        } else {
            this.marker3[0] = 0;
            this.marker3[1] = 0;
            this.marker3[2] = 0;
            this.marker3[3] = 0;
            this.has3 = 0;
        }
        if (SpriteRenderer.markerBox4[4] != -1) {
            this.marker4[0] = SpriteRenderer.markerBox4[0];
            this.marker4[1] = SpriteRenderer.markerBox4[1];
            this.marker4[2] = SpriteRenderer.markerBox4[2];
            this.marker4[3] = SpriteRenderer.markerBox4[3];
            this.has4 = 1;
        } else {
            this.marker4[0] = 0;
            this.marker4[1] = 0;
            this.marker4[2] = 0;
            this.marker4[3] = 0;
            this.has4 = 0;
        }
        if (SpriteRenderer.markerBox5[4] != -1) {
            this.marker5[0] = SpriteRenderer.markerBox5[0];
            this.marker5[1] = SpriteRenderer.markerBox5[1];
            this.marker5[2] = SpriteRenderer.markerBox5[2];
            this.marker5[3] = SpriteRenderer.markerBox5[3];
            this.has5 = 1;
            return;
        }
        this.marker5[0] = 0;
        this.marker5[1] = 0;
        this.marker5[2] = 0;
        this.marker5[3] = 0;
        this.has5 = 0;
    }

    public final void play(int seqIndex, int flags, boolean mirror, boolean force) {
        // A sequence restarts only when something changed or it had finished, so replaying each
        // tick does not rewind it.
        if (force || this.renderer.seqIndex != seqIndex || this.renderer.isFinished() || flags != this.renderer.flags || this.mirrored != mirror) {
            this.renderer.startSequence(seqIndex, mirror, flags);
        }
        this.mirrored = mirror;
    }

    public final void paint(Graphics gfx, int x, int y) {
        if (visible) {
            this.renderer.setOffset(x, y);
            this.renderer.paint(gfx);
        }
    }

    public final void setOrigin(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public final void updateBounds() {
        this.renderer.computeBounds();
        this.bounds[0] = SpriteRenderer.bounds[0];
        this.bounds[1] = SpriteRenderer.bounds[1];
        // Keeps x, y and entries 4 and 5 of the renderer's bounds, which ScrollTask reads as
        // width.
        this.bounds[2] = SpriteRenderer.bounds[4];
        this.bounds[3] = SpriteRenderer.bounds[5];
    }
}
