/*
 * Names shared by the scheme-saving plugins: operation keys, control and field keys, page cache
 * keys and names of custom show parameters.
 */
package kd.taxc.til.formplugin.queryscheme;

public class SchemeSaveConst {

    /**
     * Operation keys for the scheme toolbar actions: save, delete, add, reset, set default and
     * cancel default.
     */
    public static final String SAVE_SCHEME_OP_KEY = "savescheme";
    public static final String DELETE_SCHEME_OP_KEY = "deletescheme";
    public static final String ADD_SCHEME_OP_KEY = "addscheme";
    public static final String RESET_SCHEME_OP_KEY = "resetcheme";
    public static final String DEFAULT_SCHEME_OP_KEY = "setdefault";
    public static final String CANCEL_DEFAULT_SCHEME_OP_KEY = "canceldefault";
    /** scheme_entry **/
    public static final String SCHEME_ENTRYKEY = "scheme_entry";
    public static final String BUTTONAP_KEY = "buttonap";
    /** 方案配置单据 */
    public final static String SCHEME_ENTITY = "til_query_condition_plan";

    /**
     * Page cache key used to hold the add-scheme flag.
     */
    public static final String IS_ADD_SCHEME_CACHE_KEY = "isAddSchemeCacheKey";

    /**
     * Field keys inside scheme_entry; SchemeSaveExtPlugin reads the scheme id from the selected
     * row with SCHEMEIDFIELD_ENTRY.
     */
    public static final String SCHEMEIDFIELD_ENTRY = "schemeid_entry";
    public static final String SCHEMENAMEFIELD_ENTRY = "schemename_entry";
    public static final String SCHEMEISDEFAULTFIELD_ENTRY = "isdefaultscheme_entry";


    public static final String SCHEMENAMEFIELD_SET = "schemename";

    /** 方案table区域,标识是否为默认项目的字段set名称 **/
    public static final String ISDEFAULTFIELD_SET = "isdefault";

    public static final String FILTER_SPLIT = "filtersplit";

    public static final String INIT_SCHEMESTR_CACHE = "initschemestr";

    public static final String CUST_FILTERS = "custfilters";
    /** 筛选值Field **/
    public final static String FILTER_VALUE = "filtervalue";
    /**
     * ENTRY_KEY, DEFAULT_FILTER and FILTER_CONDITION_FIELD are read as custom show parameters.
     * ENTRY_KEY is also a page cache key, and ENTRY_KEY, BILL_ENTITY and PAGE_KEY are keys in the
     * data returned to the parent.
     */
    public final static String ENTRY_KEY = "entryKey";
    public final static String BILL_ENTITY = "billEntity";
    public final static String KEY_FILTER = "filter";
    public final static String BTNOK = "btnok";
    /**
     * PAGE_KEY is also the scheme-entity field that scopes saved schemes to one page.
     */
    public final static String PAGE_KEY ="pagekey";
    public final static String DEFAULT_FILTER ="defaultFilter";
    public final static String FILTER_CONDITION_FIELD ="filterConditonField";

}
