package chat;

/**
 * Placeholder type of DriverApp.getChatHandler(); the chat itself runs through ChatManager.
 */
public class ChatHandler {
}
