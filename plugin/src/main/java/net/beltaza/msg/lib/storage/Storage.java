package net.beltaza.msg.lib.storage;

import java.util.Map;

/**
 * A store of records: per namespace, a key and its fields. Writes become durable with
 * {@link #flush()}.
 */
public interface Storage {

    /** Every record of the namespace, key to fields. */
    Map<String, Map<String, String>> readAll(String namespace);

    /** A changeable copy of one record; empty when there is none. */
    Map<String, String> read(String namespace, String key);

    /** Replaces the record. */
    void write(String namespace, String key, Map<String, String> fields);

    void delete(String namespace, String key);

    void flush();

    void close();
}
