/*
 * Stand-in for the AppLovin MAX SDK's reward, handed to a rewarded ad's listener when the user
 * earned it.
 */
package com.applovin.mediation;

public class MaxReward {
}
