/*
 * Rejects content that contains any word from the comma-separated sensitive-word setting, which is
 * read again on each call. Entries are trimmed and blank ones skipped, so "a, ,b" checks only "a"
 * and "b", and an empty setting lets everything pass.
 */
package kd.ai.chatbi.service.chat;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.utils.StringUtils;

public class ChatCheckService {

    public boolean isLegal(String content) {
        for (String word : ChatBiConfig.getConfigValue("cbi_sensitive_words", "").split(",")) {
            if (!StringUtils.isBlank(word) && content.contains(word.trim())) {
                return false;
            }
        }
        return true;
    }
}
