// Stand-in for the tax common library (not part of the product): a bill plug-in behind the licence gate. The check always refuses,
// so the bill's open is cancelled with the refusal message.
package kd.taxc.bdtaxr.common.license.plugin.common;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

public abstract class AbstractLicenseCheckBillPlugin extends AbstractFormPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.setCancel(true);
        e.setCancelMessage(TaxcLicenseCheckDataServiceHelper.REFUSED);
    }
}
