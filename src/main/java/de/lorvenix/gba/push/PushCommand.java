package de.lorvenix.gba.push;

/**
 * A command sent by push (such as CLEAR-BONUSBOOKLET) for a component.
 */
public class PushCommand {
    private String command;
    private String componentId;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }
}
