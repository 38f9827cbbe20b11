/*
 * Stand-in for the planning module's MPDMMftGenStocksUtils: the report messages of a failed
 * conversion as one text.
 */
package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.entity.botp.runtime.ConvertOperationResult;

public class MPDMMftGenStocksUtils {

    public static String getErrByRes(ConvertOperationResult result) {
        return String.join("；", result.getReportMessages());
    }
}
