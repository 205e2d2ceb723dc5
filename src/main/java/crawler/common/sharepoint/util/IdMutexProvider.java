package crawler.common.sharepoint.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives one lock object per id, the same for equal ids.
 */
public class IdMutexProvider {
  private final ConcurrentHashMap<String, Mutex> mutexes = new ConcurrentHashMap<>();

  public Mutex getMutex(String id) {
    return mutexes.computeIfAbsent(id, k -> new Mutex());
  }

  public static class Mutex {
  }
}
