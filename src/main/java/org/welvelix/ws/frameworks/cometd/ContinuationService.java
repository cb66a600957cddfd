package org.welvelix.ws.frameworks.cometd;

import org.cometd.bayeux.Promise;
import org.cometd.bayeux.server.LocalSession;
import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.oort.Seti;
import org.mortbay.cometd.continuation.EXoContinuationBayeux;

/**
 * The service through which the server code hands the users their token and delivers messages to them, on the Bayeux
 * server of the node.
 */
public class ContinuationService {

  private final EXoContinuationBayeux bayeux;

  /** The session the messages of the server are sent from. */
  private final LocalSession          sender;

  /**
   * @param bayeux the started Bayeux server of the node
   */
  public ContinuationService(EXoContinuationBayeux bayeux) {
    this.bayeux = bayeux;
    this.sender = bayeux.newLocalSession("continuation");
    this.sender.handshake();
  }

  /**
   * @return the token the user presents on its handshake
   */
  public String getUserToken(String userId) {
    return bayeux.getUserToken(userId);
  }

  /**
   * @return true when the session of this id belongs to the user
   */
  public boolean isSubscribe(String userId, String clientId) {
    return bayeux.isSubscribed(userId, clientId);
  }

  /**
   * @return true when the channel exists on this node
   */
  public boolean hasChannel(String channel) {
    return bayeux.getChannel(channel) != null;
  }

  /**
   * Sends a message to each session of the user on the channel; in a cluster, to the user on whichever node it is
   * connected to.
   */
  public void sendMessage(String userId, String channel, Object data, String msgId) {
    Seti seti = bayeux.getSeti();
    if (seti != null) {
      seti.sendMessage(userId, channel, data);
      return;
    }
    for (String clientId : bayeux.getClientIds(userId)) {
      ServerSession session = bayeux.getSession(clientId);
      if (session != null) {
        session.deliver(sender, newMessage(channel, data, msgId), Promise.noop());
      }
    }
  }

  /**
   * Sends a message to the subscribers of the channel.
   */
  public void sendBroadcastMessage(String channel, Object data, String msgId) {
    ServerChannel serverChannel = bayeux.getChannel(channel);
    if (serverChannel != null) {
      serverChannel.publish(sender, newMessage(channel, data, msgId), Promise.noop());
    }
  }

  private ServerMessage.Mutable newMessage(String channel, Object data, String msgId) {
    ServerMessage.Mutable message = bayeux.newMessage();
    message.setChannel(channel);
    message.setData(data);
    message.setId(msgId);
    return message;
  }

}
