/*
 * Process-wide singleton cache with three independent maps: keyed by DataCashKeys, by runtime
 * Class and by String. Each map is created on first use and set back to null by removeAllData.
 * Every read and write locks the instance. The getters cast to the caller's type without checks,
 * so a wrong expected type fails at the call site.
 */
package com.quavonex.videocalllivechat.Utils;

import com.quavonex.videocalllivechat.Others.DataCashKeys;

import java.util.HashMap;

public class DataCash {
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile DataCash instance;

    private HashMap<String, Object> stringMap;
    private HashMap<Class<?>, Object> classMap;
    private HashMap<DataCashKeys, Object> dataCashKeyMap;

    public static DataCash getInstance() {
        if(instance == null) {
            synchronized (DataCash.class) {
                if(instance == null) {
                    instance = new DataCash();
                }
            }
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataCashKeys dataCashKeys) {
        synchronized (this) {
            if(dataCashKeyMap == null) dataCashKeyMap = new HashMap<>();
            return (T) dataCashKeyMap.get(dataCashKeys);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Class klass) {
        synchronized (this) {
            if(classMap == null) classMap = new HashMap<>();
            return (T)classMap.get(klass);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String id) {
        synchronized (this) {
            if(stringMap == null) stringMap = new HashMap<>();
            return (T)stringMap.get(id);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getAndRemove(DataCashKeys dataCashKeys) {
        synchronized (this) {
            if(dataCashKeyMap != null){
                T value = (T)dataCashKeyMap.get(dataCashKeys);
                if(value != null){
                    dataCashKeyMap.remove(dataCashKeys);
                }
                return value;
            }else {
                dataCashKeyMap = new HashMap<>();
                return null;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getAndRemove(Class klass) {
        synchronized (this) {
            if(classMap != null){
                T value = (T)classMap.get(klass);
                if(value != null){
                    classMap.remove(klass);
                }
                return value;
            }else {
                classMap = new HashMap<>();
                return null;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getAndRemove(String id) {
        synchronized (this) {
            if(stringMap != null){
                T value = (T)stringMap.get(id);
                if(value != null){
                    stringMap.remove(id);
                }
                return value;
            }else {
                stringMap = new HashMap<>();
                return null;
            }
        }
    }

    /**
     * Uses containsKey, so a key stored with a null value counts as inserted, while get returns
     * null for it just as for a missing key.
     */
    public boolean isDataInserted(DataCashKeys dataCashKeys) {
        synchronized (this) {
            if(dataCashKeyMap != null){
                return dataCashKeyMap.containsKey(dataCashKeys);
            }else {
                return false;
            }
        }
    }

    public boolean isDataInserted(Class klass) {
        synchronized (this) {
            if(classMap != null){
                return classMap.containsKey(klass);
            }else {
                return false;
            }
        }
    }

    public boolean isDataInserted(String id) {
        synchronized (this) {
            if(stringMap != null){
                return stringMap.containsKey(id);
            }else {
                return false;
            }
        }
    }

    public <T> void put(DataCashKeys dataCashKeys, T obj) {
        synchronized (this) {
            if(dataCashKeyMap == null) dataCashKeyMap = new HashMap<>();
            dataCashKeyMap.put(dataCashKeys, obj);
        }
    }

    /**
     * Keyed by the object's runtime class: an ArrayList is stored under ArrayList.class, so
     * get(List.class) returns null. A null obj throws NullPointerException at getClass.
     */
    public <T> void put(T obj) {
        synchronized (this) {
            if(classMap == null) classMap = new HashMap<>();
            classMap.put(obj.getClass(), obj);
        }
    }

    public <T> void put(String id, T obj) {
        synchronized (this) {
            if(stringMap == null) stringMap = new HashMap<>();
            stringMap.put(id, obj);
        }
    }

    public void remove(DataCashKeys dataCashKeys) {
        synchronized (this) {
            if(dataCashKeyMap != null){
                if(dataCashKeyMap.containsKey(dataCashKeys)){
                    dataCashKeyMap.remove(dataCashKeys);
                }
            }
        }
    }

    public void remove(Class klass) {
        synchronized (this) {
            if(classMap != null){
                if(classMap.containsKey(klass)){
                    classMap.remove(klass);
                }
            }
        }
    }

    public void remove(String id) {
        synchronized (this) {
            if(stringMap != null){
                if(stringMap.containsKey(id)){
                    stringMap.remove(id);
                }
            }
        }
    }

    /**
     * Drops all three maps; the next put or get creates an empty map again.
     */
    public void removeAllData() {
        synchronized (this) {
            stringMap = null;
            classMap = null;
            dataCashKeyMap = null;
        }
    }
}
