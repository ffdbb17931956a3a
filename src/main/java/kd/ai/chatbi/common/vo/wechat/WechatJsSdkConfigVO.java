/*
 * Immutable holder of the four values a web page needs to configure a JS SDK: app id, timestamp,
 * nonce and signature, all kept as strings.
 */
package kd.ai.chatbi.common.vo.wechat;

public class WechatJsSdkConfigVO {

    private final String appId;
    private final String timestamp;
    private final String nonceStr;
    private final String signature;

    public WechatJsSdkConfigVO(String appId, String timestamp, String nonceStr, String signature) {
        this.appId = appId;
        this.timestamp = timestamp;
        this.nonceStr = nonceStr;
        this.signature = signature;
    }

    public String getAppId() { return appId; }
    public String getTimestamp() { return timestamp; }
    public String getNonceStr() { return nonceStr; }
    public String getSignature() { return signature; }
}
