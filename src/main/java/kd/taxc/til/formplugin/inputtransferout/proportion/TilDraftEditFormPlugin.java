/*
 * Shows the adjustment history of one field in a popup grid. Records loaded through
 * TilDraftDrillService for parentId, fieldName and datastatus are merged with the current
 * session's adjustments, which arrive as JSON in a custom parameter. The merged list is sorted by
 * creation time and written as one grid row per record. A Donothing operation with the key "close"
 * closes both the parent view and this view.
 */
package kd.taxc.til.formplugin.inputtransferout.proportion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.til.business.proportion.TilDraftDrillService;
import kd.taxc.til.dto.AdjustRecordDTO;

public class TilDraftEditFormPlugin extends AbstractFormPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        IDataModel model = this.getModel();


        // 调整历史记录
        List<AdjustRecordDTO> adjustRecordDTOS = loadDbAdjustRecords(customParams);

        // 本次调整记录
        String sourceButton = customParams.getOrDefault("sourceButton", "").toString();
        // The parameter key depends on the caller: sourceButton "btnA" reads "adjustRecords_btnA",
        // and with no sourceButton the key is "adjustRecords_".
        String adjustStr = customParams.getOrDefault("adjustRecords_"+sourceButton, "").toString();
        List<AdjustRecordDTO> recordDTOList = new ArrayList<>(12);
        if(!ObjectUtils.isEmpty(adjustStr)){
            recordDTOList.addAll(JsonUtil.fromJsonList(adjustStr, AdjustRecordDTO.class));
        }
        // Current-session records are added before stored ones. List.sort is stable, so a current
        // record with the same creation time stays ahead of a stored one.
        recordDTOList.addAll(adjustRecordDTOS);
        // Records with no creation time go to the end.
        recordDTOList.sort(Comparator.comparing(AdjustRecordDTO::getCreateTime,
                Comparator.nullsLast(Comparator.naturalOrder())));
        // When there are no records, the grid is left empty.
        if (recordDTOList.size()>0){
            model.beginInit();

            model.batchCreateNewEntryRow("entryentity", recordDTOList.size());

            int rowIndex = 0;
            for (AdjustRecordDTO adjustRecordDTO : recordDTOList) {

                model.setValue("adjusttype",adjustRecordDTO.getAdjustType(),rowIndex);
                model.setValue("itemname",adjustRecordDTO.getItemName(),rowIndex);
                model.setValue("tzszq",adjustRecordDTO.getTzszq(),rowIndex);
                model.setValue("tzszh",adjustRecordDTO.getTzszh(),rowIndex);
                model.setValue("tzsm",adjustRecordDTO.getTzsm(),rowIndex);
                model.setValue("creator",adjustRecordDTO.getCreator(),rowIndex);
                model.setValue("createtime",adjustRecordDTO.getCreateTime(),rowIndex);

                rowIndex++;
            }

            model.endInit();
            this.getView().updateView("entryentity");
        }

    }



    public List<AdjustRecordDTO> loadDbAdjustRecords(Map<String, Object> customParams) {
        // Unlike the other parameters, parentId has no default and must be present.
        Long parentId = Long.parseLong(customParams.get("parentId").toString());
        String fieldName = customParams.getOrDefault("fieldName", "").toString();
        // datastatus defaults to "1" when not passed.
        String datastatus = customParams.getOrDefault("datastatus", "1").toString();
        DynamicObjectCollection dynamicObjects = queryAdjustRecordFromService(parentId, fieldName,datastatus);
        return TilDraftDrillService.convertToAdjustRecordDTOList(dynamicObjects);
    }


    /**
     * Protected, so a subclass can override where the records come from.
     */
    protected DynamicObjectCollection queryAdjustRecordFromService(Long parentId,String fieldName,String datastatus){
        return TilDraftDrillService.queryAdjustRecord(parentId,fieldName,datastatus);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Other operations, and Donothing operations with other keys, are ignored.
        if (args.getSource() instanceof Donothing) {
            String operateKey = ((Donothing) args.getSource()).getOperateKey();
            if ("close".equals(operateKey)){
                close();
            }
        }
    }


    /**
     * Closes the parent first and sends its pending form action to the client, then closes this
     * view.
     */
    private void close(){
        IFormView parentView = this.getView().getParentView();
        parentView.close();
        this.getView().sendFormAction(parentView);
        this.getView().close();
    }

}
