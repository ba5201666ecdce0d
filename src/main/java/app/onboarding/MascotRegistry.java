package app.onboarding;

import java.util.LinkedHashMap;
import java.util.NoSuchElementException;

import collections.ListUtils;
import collections.MapUtils;
import tuples.MascotEntry;

public abstract class MascotRegistry {

    public static MascotInfo selectedMascot() {
        String name = AgentUtils.prefs.getString("mascot", "owl");
        // This covers a null value stored under the key.
        if (name == null)
            name = "owl";
        // An unknown name falls back to the owl.
        MascotInfo selected = MASCOTS.get(name);
        if (selected == null) {
            MascotInfo fallback = MASCOTS.get("owl");
            // This throws only when no "owl" key exists. An "owl" key mapped to null makes this
            // method return null.
            if (fallback == null && !MASCOTS.containsKey("owl"))
                throw new NoSuchElementException("Key owl is missing in the map.");
            selected = fallback;
        }
        return selected;
    }

    /** Built-in mascots by name. */
    public static final LinkedHashMap<String, MascotInfo> MASCOTS;

    static {
        // Each mascot is 13 rows of 16 characters. Its map gives each letter an ARGB color int; -1
        // is opaque white (0xFFFFFFFF). The last argument repeats one palette color.
        MascotInfo owl = new MascotInfo("owl",
                ListUtils.listOf(new String[]{"..D..........D..", "..BD........DB..", "..BBBBBBBBBBBB..",
                        ".BBWWWWBBWWWWBB.", ".BWWWKKWWKKWWWB.", ".BWWWKKWWKKWWWB.", ".BBWWWWOOWWWWBB.",
                        ".DBBBBBOOBBBBBD.", ".DBLLLLLLLLLLBD.", ".DDLLLLLLLLLLDD.", "..DBLLLLLLLLBD..",
                        "...BBBBBBBBBB...", ".....OO..OO....."}),
                MapUtils.mapOf(new MascotEntry[]{
                        new MascotEntry('B', -7644629),
                        new MascotEntry('D', -9747936),
                        new MascotEntry('L', -1454173),
                        new MascotEntry('W', -1),
                        new MascotEntry('K', -13951724),
                        new MascotEntry('O', -1531075)
                }),
                -7644629);
        MascotInfo crab = new MascotInfo("crab",
                ListUtils.listOf(new String[]{"C.C..........C.C", "CCC..........CCC", ".CC..........CC.",
                        "..C...K..K...C..", "..C...C..C...C..", "..CCCCCCCCCCCC..", ".CCCCCCCCCCCCCC.",
                        ".CCCCCCCCCCCCCC.", ".CCCCDCCCCDCCCC.", ".CCCCCDDDDCCCCC.", "..CCCCCCCCCCCC..",
                        "..D.D.D..D.D.D..", ".D.D.D....D.D.D."}),
                MapUtils.mapOf(new MascotEntry[]{
                        new MascotEntry('C', -2525353),
                        new MascotEntry('D', -4892612),
                        new MascotEntry('K', -12965342)
                }),
                -2525353);
        MascotInfo seal = new MascotInfo("seal",
                ListUtils.listOf(new String[]{".....GGGGGG.....", "...GGGGGGGGGG...", "..GGGGGGGGGGGG..",
                        ".GGGKKGGGGKKGGG.", ".GGGKWGGGGKWGGG.", ".GGGKKGGGGKKGGG.", ".GLLGGGNNGGGLLG.",
                        "LLGLLLLLLLLLLGLL", ".GLLLLLDDLLLLLG.", "..GGLLLLLLLLGG..", "...GGGGGGGGGG...",
                        ".DDGGGGGGGGGGDD.", "DD..GGG..GGG..DD"}),
                MapUtils.mapOf(new MascotEntry[]{
                        new MascotEntry('G', -7497309),
                        new MascotEntry('D', -9536635),
                        new MascotEntry('L', -3550761),
                        new MascotEntry('K', -14736344),
                        new MascotEntry('N', -12959932),
                        new MascotEntry('W', -1)
                }),
                -9536635);
        MascotInfo jellyfish = new MascotInfo("jellyfish",
                ListUtils.listOf(new String[]{".....JJJJJJ.....", "...JJJJJJJJJJ...", "..JHHJJJJJJJJJ..",
                        ".JHJJJJJJJJJJJJ.", ".JJJKKJJJJKKJJJ.", "JJJJKKJJJJKKJJJJ", "JJJJJJJDDJJJJJJJ",
                        "DJDJDJDJDJDJDJDJ", ".P..D..P..D..P..", ".P..D..P..D..P..", "..P.D...P.D...P.",
                        "..P..D..P..D..P.", ".P...D.P...D.P.."}),
                MapUtils.mapOf(new MascotEntry[]{
                        new MascotEntry('J', -8410896),
                        new MascotEntry('H', -3613957),
                        new MascotEntry('D', -11567143),
                        new MascotEntry('K', -14932153),
                        new MascotEntry('P', -4879128)
                }),
                -11567143);

        // Insertion order is kept by the LinkedHashMap, so the owl is iterated first.
        MascotEntry[] entries = new MascotEntry[]{
                new MascotEntry("owl", owl),
                new MascotEntry("crab", crab),
                new MascotEntry("seal", seal),
                new MascotEntry("jellyfish", jellyfish)
        };
        // The map is sized for the four entries.
        LinkedHashMap<String, MascotInfo> map = new LinkedHashMap<>(MapUtils.mapCapacity(4));
        MapUtils.putAll(entries, map);
        MASCOTS = map;
    }
}
