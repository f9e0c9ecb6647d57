package com.norvinor.sdk.http;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks keys of in-flight POSTs to drop duplicate submissions. The list is touched from the
 * caller thread and from worker threads, so each method holds the lock.
 */
public class PendingRequests {
  public static PendingRequests instance = null;

  private List<String> urls = new ArrayList<>();

  public static synchronized PendingRequests getInstance() {
    if (instance == null) {
      instance = new PendingRequests();
    }
    return instance;
  }

  public PendingRequests() {
  }
  /**
   * This matches by substring, so a bare URL removes an entry stored as url+data. Only the last
   * match is removed per call.
   */
  public synchronized void remove(String url) {
    if (urls == null) {
      urls = new ArrayList<>();
    }
    int index = -1;
    int len = urls.size();
    for (int i = 0; i < len; i++) {
      if (urls.get(i).contains(url)) {
        index = i;
      }
    }
    if (index > -1) {
      urls.remove(index);
    }
  }

  /**
   * This tests exact equality, unlike remove.
   */
  public synchronized boolean contains(String url) {
    if (urls == null) {
      urls = new ArrayList<>();
      return false;
    }

    if (urls.contains(url)) {
      return true;
    }

    return false;
  }

  public synchronized void add(String url) {
    if (urls == null) {
      urls = new ArrayList<>();
    }
    urls.add(url);
  }
}
