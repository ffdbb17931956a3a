/*
 * Immutable display data for an assistant: its name, avatar and welcome text.
 */
package kd.ai.chatbi.common.vo.assistant;

public class AssistantVO {

    private final String name;
    private final String avatar;
    private final String welcome;

    public AssistantVO(String name, String avatar, String welcome) {
        this.name = name;
        this.avatar = avatar;
        this.welcome = welcome;
    }

    public String getName() { return name; }
    public String getAvatar() { return avatar; }
    public String getWelcome() { return welcome; }
}
