package app.connect.service;

import remote.clipboard.RemoteClipboardSession;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Raw predicate over map entries that keeps only negotiated sessions. Any other element or value
 * type throws ClassCastException.
 */
public final class ActiveEntryPredicate implements Predicate {
    public static final ActiveEntryPredicate instance = new ActiveEntryPredicate();

    @Override
    public final boolean test(Object object) {
        Map.Entry entry = (Map.Entry) object;
        return ((RemoteClipboardSession) entry.getValue()).isNegotiated();
    }
}
