/*
 * Provides one endpoint under /cbi that returns WeChat JS-SDK signing configuration for a page
 * URL. The work is delegated to the WechatJsSdkService instance held by the controller. Any
 * exception becomes a SYSTEM_ERROR failure with a fixed message.
 */
package kd.ai.chatbi.openapi;

import kd.ai.chatbi.common.vo.wechat.WechatJsSdkConfigVO;
import kd.ai.chatbi.service.WechatJsSdkService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * 微信JS认证接口
 */
@ApiController(value = "WeChatController", desc = "微信JS认证")
@ApiMapping(value = "/cbi")
public class WeChatController extends AbstractBaseController {

    private final Log logger = LogFactory.getLog(WeChatController.class);

    /**
     * This is fetched through getInstance when the controller is constructed, so every call from
     * this controller uses the same service object.
     */
    private final WechatJsSdkService wechatJsSdkService = WechatJsSdkService.getInstance();

    /**
     * 微信 js SDK 签名接口，用于微信前端 js sdk 使用
     * @param url 页面URL
     * @return JSSDK 配置
     */
    @ApiPostMapping(value = "/getWechatJssdkConfig", desc = "JS认证配置")
    public CustomApiResult<WechatJsSdkConfigVO> getWechatJssdkConfig(@ApiParam("页面URL") String url) {
        try {
            // The url is passed on without any check, so how a null or empty value is handled
            // depends on the service.
            WechatJsSdkConfigVO config = wechatJsSdkService.generateJsSdkConfig(url);
            return CustomApiResult.success(config);
        }catch (Exception e){
            // Only the exception message is logged here, not the stack trace.
            logger.error("getWechatJssdkConfig error:{}",e.getMessage());
            return CustomApiResult.fail("SYSTEM_ERROR","生成签名失败");
        }
    }
}
