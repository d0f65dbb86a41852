/*
 * Stand-in for the AppLovin MAX SDK's error, handed to a listener when a load fails.
 */
package com.applovin.mediation;

public class MaxError {
}
