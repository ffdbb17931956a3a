/*
 * Provides two /cbi endpoints. A POST search forwards keyword-retrieval parameters to
 * RecallProxyService. A GET returns the application's global configuration after a basic
 * permission check, filling in a default SSE URL when the configuration has none.
 */
package kd.ai.chatbi.openapi;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.ai.chatbi.common.utils.BasicPermissionsUtil;
import kd.ai.chatbi.recallengine.common.entity.RecallResultDTO;
import kd.ai.chatbi.service.GlobalConfigService;
import kd.ai.chatbi.service.RecallProxyService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;

@ApiController(value = "CommonController", desc = "公共配置")
@ApiMapping(value = "/cbi")
public class CommonController extends AbstractBaseController {
    @ApiPostMapping(value = "/search", desc = "检索内容")
    public CustomApiResult<RecallResultDTO> search(@Valid @NotNull @ApiParam(value = "索引名", message = "索引名不能为空", required = true) String indexName
            , @ApiParam(value = "检索词", message = "检索词不能为空", required = true) String content
            , @ApiParam(value = "关键字类型", message = "关键字类型") List<String> types
            , @ApiParam(value = "相似度匹配", message = "相似度匹配") Boolean similarityMatch
            , @ApiParam(value = "最大召回数", message = "最大召回数") Integer topK
            , @ApiParam(value = "检索方式", message = "检索方式，1:向量检索，2:全文检索，3:混合检索") Integer searchType) throws Exception {
        // A missing similarity flag becomes false; types, topK and searchType are forwarded
        // unchanged, even when null.
        similarityMatch = Optional.ofNullable(similarityMatch).orElse(false);
        // The recall service is looked up by name on every call, and exceptions from it propagate
        // out of the method.
        RecallProxyService recallProxyService = (RecallProxyService) ServiceFactory.getService("RecallProxyService");
        return CustomApiResult.success(recallProxyService.recallKeywordCommon(indexName, content, types, similarityMatch, topK, searchType));
    }

    /**
     * 获取全局配置信息
     */
    @ApiGetMapping(value = "/getAppGlobalConfig", desc = "获取全局配置信息")
    public CustomApiResult<Object> getAppGlobalConfig() {
        // Called before the configuration service is created, so configuration is read only after
        // this check returns.
        BasicPermissionsUtil.checkBasicPermission();
        GlobalConfigService appGlobalConfigService = new GlobalConfigService();
        Map<String, Object> appGlobalConfig = appGlobalConfigService.getAppGlobalConfig();
        // A null configuration skips the default and is returned as a success with null data.
        if (appGlobalConfig != null) {
            Object sseUrl = appGlobalConfig.get("AppGlobal_SSE_URL");
            if (Objects.isNull(sseUrl)) {
                // The default points the client at the ChatSSEService endpoint and is written into
                // the map that is returned.
                appGlobalConfig.put("AppGlobal_SSE_URL", "/kapi/v2/sse/service?svc=kd.ai.chatbi.openapi.sse.ChatSSEService");
            }
        }
        return CustomApiResult.success(appGlobalConfig);
    }


}
