/*
 * Stand-in for the vendor union SDK's configuration holder (com.vivo.unionsdk.open), which no
 * registry serves. ApplicationVivo only creates it; no member of it is read here.
 */
package com.vivo.unionsdk.open;

public class VivoConfigInfo {
}
