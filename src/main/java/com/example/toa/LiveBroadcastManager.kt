package com.example.toa

/**
 * This is the same log tag the listener classes spell out literally.
 */
private const val TAG = "LiveBroadcastManager"
