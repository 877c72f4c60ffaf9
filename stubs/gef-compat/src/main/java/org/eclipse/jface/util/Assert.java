package org.eclipse.jface.util;

/**
 * Replaces outside code: the assertions of old JFace (removed from JFace since), which GEF 3.2
 * calls. Part of the fragment org.valrilor.gef.compat of org.eclipse.gef, so that GEF finds it
 * beside its own classes. A failed assertion throws an IllegalArgumentException (for a null
 * object) or an IllegalStateException (for a false condition).
 */
public final class Assert
{
    private Assert()
    {
    }

    public static void isNotNull(Object object)
    {
        isNotNull(object, "");
    }

    public static void isNotNull(Object object, String message)
    {
        if (object == null) {
            // Old JFace threw its own AssertionFailedException here instead.
            throw new IllegalArgumentException("null argument: " + message);
        }
    }

    public static boolean isTrue(boolean expression)
    {
        return isTrue(expression, "");
    }

    public static boolean isTrue(boolean expression, String message)
    {
        if (!expression) {
            throw new IllegalStateException("assertion failed: " + message);
        }
        return expression;
    }
}
