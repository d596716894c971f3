package com.example.imagetopainting.store;

import com.example.imagetopainting.model.RenderRecord;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Empty shim that keeps render records in memory only; nothing is read from
 * or written to disk.
 */
@Deprecated(forRemoval = false)
public class RenderStore {
    /**
     * Insertion-ordered, so all() lists records in first-put order; re-putting an id keeps its
     * slot.
     */
    private final Map<UUID, RenderRecord> records = new LinkedHashMap<>();

    public RenderStore(File renderFile) {
        // no-op: records are never persisted.
    }

    public synchronized void put(RenderRecord r) { records.put(r.id, r); }

    public synchronized void update(UUID id, Consumer<RenderRecord> mutator) {
        RenderRecord r = records.get(id);
        // Unknown ids are ignored; the mutator runs while holding the store lock.
        if (r != null) mutator.accept(r);
    }

    public synchronized RenderRecord get(UUID id) { return records.get(id); }

    public synchronized Collection<RenderRecord> all() {
        // Read-only live view, not a copy: later put or remove calls show through, and iterating
        // it runs outside this lock.
        return Collections.unmodifiableCollection(records.values());
    }

    public synchronized void remove(UUID id) { records.remove(id); }

    public synchronized void save() {
        // no-op: records are never persisted.
    }
}
