package org.mortbay.cometd.continuation;

import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.cometd.client.http.jetty.JettyHttpClientTransport;
import org.cometd.oort.Oort;
import org.cometd.oort.Seti;
import org.cometd.server.BayeuxServerImpl;
import org.cometd.server.CometDServlet;
import org.eclipse.jetty.client.HttpClient;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.container.ExoContainer;
import org.welvelix.web.security.codec.AbstractCodec;
import org.welvelix.ws.frameworks.cometd.ContinuationService;

/**
 * The CometD servlet of a node: it starts the Bayeux server with its security policy and, when the node is a member of
 * a cluster, the Oort and the Seti of the node, trusted only on a secret of their own.
 */
public class EXoContinuationCometdServlet extends CometDServlet {

  private static final long   serialVersionUID = 1L;

  private static final Logger LOG              = Logger.getLogger(EXoContinuationCometdServlet.class.getName());

  private static final String PROPERTY_PREFIX  = "exo.cometd.";

  /** The CometD URL of this node; without it the node runs alone. */
  private static final String OORT_URL         = "exo.cometd.oort.url";

  /** The CometD URLs of the other nodes, comma separated. */
  private static final String OORT_CLOUD       = "exo.cometd.oort.cloud";

  /** The deployment's own secret of the cluster. */
  private static final String OORT_SECRET      = "exo.cometd.oort.secret";

  @Override
  protected BayeuxServerImpl newBayeuxServer() {
    return new EXoContinuationBayeux();
  }

  @Override
  public void init() throws ServletException {
    super.init();
    EXoContinuationBayeux bayeux = (EXoContinuationBayeux) getBayeux();
    bayeux.setSecurityPolicy(new EXoContinuationBayeux.EXoSecurityPolicy(bayeux));
    System.getProperties()
          .stringPropertyNames()
          .stream()
          .filter(name -> name.startsWith(PROPERTY_PREFIX))
          .sorted()
          .forEach(name -> LOG.info(name + " = " + loggedValue(name, System.getProperty(name))));
    ExoContainer container = ExoContainer.getInstance();
    container.registerComponentInstance(ContinuationService.class, new ContinuationService(bayeux));

    String url = System.getProperty(OORT_URL);
    if (url == null || url.isBlank()) {
      LOG.info("No " + OORT_URL + ": the node runs alone");
      return;
    }
    try {
      Oort oort = new Oort(bayeux, url);
      oort.setClientTransportFactories(List.of(new JettyHttpClientTransport.Factory(new HttpClient())));
      String secret = new OortSecretResolver(container,
                                             container.getComponentInstanceOfType(SettingService.class),
                                             container.getComponentInstanceOfType(AbstractCodec.class))
                                                                                                   .resolve(System.getProperty(OORT_SECRET));
      if (secret != null) {
        oort.setSecret(secret);
      }
      oort.start();
      Seti seti = new Seti(oort);
      seti.start();
      bayeux.setSeti(seti);
      // A node whose secret can't be resolved trusts no peer.
      applyOortTrust(bayeux, oort, secret != null);
      for (String comet : System.getProperty(OORT_CLOUD, "").split(",")) {
        if (!comet.isBlank()) {
          oort.observeComet(comet.trim());
        }
      }
      LOG.info("The node " + url + " runs in a cluster, " + (bayeux.isOortTrusted() ? "trusted" : "untrusted"));
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ServletException(e);
    } catch (Exception e) {
      throw new ServletException("Cannot start the cluster of " + url, e);
    }
  }

  @Override
  public void destroy() {
    // The Oort and the Seti are those the bayeux holds.
    EXoContinuationBayeux bayeux = (EXoContinuationBayeux) getBayeux();
    Seti seti = bayeux == null ? null : bayeux.getSeti();
    Oort oort = bayeux == null ? null : bayeux.getOort();
    try {
      if (seti != null) {
        seti.stop();
      }
      if (oort != null) {
        oort.stop();
      }
    } catch (Exception e) {
      LOG.warning("Cannot stop the cluster: " + e);
    }
    super.destroy();
  }

  /**
   * @return true when the node is clustered and its secret is one of its own
   */
  public static boolean isOortTrusted(boolean clustered, String secret) {
    return clustered && OortSecretResolver.isOwnSecret(secret);
  }

  /**
   * Sets on the bayeux the Oort of the node and the trust of the cluster, from the secret the Oort holds.
   *
   * @return the trust set
   */
  public static boolean applyOortTrust(EXoContinuationBayeux bayeux, Oort oort, boolean clustered) {
    boolean trusted = oort != null && isOortTrusted(clustered, oort.getSecret());
    bayeux.setOort(oort);
    bayeux.setOortTrusted(trusted);
    return trusted;
  }

  /**
   * @return the value as it may be logged: a secret's is masked
   */
  public static String loggedValue(String name, String value) {
    if (value != null && name.toLowerCase(Locale.ROOT).contains("secret")) {
      return "******";
    }
    return value;
  }

}
