/*
 * Carries one change notification: the Observable that raised it, an untyped payload and the kind
 * of change, which defaults to update until the constructor overwrites it.
 */
package app.util2;

import java.util.Observable;

public class ActionEvent {

    Observable source;
    Object payload;
    boolean dirty = false;
    ActionType actionType = ActionType.ACTIONT_UPDATE;

    public ActionEvent(Observable source, Object payload, ActionType actionType) {
        this.source = source;
        this.payload = payload;
        this.actionType = actionType;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public Object getPayload() {
        return payload;
    }

    /**
     * Kinds of change an event can report.
     */
    public static enum ActionType {
        ACTIONT_ADD,
        ACTIONT_ADD_CONNECTION,
        ACTIONT_REMOVE,
        ACTIONT_REMOVE_CONNECTION,
        ACTIONT_CLEAR,
        ACTIONT_UPDATE
    }
}
