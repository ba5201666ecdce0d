package shortcuts;

/** The default saver, used when no share-target saver is on the class path. It keeps nothing itself. */
public class ShortcutSaver {
}
