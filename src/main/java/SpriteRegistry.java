/**
 * A single static table with room for 22 sprite objects.
 */
public final class SpriteRegistry {
    public static Object[] sprites = new Object[22];
}
