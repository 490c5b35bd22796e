package app.messages2;

/**
 * Who a chat message goes to: target 2 dispatch, 1 a driver (id), -1 everybody; name as shown.
 */
public class ChatRecipient {
    public final String name;
    public final int target;
    public final int id;

    public ChatRecipient(String name, int target) {
        this(name, target, 0);
    }

    public ChatRecipient(String name, int target, int id) {
        this.name = name;
        this.target = target;
        this.id = id;
    }

    @Override
    public String toString() {
        return name;
    }
}
