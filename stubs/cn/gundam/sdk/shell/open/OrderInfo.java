// Stand-in for the game-channel SDK, not the real one: see README.md.
package cn.gundam.sdk.shell.open;

/** The order that a pay answer is about. */
public class OrderInfo {
    private final String cpOrderId;
    private final String amount;

    public OrderInfo(String cpOrderId, String amount) {
        this.cpOrderId = cpOrderId;
        this.amount = amount;
    }
}
