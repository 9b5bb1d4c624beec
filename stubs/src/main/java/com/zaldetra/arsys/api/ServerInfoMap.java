/*
 * Stand-in for the AR server Java API's ServerInfoMap: server information values by id.
 */
package com.zaldetra.arsys.api;

import java.util.HashMap;

public class ServerInfoMap extends HashMap<Integer, Value> {
}
