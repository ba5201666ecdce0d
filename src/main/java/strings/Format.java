/*
 * Joins the given strings end to end, with no separator between them.
 */
package strings;

public final class Format {
    public static String join(String... parts) {
        return String.join("", parts);
    }
}
