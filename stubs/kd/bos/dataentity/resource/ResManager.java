// Stand-in for the host platform's API (not part of the product): resource texts. The stand-in
// has no language packs, so it gives back the text it is handed.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
