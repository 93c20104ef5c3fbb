// Stand-in for the host platform's API (not part of the product): a form's page cache.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
