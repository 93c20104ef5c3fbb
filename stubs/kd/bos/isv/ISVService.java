// Stand-in for the host platform's API (not part of the product): the developer (ISV) the forms belong to.
package kd.bos.isv;

public class ISVService {
    public static ISVInfo getISVInfo() {
        return new ISVInfo();
    }

    public static class ISVInfo {
        public String getId() {
            return "isv";
        }
    }
}
