// Stand-in for the platform API (kd.bos): entity types, read from the store's schema.
package kd.bos.entity;

import kd.bos.host.Store;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return Store.entity(entity);
    }
}
