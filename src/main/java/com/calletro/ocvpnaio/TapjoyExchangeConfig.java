package com.calletro.ocvpnaio;

/**
 * One way to exchange points for VIP days, from the config's "exchangeConfigs".
 */
public class TapjoyExchangeConfig {

    int exchangeType;
    int points;
    int days;
}
