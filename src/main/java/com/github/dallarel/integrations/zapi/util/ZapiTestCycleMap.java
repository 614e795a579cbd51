package com.github.dallarel.integrations.zapi.util;

import com.github.dallarel.integrations.zapi.models.ZapiTestCycle;

import java.util.HashMap;
import java.util.Map;

public class ZapiTestCycleMap extends HashMap<String, ZapiTestCycle> {

  private static final long serialVersionUID = 7038480356210214150L;

  /**
   * Return the key of the first test cycle whose name contains the given name, ignoring case
   * @param testCycleName part of the test cycle name to look for
   * @return the matching key, or null if no test cycle name contains it
   */
  public String getCycleContainingName(String testCycleName) {
    // HashMap iteration order is unspecified, so when several cycle names match, which key comes
    // back is not predictable.
    for (Map.Entry<String, ZapiTestCycle> entry : this.entrySet()) {
      // An empty search string matches every cycle.
      if (entry.getValue().getName().toLowerCase().contains(testCycleName.toLowerCase())) {
        return entry.getKey();
      }
    }
    return null;
  }
}
