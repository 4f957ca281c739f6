package app.ui.callback;

import ws.cysano.im.service.IJucoreServiceCallback;

/**
 * What the core service holds of the client: it hands over the service callback that incoming
 * events are passed to, and asks for the listeners to be set up again.
 */
public interface CoreServiceListener {

    void register(IJucoreServiceCallback serviceCallback);

    void unregister();
}
