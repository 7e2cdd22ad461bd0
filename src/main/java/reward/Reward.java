package reward;

/**
 * A reward earned from a full-screen ad: its type and amount, as the ad reports them.
 */
public class Reward {
    private final String type;
    private final int amount;

    public Reward(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }
}
