/*
 * Adds a validator to the submit operation of til_proportion_bill. Each bill must have a tax
 * organization and a transfer-out type. No other saved bill may share its organization,
 * transfer-out date and transfer-out type.
 */
package kd.taxc.til.formplugin.inputtransferout.proportion;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TransferProportionSubmitOp extends AbstractOperationServicePlugIn
{
  public void onAddValidators(AddValidatorsEventArgs e)
  {
    e.addValidator(new AbstractValidator() {
      public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
          DynamicObject bill = dataEntity.getDataEntity();
          DynamicObject orgObj = bill.getDynamicObject("org");
          DynamicObject typeObj = bill.getDynamicObject("transferouttype");
          // When either value is missing, the bill gets a fatal error and the duplicate check is
          // skipped.
          if ((orgObj == null) || (typeObj == null)) {
            String message = ResManager.loadKDString("税务组织和进项转出类型不能为空。", "TransferProportionSubmitOp_1", "taxc-til", new Object[0]);
            addFatalErrorMessage(dataEntity, message);
          } else {
            QFilter orgFilter = new QFilter("org", "=", orgObj.getLong("id"));
            QFilter dateFilter = new QFilter("transferoutdate", "=", bill.getDate("transferoutdate"));
            QFilter typeFilter = new QFilter("transferouttype", "=", typeObj.getLong("id"));
            // The three filters are combined with AND.
            DynamicObjectCollection existRecords = QueryServiceHelper.query("til_proportion_bill", "id", new QFilter[] { orgFilter, dateFilter, typeFilter });
            if (!existRecords.isEmpty()) {
              long currentId = bill.getLong("id");
              for (DynamicObject record : existRecords)
              {
                // The bill's own saved record is not counted as a duplicate.
                if (record.getLong("id") == currentId) continue;
                String message = ResManager.loadKDString("““税务组织”、“转出税期”、“进项转出类型”” 的组合值重复，请至少修改一项。", "TransferProportionSubmitOp_0", "taxc-til", new Object[0]);
                addFatalErrorMessage(dataEntity, message);
                // One duplicate message per bill, however many other records match.
                break;
              }
            }
          }
        }
      }
    });
  }
}
