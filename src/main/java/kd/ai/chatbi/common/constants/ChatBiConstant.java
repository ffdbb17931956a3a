/*
 * Gives the local domain setting from configuration, falling back to a localhost address when it
 * is unset.
 */
package kd.ai.chatbi.common.constants;

import kd.ai.chatbi.common.config.ChatBiConfig;

public class ChatBiConstant {

    public static String getLocalDomain() {
        return ChatBiConfig.getConfigValue("cbi_local_domain", "http://localhost:8080");
    }
}
