/*
 * Stand-in for the AppLovin MAX SDK's reward, handed to a rewarded ad's listener when the user
 * earned it.
 */
package com.applovin.mediation;

public class MaxReward {
    private final String label;
    private final int amount;

    public MaxReward(String label, int amount) {
        this.label = label;
        this.amount = amount;
    }

    @Override
    public String toString() {
        return amount + " " + label;
    }
}
