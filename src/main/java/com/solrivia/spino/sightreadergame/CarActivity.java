/*
 * Reuses MainActivity unchanged; ArcadeDisplayPlugin reports car mode from this type.
 */
package com.solrivia.spino.sightreadergame;

public class CarActivity extends MainActivity {}
