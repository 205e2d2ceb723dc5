/*
 * Stand-in for the connector host's schema object: the properties of a configuration class, by
 * name, with their schema types.
 */
package com.ixsadex.apollo.pipeline.schema;

import java.util.LinkedHashMap;
import java.util.Map;

public class ObjectType {
  private final Map<String, String> properties = new LinkedHashMap<>();

  public Map<String, String> getProperties() {
    return properties;
  }
}
