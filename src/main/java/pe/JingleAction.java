package pe;

/**
 * The Jingle actions the conference code handles, with their names on the wire; the focus sends
 * source additions and removals under both the standard and the older names.
 */
public enum JingleAction {
    SESSION_INITIATE("session-initiate"),
    SOURCE_ADD("source-add"),
    ADD_SOURCE("addsource"),
    SOURCE_REMOVE("source-remove"),
    REMOVE_SOURCE("removesource");

    private final String name;

    JingleAction(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /** The action with this wire name, or null for any other action. */
    public static JingleAction parseString(String name) {
        for (JingleAction action : values()) {
            if (action.name.equals(name)) {
                return action;
            }
        }
        return null;
    }
}
