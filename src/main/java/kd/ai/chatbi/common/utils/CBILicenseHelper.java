/*
 * Turns a failed license check for a group and id into a LICENSE_ERROR exception.
 */
package kd.ai.chatbi.common.utils;

import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.bos.license.LicenseService;

public class CBILicenseHelper {

    public static void checkLic(String group, long id) {
        if (!LicenseService.check(group, id)) {
            throw CBIErrorEnum.LICENSE_ERROR.exception();
        }
    }
}
