/*
 * Subclass in this package that SplashActivity installs as Globals.apezProvider.
 */
package com.prirovia.msom333oracleheartwisdom;

public class CustomAPEZProvider extends com.prirovia.mindsetengine.CustomAPEZProvider {

}
