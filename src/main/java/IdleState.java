/**
 * Declares an empty class with no fields, methods or behavior.
 */
public final class IdleState {
}
