/*
 * Wraps a SpriteRenderer for one sprite and copies its per-frame marker boxes into instance fields
 * for other code to read. The constructor builds the sprite bank layers an animation set needs,
 * creates the renderer, starts sequence 0 and captures the first frame's boxes. tick re-reads the
 * boxes only when the frame index or flags change, and setAnim restarts a sequence only when
 * something differs or force is set. The marker boxes are static on SpriteRenderer and shared by
 * all sprites, so applyAnim reads them straight after its own renderFrame call.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class SpriteState {
    int id;
    /**
     * Maps a sprite id to its animation set; a missing id yields null and the unboxing in the id
     * constructor throws.
     */
    public static Hashtable idTable;
    public SpriteRenderer anim;
    public int screenX;
    public int screenY;
    /**
     * Frame and flags seen at the last re-read; starting at -1 makes the first tick re-read unless
     * the renderer reports frame -1.
     */
    private int lastFrame;
    private int lastFlags;
    /** Four-int marker boxes copied from the renderer; zeroed with a cleared flag when absent. */
    int[] bodyBox;
    int[] attackBox;
    int[] altAttackBox;
    int[] reactBox;
    int[] marker5;
    int[] frameRect;
    /**
     * Each count is 1 when its box was present in the current frame and 0 when absent.
     */
    int bodyBoxCount;
    int attackBoxCount;
    int altAttackBoxCount;
    int reactBoxCount;
    int has5;
    public static Hashtable cache;
    public boolean looping;
    boolean visible = true;

    public SpriteState(int id) {
        // Variant 0 is always used, and id stays 0 until the delegated constructor returns.
        this(((Integer) idTable.get(new Integer(id))).intValue(), 0);
        this.id = id;
    }

    public SpriteState(int animSet, int variant) {
        // Set -1 leaves anim and every box array null, so such an instance must not be ticked,
        // drawn or applied.
        if (animSet == -1) {
            return;
        }
        // Some sets also build companion layers before the renderer is made; sets 0 and 2 also
        // replace Effects.sharedState.
        if (animSet == 0) {
            SpriteBank.buildLayer(animSet, 1);
            SpriteBank.buildLayer(70, 0);
            // The nested constructor for set 70 falls to the last branch and builds layer 70,
            // variant 0 a second time.
            Effects.sharedState = new SpriteState(70, 0);
        } else if (animSet == 4) {
            // The layer group for set 4 depends on the scene kind; a scene in none of the three
            // groups gets no extra layers.
            if (World.isSetA(World.sceneKind)) {
                SpriteBank.buildLayer(4, 11);
                SpriteBank.buildLayer(4, 9);
                SpriteBank.buildLayer(4, 7);
                SpriteBank.buildLayer(4, 8);
                SpriteBank.buildLayer(4, 12);
                SpriteBank.buildLayer(4, 10);
            } else if (World.isSetB(World.sceneKind) || World.isSetC(World.sceneKind)) {
                SpriteBank.buildLayer(4, 4);
                SpriteBank.buildLayer(4, 6);
                SpriteBank.buildLayer(4, 2);
                SpriteBank.buildLayer(4, 0);
                SpriteBank.buildLayer(4, 1);
                SpriteBank.buildLayer(4, 3);
                SpriteBank.buildLayer(4, 5);
            }
        } else if (animSet == 11) {
            SpriteBank.buildLayer(animSet, variant);
        } else if (animSet == 2) {
            SpriteBank.buildLayer(animSet, 1);
            SpriteBank.buildLayer(70, 0);
            Effects.sharedState = new SpriteState(70, 0);
        } else if (animSet == 13) {
            SpriteBank.buildLayer(animSet, variant);
            SpriteBank.buildLayer(76, 0);
        } else if (animSet == 8) {
            SpriteBank.buildLayer(animSet, variant);
            SpriteBank.buildLayer(82, 0);
            SpriteBank.buildLayer(93, 0);
            Effects.initParticles();
        } else if (animSet == 9) {
            SpriteBank.buildLayer(animSet, variant);
            SpriteBank.buildLayer(animSet, 1);
            SpriteBank.buildLayer(animSet, 2);
        } else if (animSet == 6) {
            // Set 6 builds variants 0 and 1 whatever variant is passed, though the renderer still
            // receives the passed variant.
            SpriteBank.buildLayer(animSet, 0);
            SpriteBank.buildLayer(animSet, 1);
        } else {
            SpriteBank.buildLayer(animSet, variant);
        }
        this.anim = new SpriteRenderer();
        this.anim.setAnimSet(animSet, variant);
        // The renderer must start a sequence before applyAnim can render a frame.
        this.anim.startSequence(0, false, 0);
        this.looping = false;
        this.lastFrame = -1;
        this.lastFlags = 0;
        this.screenX = 0;
        this.screenY = 0;
        this.bodyBox = new int[4];
        this.attackBox = new int[4];
        this.altAttackBox = new int[4];
        this.reactBox = new int[4];
        this.marker5 = new int[4];
        this.frameRect = new int[4];
        // The offset starts at (0, 0); draw later sets it from its own arguments.
        this.anim.setOffset(this.screenX, this.screenY);
        applyAnim();
    }

    public SpriteState(SpriteState other) {
        this(other.anim.animSet, other.anim.variant);
        this.id = other.id;
    }

    public final void tick(int steps) {
        this.anim.advance(steps);
        int currentFrame = anim.frameIndex;
        int currentFlags = anim.flags;
        if (lastFrame != currentFrame || lastFlags != currentFlags) {
            applyAnim();
            lastFrame = currentFrame;
            lastFlags = currentFlags;
        }
    }

    public final void applyAnim() {
        if (this.anim.animSet != -1) {
            // Slot 4 of each shared marker box is set to -1 before rendering, so a box still at -1
            // afterwards counts as absent. For set -1 nothing is reset or rendered, and the copies
            // below take whatever the last render by any sprite left.
            SpriteRenderer.markerBox1[4] = -1;
            SpriteRenderer.markerBox2[4] = -1;
            SpriteRenderer.markerBox3[4] = -1;
            SpriteRenderer.markerBox4[4] = -1;
            SpriteRenderer.markerBox5[4] = -1;
            this.anim.renderFrame(3);
        }
        if (SpriteRenderer.markerBox1[4] != -1) {
            this.bodyBox[0] = SpriteRenderer.markerBox1[0];
            this.bodyBox[1] = SpriteRenderer.markerBox1[1];
            this.bodyBox[2] = SpriteRenderer.markerBox1[2];
            this.bodyBox[3] = SpriteRenderer.markerBox1[3];
            this.bodyBoxCount = 1;
        } else {
            this.bodyBox[0] = 0;
            this.bodyBox[1] = 0;
            this.bodyBox[2] = 0;
            this.bodyBox[3] = 0;
            this.bodyBoxCount = 0;
        }
        if (SpriteRenderer.markerBox2[4] != -1) {
            this.attackBox[0] = SpriteRenderer.markerBox2[0];
            this.attackBox[1] = SpriteRenderer.markerBox2[1];
            this.attackBox[2] = SpriteRenderer.markerBox2[2];
            this.attackBox[3] = SpriteRenderer.markerBox2[3];
            this.attackBoxCount = 1;
        } else {
            this.attackBox[0] = 0;
            this.attackBox[1] = 0;
            this.attackBox[2] = 0;
            this.attackBox[3] = 0;
            this.attackBoxCount = 0;
        }
        if (SpriteRenderer.markerBox3[4] != -1) {
            this.altAttackBox[0] = SpriteRenderer.markerBox3[0];
            this.altAttackBox[1] = SpriteRenderer.markerBox3[1];
            this.altAttackBox[2] = SpriteRenderer.markerBox3[2];
            this.altAttackBox[3] = SpriteRenderer.markerBox3[3];
            this.altAttackBoxCount = 1;
        } else {
            this.altAttackBox[0] = 0;
            this.altAttackBox[1] = 0;
            this.altAttackBox[2] = 0;
            this.altAttackBox[3] = 0;
            this.altAttackBoxCount = 0;
        }
        if (SpriteRenderer.markerBox4[4] != -1) {
            this.reactBox[0] = SpriteRenderer.markerBox4[0];
            this.reactBox[1] = SpriteRenderer.markerBox4[1];
            this.reactBox[2] = SpriteRenderer.markerBox4[2];
            this.reactBox[3] = SpriteRenderer.markerBox4[3];
            this.reactBoxCount = 1;
        } else {
            this.reactBox[0] = 0;
            this.reactBox[1] = 0;
            this.reactBox[2] = 0;
            this.reactBox[3] = 0;
            this.reactBoxCount = 0;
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

    public final void setAnim(int seqIndex, int flags, boolean loop, boolean force) {
        // Example: same sequence, flags and loop setting on an unfinished animation skips the
        // restart, so calling this every frame does not reset playback; switching loop from false
        // to true restarts it.
        if (force || this.anim.animId != seqIndex || this.anim.isFinished() || flags != this.anim.flags || this.looping != loop) {
            this.anim.startSequence(seqIndex, loop, flags);
        }
        // Updated even when no restart happens, so the next call compares against this value.
        this.looping = loop;
    }

    public final void draw(Graphics gfx, int x, int y) {
        if (visible) {
            // Drawing uses the passed coordinates, not screenX and screenY, which setPosition only
            // stores.
            this.anim.setOffset(x, y);
            this.anim.paint(gfx);
        }
    }

    public final void setPosition(int x, int y) {
        this.screenX = x;
        this.screenY = y;
    }

    public final void computeFrameRect() {
        this.anim.computeBounds();
        // Slots 0 and 1 take bounds 0 and 1, and slots 2 and 3 take bounds 4 and 5.
        this.frameRect[0] = SpriteRenderer.bounds[0];
        this.frameRect[1] = SpriteRenderer.bounds[1];
        // Keeps x, y and entries 4 and 5 of the renderer's bounds, which BallLungeState reads as
        // width.
        this.frameRect[2] = SpriteRenderer.bounds[4];
        this.frameRect[3] = SpriteRenderer.bounds[5];
    }
}
