/*
 * Holds the BGEskin flag that FbNetwork reads to pick servers and pages.
 */
package com.melvivan.flameboss;

public class FbUI {
    static boolean BGEskin = true;
}
