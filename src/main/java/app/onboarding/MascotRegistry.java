/*
 * Keeps a fixed set of pixel-art mascots and picks the one named in stored preferences. Each
 * mascot is built from rows of letters, a palette mapping letters to ARGB colors, and one main
 * color. The static block builds the four mascots and then stores them in an insertion-ordered
 * map. selectedMascot reads the "mascot" preference, looks it up in that map and falls back to the
 * owl entry for unknown names.
 */
package app.onboarding;

import java.util.LinkedHashMap;
import java.util.NoSuchElementException;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.Pair;

public abstract class MascotRegistry {

    /**
     * Example: a stored name of "dragon" has no entry, so the first lookup returns null and the
     * owl entry is returned instead.
     */
    public static MascotInfo selectedMascot() {
        String name = AgentUtils.prefs.getString("mascot", "owl");
        // Guards the lookup so that a null stored value is treated the same as the "owl" default.
        if (name == null)
            name = "owl";
        MascotInfo selected = MASCOTS.get(name);
        if (selected == null) {
            MascotInfo fallback = MASCOTS.get("owl");
            // Throws only when the owl key is absent. The static block always registers owl, so in
            // practice a non-null fallback is returned.
            if (fallback == null && !MASCOTS.containsKey("owl"))
                throw new NoSuchElementException("Key owl is missing in the map.");
            selected = fallback;
        }
        return selected;
    }

    /** Built-in mascots by name. */
    public static final LinkedHashMap<String, MascotInfo> MASCOTS;

    static {
        // Every row is 16 characters wide and there are 13 rows. '.' has no palette entry. The
        // last argument is the main color, which MascotView uses for the ring and the tinted
        // background.
        MascotInfo owl = new MascotInfo("owl",
                CollectionsKt.listOf(new String[]{"..D..........D..", "..BD........DB..", "..BBBBBBBBBBBB..",
                        ".BBWWWWBBWWWWBB.", ".BWWWKKWWKKWWWB.", ".BWWWKKWWKKWWWB.", ".BBWWWWOOWWWWBB.",
                        ".DBBBBBOOBBBBBD.", ".DBLLLLLLLLLLBD.", ".DDLLLLLLLLLLDD.", "..DBLLLLLLLLBD..",
                        "...BBBBBBBBBB...", ".....OO..OO....."}),
                MapsKt.mapOf(new Pair[]{
                        new Pair('B', -7644629),
                        new Pair('D', -9747936),
                        new Pair('L', -1454173),
                        new Pair('W', -1),
                        new Pair('K', -13951724),
                        new Pair('O', -1531075)
                }),
                -7644629);
        MascotInfo crab = new MascotInfo("crab",
                CollectionsKt.listOf(new String[]{"C.C..........C.C", "CCC..........CCC", ".CC..........CC.",
                        "..C...K..K...C..", "..C...C..C...C..", "..CCCCCCCCCCCC..", ".CCCCCCCCCCCCCC.",
                        ".CCCCCCCCCCCCCC.", ".CCCCDCCCCDCCCC.", ".CCCCCDDDDCCCCC.", "..CCCCCCCCCCCC..",
                        "..D.D.D..D.D.D..", ".D.D.D....D.D.D."}),
                MapsKt.mapOf(new Pair[]{
                        new Pair('C', -2525353),
                        new Pair('D', -4892612),
                        new Pair('K', -12965342)
                }),
                -2525353);
        // The main color here is the D palette color, not G, the letter that fills most of the
        // grid.
        MascotInfo seal = new MascotInfo("seal",
                CollectionsKt.listOf(new String[]{".....GGGGGG.....", "...GGGGGGGGGG...", "..GGGGGGGGGGGG..",
                        ".GGGKKGGGGKKGGG.", ".GGGKWGGGGKWGGG.", ".GGGKKGGGGKKGGG.", ".GLLGGGNNGGGLLG.",
                        "LLGLLLLLLLLLLGLL", ".GLLLLLDDLLLLLG.", "..GGLLLLLLLLGG..", "...GGGGGGGGGG...",
                        ".DDGGGGGGGGGGDD.", "DD..GGG..GGG..DD"}),
                MapsKt.mapOf(new Pair[]{
                        new Pair('G', -7497309),
                        new Pair('D', -9536635),
                        new Pair('L', -3550761),
                        new Pair('K', -14736344),
                        new Pair('N', -12959932),
                        new Pair('W', -1)
                }),
                -9536635);
        MascotInfo jellyfish = new MascotInfo("jellyfish",
                CollectionsKt.listOf(new String[]{".....JJJJJJ.....", "...JJJJJJJJJJ...", "..JHHJJJJJJJJJ..",
                        ".JHJJJJJJJJJJJJ.", ".JJJKKJJJJKKJJJ.", "JJJJKKJJJJKKJJJJ", "JJJJJJJDDJJJJJJJ",
                        "DJDJDJDJDJDJDJDJ", ".P..D..P..D..P..", ".P..D..P..D..P..", "..P.D...P.D...P.",
                        "..P..D..P..D..P.", ".P...D.P...D.P.."}),
                MapsKt.mapOf(new Pair[]{
                        new Pair('J', -8410896),
                        new Pair('H', -3613957),
                        new Pair('D', -11567143),
                        new Pair('K', -14932153),
                        new Pair('P', -4879128)
                }),
                -11567143);

        // The order of these pairs fixes the iteration order of the map: owl, crab, seal,
        // jellyfish.
        Pair[] entries = new Pair[]{
                new Pair("owl", owl),
                new Pair("crab", crab),
                new Pair("seal", seal),
                new Pair("jellyfish", jellyfish)
        };
        // Kotlin's mapCapacity sizes the table so that four entries fit without rehashing.
        LinkedHashMap<String, MascotInfo> map = new LinkedHashMap<>(MapsKt.mapCapacity(4));
        MapsKt.putAll(map, entries);
        // The field is assigned only after all entries are in, so readers of MASCOTS never see a
        // partly filled map.
        MASCOTS = map;
    }
}
