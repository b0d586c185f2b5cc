// Small stand-in for ActiveAndroid's entity cache, written for this project: one Java object per
// class and row id, so a row loaded twice is the same object.
package com.activeandroid;

import java.util.HashMap;
import java.util.Map;

final class Cache {
    private static final Map<String, Model> sEntities = new HashMap<>();

    private Cache() {
    }

    private static String key(Class<?> type, long id) {
        return type.getName() + "@" + id;
    }

    static synchronized Model get(Class<?> type, long id) {
        return sEntities.get(key(type, id));
    }

    static synchronized void add(Model entity) {
        sEntities.put(key(entity.getClass(), entity.getId()), entity);
    }

    static synchronized void remove(Class<?> type, long id) {
        sEntities.remove(key(type, id));
    }

    static synchronized void clear() {
        sEntities.clear();
    }
}
