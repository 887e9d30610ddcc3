package app.connect.service;

import remote.clipboard.RemoteClipboardSession;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Predicate over the session map's entries that keeps only negotiated sessions.
 */
public final class ActiveEntryPredicate implements Predicate<Map.Entry<String, RemoteClipboardSession>> {
    public static final ActiveEntryPredicate instance = new ActiveEntryPredicate();

    @Override
    public final boolean test(Map.Entry<String, RemoteClipboardSession> entry) {
        return entry.getValue().isNegotiated();
    }
}
