/*
 * Carries a reward's type and amount as two immutable public fields.
 */
package reward;

/**
 * A reward earned from a full-screen ad: its type and amount, as the ad reports them.
 */
public class Reward {
    public final String type;
    public final int amount;

    public Reward(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }
}
