// Stand-in for the tax common library (not part of the product): the operation log, a plain stand-in that logs.
package kd.taxc.bdtaxr.common.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OperatorDialogUtils {
    private static final Log LOGGER = LogFactory.getLog(OperatorDialogUtils.class);

    public static void operateDialog(String app, String entity, String operateName, String description) {
        LOGGER.info("operation log", app, entity, operateName, description);
    }
}
