/*
 * Checks that the current request's user exists as a bos_user record and is enabled.
 */
package kd.ai.chatbi.common.utils;

import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasicPermissionsUtil {

    public static void checkBasicPermission() {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
        // Only an enable value of exactly "1" passes. A missing user or any other value fails with
        // USER_AUTH_ERROR.
        if (user == null || !"1".equals(user.getString("enable"))) {
            throw CBIErrorEnum.USER_AUTH_ERROR.exception();
        }
    }
}
