/*
 * Holds the display name and the https start address, which is also the retry fallback.
 */
package com.velsato.portal;

final class PortalConfig {
    static final String NAME = "新加坡彩";
    static final String START = "https://go.portal.example/lottery/1";
}
