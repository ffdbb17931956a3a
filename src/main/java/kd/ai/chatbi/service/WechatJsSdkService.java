/*
 * Builds the signature settings a web page needs to use the WeChat JS-SDK. It first fetches an
 * access token with the configured app id and secret. It trades that token for a jsapi ticket,
 * then signs the ticket together with a fresh nonce, the current time and the page URL. Both
 * remote calls go through getField, and the shared instance keeps nothing between calls, so every
 * call makes two new requests.
 */
package kd.ai.chatbi.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.utils.HttpUtils;
import kd.ai.chatbi.common.vo.wechat.WechatJsSdkConfigVO;

public class WechatJsSdkService {

    private static final WechatJsSdkService INSTANCE = new WechatJsSdkService();

    public static WechatJsSdkService getInstance() { return INSTANCE; }

    public WechatJsSdkConfigVO generateJsSdkConfig(String url) throws IOException, NoSuchAlgorithmException {
        String api = ChatBiConfig.getConfigValue("cbi_wechat_api", "https://api.weixin.qq.com");
        String appId = ChatBiConfig.getConfigValue("cbi_wechat_appid", "");
        String accessToken = getField(api + "/cgi-bin/token?grant_type=client_credential&appid=" + URLEncoder.encode(appId, "UTF-8")
                + "&secret=" + URLEncoder.encode(ChatBiConfig.getConfigValue("cbi_wechat_secret", ""), "UTF-8"), "access_token");
        String ticket = getField(api + "/cgi-bin/ticket/getticket?type=jsapi&access_token=" + accessToken, "ticket");
        // A random UUID with its dashes removed gives a 32-character hex nonce.
        String nonceStr = UUID.randomUUID().toString().replace("-", "");
        // The timestamp is in whole seconds, so 1700000000123 ms becomes "1700000000".
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // The keys appear in alphabetical order, and the url is hashed exactly as passed in,
        // without encoding.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(("jsapi_ticket=" + ticket + "&noncestr=" + nonceStr + "&timestamp=" + timestamp
                + "&url=" + url).getBytes(StandardCharsets.UTF_8));
        // The %040x format left-pads the unsigned digest to 40 hex digits, so a digest whose first
        // byte is 0x0a keeps its leading zero.
        return new WechatJsSdkConfigVO(appId, timestamp, nonceStr, String.format("%040x", new BigInteger(1, digest)));
    }

    private String getField(String url, String field) throws IOException {
        JSONObject response = JSONObject.parseObject(HttpUtils.send(url, null, null));
        if (response.getString(field) == null) {
            // A response without the wanted field becomes a service error that carries the errmsg
            // from the response body.
            throw CBIErrorEnum.SERVICE_ERROR.exception("微信接口错误：" + response.getString("errmsg"));
        }
        return response.getString(field);
    }
}
