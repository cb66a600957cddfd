package org.welvelix.ws.frameworks.cometd.transport;

/**
 * A message that the server code asks to send on a channel, to one user or to all of the channel's subscribers.
 */
public class DelegateMessage {

  private final String channel;

  private final String exoId;

  private final String message;

  private final String msgId;

  /**
   * A message to the user {@code exoId}.
   */
  public DelegateMessage(String channel, String exoId, String message, String msgId) {
    this.channel = channel;
    this.exoId = exoId;
    this.message = message;
    this.msgId = msgId;
  }

  /**
   * A message to the subscribers of the channel.
   */
  public DelegateMessage(String channel, String message, String msgId) {
    this(channel, null, message, msgId);
  }

  public String getChannel() {
    return channel;
  }

  public String getExoId() {
    return exoId;
  }

  public String getMessage() {
    return message;
  }

  public String getMsgId() {
    return msgId;
  }

}
