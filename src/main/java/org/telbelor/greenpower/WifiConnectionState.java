/*
 * Three outcomes of a wifi check: not connected, or connected with weak or strong signal.
 */
package org.telbelor.greenpower;

enum WifiConnectionState { CONNECTED_LOW_SIGNAL, CONNECTED_HIGH_SIGNAL, NOT_CONNECTED };
