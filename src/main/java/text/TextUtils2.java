package text;

public final class TextUtils2 {
    /** True for an empty string or one of whitespace only. */
    public static boolean isBlank(String s) {
        return s.trim().isEmpty();
    }

    /** The first n characters, or the whole string when it is shorter. */
    public static String take(String s, int n) {
        return s.substring(0, Math.min(n, s.length()));
    }

    /** All but the first n characters. */
    public static String drop(String s, int n) {
        return s.substring(Math.min(n, s.length()));
    }
}
