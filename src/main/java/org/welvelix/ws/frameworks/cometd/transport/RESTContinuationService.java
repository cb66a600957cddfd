package org.welvelix.ws.frameworks.cometd.transport;

import javax.annotation.security.DenyAll;
import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;

import org.welvelix.container.ExoContainer;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.ws.frameworks.cometd.ContinuationService;

/**
 * Hands the signed-in user its token and answers about its own sessions; sending messages is left to the server code.
 */
@Path("/continuation")
public class RESTContinuationService {

  private final ContinuationService continuationService;

  /**
   * The service of the node, as the container holds it.
   */
  public RESTContinuationService() {
    this(ExoContainer.getInstance().getComponentInstanceOfType(ContinuationService.class));
  }

  public RESTContinuationService(ContinuationService continuationService) {
    this.continuationService = continuationService;
  }

  /**
   * @return the token of the signed-in user, who may ask for no other's
   */
  @GET
  @Path("/gettoken/{userId}")
  @RolesAllowed("users")
  public Response getToken(@PathParam("userId") String userId) {
    if (!isSignedIn(userId)) {
      return forbidden();
    }
    return notStorable(continuationService.getUserToken(userId));
  }

  /**
   * @return "true" when the session of this id belongs to the signed-in user
   */
  @GET
  @Path("/isSubscribed/{userId}/{clientId}")
  @RolesAllowed("users")
  public Response isSubscribed(@PathParam("userId") String userId, @PathParam("clientId") String clientId) {
    if (!isSignedIn(userId)) {
      return forbidden();
    }
    return notStorable(String.valueOf(continuationService.isSubscribe(userId, clientId)));
  }

  @GET
  @Path("/hasChannel/{channel:.+}")
  @DenyAll
  public Response hasChannel(@PathParam("channel") String channel) {
    return notStorable(String.valueOf(continuationService.hasChannel(channel)));
  }

  @POST
  @Path("/sendMessage")
  @DenyAll
  public Response sendMessage(DelegateMessage message) {
    continuationService.sendMessage(message.getExoId(), message.getChannel(), message.getMessage(), message.getMsgId());
    return Response.ok().build();
  }

  @POST
  @Path("/sendBroadcastMessage")
  @DenyAll
  public Response sendBroadcastMessage(DelegateMessage message) {
    continuationService.sendBroadcastMessage(message.getChannel(), message.getMessage(), message.getMsgId());
    return Response.ok().build();
  }

  /**
   * @return true when the user of the current conversation is this one
   */
  private static boolean isSignedIn(String userId) {
    ConversationState state = ConversationState.getCurrent();
    Identity identity = state == null ? null : state.getIdentity();
    return identity != null && identity.getUserId().equals(userId);
  }

  private static Response forbidden() {
    return Response.status(Response.Status.FORBIDDEN).build();
  }

  /**
   * @return the answer, which no cache may store
   */
  private static Response notStorable(String entity) {
    CacheControl cacheControl = new CacheControl();
    cacheControl.setPrivate(true);
    cacheControl.setNoStore(true);
    cacheControl.setNoTransform(false);
    return Response.ok(entity).cacheControl(cacheControl).build();
  }

}
