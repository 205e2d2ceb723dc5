/*
 * Stand-in for the connector host's schema builder: one property per field of the class and its
 * superclasses, typed from the field's Java type.
 */
package com.ixsadex.apollo.pipeline.schema;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SchemaGenerator {

  public static ObjectType processObject(Class<?> type) {
    List<Class<?>> hierarchy = new ArrayList<>();
    for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
      hierarchy.add(0, c);
    }
    ObjectType objectType = new ObjectType();
    for (Class<?> c : hierarchy) {
      for (Field field : c.getDeclaredFields()) {
        if (!Modifier.isStatic(field.getModifiers())) {
          objectType.getProperties().put(field.getName(), schemaType(field.getType()));
        }
      }
    }
    return objectType;
  }

  private static String schemaType(Class<?> type) {
    if (type == String.class || type.isEnum()) {
      return "string";
    }
    if (type == boolean.class || type == Boolean.class) {
      return "boolean";
    }
    if (type == int.class || type == long.class || type == Integer.class || type == Long.class) {
      return "integer";
    }
    if (type == double.class || type == float.class || Number.class.isAssignableFrom(type)) {
      return "number";
    }
    if (type.isArray() || Collection.class.isAssignableFrom(type)) {
      return "array";
    }
    return "object";
  }
}
