package app.onboarding;

import java.util.List;
import java.util.Map;

/**
 * A pixel-art mascot: rows of equal-length strings, a colour for each letter, and the accent
 * colour that tints the screens while it is chosen.
 */
public final class MascotInfo {
    public final String name;
    public final List<String> rows;
    public final Map<Character, Integer> colors;
    public final int color;

    public MascotInfo(String name, List<String> rows, Map<Character, Integer> colors, int color) {
        this.name = name;
        this.rows = rows;
        this.colors = colors;
        this.color = color;
    }
}
