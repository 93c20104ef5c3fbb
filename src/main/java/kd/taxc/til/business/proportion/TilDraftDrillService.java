/*
 * Moves adjustment records of the til_draft_fetch_edit_list entity between platform DynamicObject
 * form and AdjustRecordDTO. queryAdjustRecord loads the rows that match a draft id, row code and
 * data status. convertToAdjustRecordDTOList turns such a result into DTOs, and
 * convertToDynamicObjects goes the other way, building new entity objects from DTOs. All methods
 * are static and share no state.
 */
package kd.taxc.til.business.proportion;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.til.dto.AdjustRecordDTO;

public class TilDraftDrillService {

    /**
     * 将 DynamicObjectCollection 转换为 List<AdjustRecordDTO>
     *
     * @param collection DynamicObjectCollection 数据集合
     * @return List<AdjustRecordDTO> 转换后的 AdjustRecordDTO 列表
     */
    public static List<AdjustRecordDTO> convertToAdjustRecordDTOList(DynamicObjectCollection collection) {
        // The returned list is never null: null or empty input yields an empty list, so callers
        // can iterate over the result without checking it.
        List<AdjustRecordDTO> result = new ArrayList<>();
        if (collection == null || collection.isEmpty()) {
            return result;
        }
        for (DynamicObject obj : collection) {
            AdjustRecordDTO dto = new AdjustRecordDTO();

            // Every key read here is in the field list selected by queryAdjustRecord, so its
            // result can be passed straight in; id, taxorg_id and creator_id are selected there
            // but are not copied into the DTO.
            dto.setItemName(obj.getString("itemname"));
            dto.setTaxorg(obj.getLong("taxorg"));
            dto.setTzsm(obj.getString("tzsm"));
            dto.setOriginAmount(obj.getBigDecimal("originamount"));
            dto.setAdjustType(obj.getString("adjusttype"));
            dto.setDraftid(obj.getLong("draftid"));
            dto.setDrafttype(obj.getString("drafttype"));
            dto.setRowcode(obj.getString("rowcode"));
            dto.setTzszq(obj.getBigDecimal("tzszq"));
            dto.setTzszh(obj.getBigDecimal("tzszh"));
            dto.setDatastatus(obj.getString("datastatus"));
            dto.setCreator(obj.getString("creator"));
            dto.setCreateTime(obj.getDate("createtime"));
            dto.setIsrefreshmodify(obj.getBoolean("isrefreshmodify"));
            // 添加到结果列表
            result.add(dto);
        }

        return result;
    }

    /**
     * The three equality filters are passed together, so a row is returned only when draft id, row
     * code and data status all match; the field string fixes which properties the resulting rows
     * carry.
     */
    public static DynamicObjectCollection queryAdjustRecord(
            Long draftid, String rowcode, String datastatus) {

        // 构建 QFilter 条件
        QFilter draftIdFilter = new QFilter("draftid", "=", draftid);
        QFilter rowFilter = new QFilter("rowcode", "=", rowcode);
        QFilter datastatusFilter = new QFilter("datastatus", "=", datastatus);

        // 执行查询
        return QueryServiceHelper.query(
                "til_draft_fetch_edit_list",
                "id,adjusttype,itemname,taxorg,tzszq,tzszh,tzsm,draftid,datastatus,rowcode,originamount,isrefreshmodify,drafttype,creator,createtime,taxorg_id,creator_id",
                new QFilter[]{draftIdFilter, rowFilter, datastatusFilter}
        );
    }


    /**
     * Returns an empty array, never null, for null or empty input; otherwise it returns one object
     * per DTO, in list order.
     */
    public static DynamicObject[] convertToDynamicObjects(List<AdjustRecordDTO> list) {
        if (list == null || list.isEmpty()) {
            return new DynamicObject[0];  // Return empty array if list is null or empty
        }

        // Create a list to hold the DynamicObjects
        List<DynamicObject> result = new ArrayList<>(list.size());

        // Iterate through the DTO list and convert each one
        for (AdjustRecordDTO dto : list) {
            // Create a new DynamicObject for each dto
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("til_draft_fetch_edit_list");
            // Each object comes fresh from newDynamicObject and no id is set, so the results carry
            // no link to stored rows; the property names mirror those read in
            // convertToAdjustRecordDTOList.
            obj.set("adjusttype", dto.getAdjustType());
            obj.set("datastatus", dto.getDatastatus());
            obj.set("itemname", dto.getItemName());
            obj.set("taxorg", dto.getTaxorg());
            obj.set("tzszq", dto.getTzszq());
            obj.set("tzszh", dto.getTzszh());
            obj.set("tzsm", dto.getTzsm());
            obj.set("draftid", dto.getDraftid());
            obj.set("drafttype", dto.getDrafttype());
            obj.set("rowcode", dto.getRowcode());
            obj.set("originamount", dto.getOriginAmount());
            obj.set("creator", dto.getCreator());
            obj.set("createtime", dto.getCreateTime());
            obj.set("isrefreshmodify", dto.getIsrefreshmodify());

            // Add the created DynamicObject to the result list
            result.add(obj);
        }

        // Convert the result list to an array and return
        return result.toArray(new DynamicObject[0]);
    }


}
