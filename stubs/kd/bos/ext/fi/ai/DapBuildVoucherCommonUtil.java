// Stand-in for the host platform's API (not part of the product): voucher writing, a plain stand-in that logs the request.
package kd.bos.ext.fi.ai;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DapBuildVoucherCommonUtil {
    private static final Log LOGGER = LogFactory.getLog(DapBuildVoucherCommonUtil.class);

    public enum executeType {
        INSERTWRITE
    }

    public static Boolean executeWriteBillDBOperation(String entity, String operation, List<Long> ids, executeType type) {
        LOGGER.info("voucher write", entity, operation, ids, type);
        return Boolean.TRUE;
    }
}
