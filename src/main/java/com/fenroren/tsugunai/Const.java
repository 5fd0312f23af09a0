/*
 * Holds the sponsor tier names shared across the app.
 */
package com.fenroren.tsugunai;

public class Const {
    // Sponsor credit keys by tier, tier 1 first.
    public static final String[] Tiers = {"bronze", "silver", "gold", "platinum"};
}
