package kd.taxc.til.common.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds an enum constant's text with its resource id and system type, so the text is loaded in
 * the current language each time it is read.
 */
public class MultiLangEnumBridge {
    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType, new Object[0]);
    }
}
