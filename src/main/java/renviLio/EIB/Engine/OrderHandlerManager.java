/*
 * Registry of order handlers keyed by string. It holds one request handler under "req" and
 * response handlers under "res-" plus the operation, so "auth" becomes "res-auth". Registering
 * again replaces the entry, and an unregistered lookup returns null.
 */
package renviLio.EIB.Engine;

import java.util.HashMap;
import java.util.Map;

public class OrderHandlerManager {

    private Map<String, IOrderHandler> storage = new HashMap<String, IOrderHandler>();

    public void registerRequestOrderHandler(IOrderHandler orderHandler) {
        storage.put("req", orderHandler);
    }

    public void registerResponseOrderHandler(String operation, IOrderHandler iOrderHandler) {
        storage.put("res-" + operation, iOrderHandler);
    }

    public IOrderHandler getRequestOrderHandler() {
        return storage.get("req");
    }

    public IOrderHandler getResponseOrderHandler(String operation) {
        return storage.get("res-" + operation);
    }

}
