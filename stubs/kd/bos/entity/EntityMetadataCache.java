// Stand-in for the host platform's API (not part of the product): entity types by number, read
// from the metadata files.
package kd.bos.entity;

import kd.bos.host.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return Metadata.of(number).getType();
    }
}
