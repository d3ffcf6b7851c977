package com.instabug.library.internal.dataretention;

import java.util.List;

/** One retention rule: the rows to scan, how long they live and the key values kept. */
public class RetentionEntry {
    private final EntriesSource source;
    private final RetentionTtl ttl;
    /**
     * A raw List, so its element type is unchecked here and callers must agree on what it holds.
     */
    private final List exclusions;

    public RetentionEntry(EntriesSource source, RetentionTtl ttl, List exclusions) {
        this.source = source;
        this.ttl = ttl;
        this.exclusions = exclusions;
    }

    public EntriesSource getSource() {
        return source;
    }

    public RetentionTtl getTtl() {
        return ttl;
    }

    public List getExclusions() {
        return exclusions;
    }
}
