/*
 * Callback interface that receives an Order together with an IServerHandler.
 */
package renviLio.EIB.Engine;

public interface IOrderHandler {

    public void handleOrder(Order order, IServerHandler serverHandler);

}
