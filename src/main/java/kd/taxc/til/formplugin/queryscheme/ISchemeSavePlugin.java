/*
 * Hooks that a query-scheme saving form calls around listing, selecting and saving schemes. Each
 * default does nothing or returns a plain default, so an implementer overrides only the steps it
 * needs.
 */
package kd.taxc.til.formplugin.queryscheme;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 方案保存插件接口
 */
public interface ISchemeSavePlugin {

    /**
     * 选择方案后的扩展处理
     *
     */
    default void afterSelScheme() {
    }

    /**
     * 查询方案列表中除'formid和creator'之外的其他QFilter过滤条件
     *
     * @param view 当前页面
     */
    default QFilter checkSchemeNameQfilter(IFormView view) {
        // Null means no extra condition beyond formid and creator.
        return null;
    }

    /**
     * 把方案内容set的userobject,或者普通变量中,获取的时候直接getFromCache或userobject.
     *
     */
    default void beforeSaveSchemeExt(IFormView view) {
    }

    /**
     * 保存方案前做一些别的特别的事情
     *
     * @param schemeDyna 新增方案或更新方案的dyna
     */
    default void saveSchemeDynaDealExt(IFormView view, DynamicObject schemeDyna) {
    }


    /**
     * 子类特殊选择dto时处理
     *
     * @param dbFormDataDyc 单据界面数据
     * @param view          当前页面
     */
    default void selectSchemeDealExt(DynamicObject dbFormDataDyc, IFormView view) {
    }

    /**
     * 获取方案查询加载
     *
     */
    default DynamicObjectCollection getSaveSchemeListDataExt(IFormView view) {
        // Lists schemes of til_query_condition_plan for the current form and current user. Default
        // schemes come first, then the most recently modified.
        final QFilter formIdf = new QFilter("formid", "=", view.getEntityId());
        final QFilter curUserf = new QFilter("creator", "=", RequestContext.get().getCurrUserId());

        final List<QFilter> filters = new ArrayList<>(16);
        filters.add(formIdf);
        filters.add(curUserf);
        return QueryServiceHelper.query(this.getClass().getName(), "til_query_condition_plan",
                "id,name,isdefault,schemestr", filters.toArray(new QFilter[0]), "isdefault desc,modifytime desc");
    }

    /**
     * 方案table区域data是否已更改(默认kd认为是更改了)
     *
     * @return boolean
     */
    default boolean checkDataChangedExt() {
        // By default the scheme table data is reported as changed.
        return true;
    }


}
