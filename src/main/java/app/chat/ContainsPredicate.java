/*
 * Predicate that is true when a value, cast to String, is in the given JID list;
 * AttachmentSendTask uses it with removeIf to drop MPOP recipients, and a non-String value throws
 * ClassCastException.
 */
package app.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class ContainsPredicate implements Predicate {
    public final List idList;

    public ContainsPredicate(ArrayList ids) {
        this.idList = ids;
    }

    @Override
    public final boolean test(Object value) {
        return this.idList.contains((String) value);
    }
}
