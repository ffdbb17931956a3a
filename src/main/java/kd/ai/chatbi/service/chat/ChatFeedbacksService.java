/*
 * Validates and stores user feedback on a chat request. A blank requestId, or a type matching no
 * ImFeedbackTypeEnum code, raises a parameter error before anything is written; a null type
 * matches no code. The content may be null and is stored as given, along with the current user id.
 */
package kd.ai.chatbi.service.chat;

import java.util.Arrays;
import java.util.Map;

import kd.ai.chatbi.common.enums.ImFeedbackTypeEnum;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;

public class ChatFeedbacksService {

    public void feedbacks(Map<String, String> params) {
        String type = params.get("type");
        if (StringUtils.isBlank(params.get("requestId")) || Arrays.stream(ImFeedbackTypeEnum.values()).noneMatch(t -> t.getCode().equals(type))) {
            throw CBIErrorEnum.PARA_ERROR.exception();
        }
        DB.update("INSERT INTO t_cbi_feedback (frequestid, fuserid, ftype, fcontent) VALUES (?, ?, ?, ?)",
                params.get("requestId"), RequestContext.get().getCurrUserId(), type, params.get("content"));
    }
}
