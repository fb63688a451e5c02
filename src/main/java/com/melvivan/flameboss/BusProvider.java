/*
 * Hands out one shared Otto event bus, created once when the class loads.
 */
package com.melvivan.flameboss;

import com.squareup.otto.Bus;

public class BusProvider {
    private static final Bus BUS = new Bus();

    public static Bus getInstance() {
        return BUS;
    }
}
