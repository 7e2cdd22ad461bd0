/*
 * Single-method callback through which a finished ad hands over its Reward.
 */
package reward;

import androidx.annotation.NonNull;

/**
 * Receives the reward of a full-screen ad the user watched to the end.
 */
public interface RewardCallback {
    void onReward(@NonNull Reward rewardItem);
}
