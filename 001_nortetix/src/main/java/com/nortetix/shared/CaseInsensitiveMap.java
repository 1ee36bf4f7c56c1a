package com.nortetix.shared;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Create a mapping that can be queried without regard to the capitalization of the keys. When the key names are
 * requested they will be returned in their original form.
 */
public class CaseInsensitiveMap<V> implements Map<String, V>, Serializable, Cloneable {

  private static final long serialVersionUID = 1L;

  private static final Logger log = Logger.getLogger(CaseInsensitiveMap.class.getName());

  /**
   * Both maps are keyed by the lowercased key, and every mutation updates both so that they keep
   * the same key set. This one maps to the last spelling that was put.
   */
  private final Map<String, V> lower;

  protected Map<String, V> getLower() {
    return lower;
  }

  protected Map<String, String> getOriginalKeyNameByLowercaseName() {
    return originalKeyNameByLowercaseName;
  }

  private final Map<String, String> originalKeyNameByLowercaseName;

  public CaseInsensitiveMap( CaseInsensitiveMap<V> map ) {
    // Both maps are copied, so the copy has its own keys, but the value objects are shared.
    lower = new HashMap<String, V>( map.getLower() );
    originalKeyNameByLowercaseName = new HashMap<String, String>( map.getOriginalKeyNameByLowercaseName() );
  }

  public CaseInsensitiveMap() {
    originalKeyNameByLowercaseName = new HashMap();
    lower = new HashMap();
  }

  public CaseInsensitiveMap( final int size ) {
    originalKeyNameByLowercaseName = new HashMap<String, String>( size );
    lower = new HashMap<String, V>();
  }

  private String toLowerCase( final Object key ) {
    if ( key == null ) return null;
    // Any key is matched by its toString(), lowercased in the default locale. A null key stays
    // null, which HashMap accepts.
    return key.toString().toLowerCase();
  }

  public int size() {
    return lower.size();
  }

  public boolean isEmpty() {
    return lower.isEmpty();
  }

  public boolean containsKey( final Object key ) {
    return lower.containsKey( toLowerCase( key ) );
  }

  public boolean containsValue( final Object value ) {
    return lower.containsValue( value );
  }

  public V get( final Object key ) {
    return lower.get( toLowerCase( key ) );
  }

  /**
   * If there is no entry in the map for the specified key (case insensitive) then return the default value provided.
   */
  public V get( final Object key, final V defaultValue ) {
    V result = lower.get( toLowerCase( key ) );
    return result == null ? defaultValue : result;
  }

  public V put( final String key, final V value ) {
    final String lowerKey = toLowerCase( key );
    // Putting the same key in a new capitalization replaces the stored spelling with the newest
    // one.
    originalKeyNameByLowercaseName.put( lowerKey, key );
    return lower.put( lowerKey, value );
  }

  public V remove( final Object key ) {
    final String lowerKey = toLowerCase( key );
    originalKeyNameByLowercaseName.remove( lowerKey );
    return lower.remove( lowerKey );
  }

  public V removeOrDefault( final Object key, final V defaultValue ) {
    // A key that is absent and a key stored with a null value both return defaultValue.
    V result = remove( key );
    return result == null ? defaultValue : result;
  }

  public void clear() {
    originalKeyNameByLowercaseName.clear();
    lower.clear();
  }

  /**
   * @return the keys in their original capitalization
   */
  public Set<String> keySet() {
    // This is a new set, so changing it does not change the map.
    return new HashSet<String>( originalKeyNameByLowercaseName.values() );
  }

  public Collection<V> values() {
    return lower.values();
  }

  public void putAll( final Map<? extends String,? extends V> otherMap ) {
    for ( Entry< ? extends String, ? extends V> eachEntry : otherMap.entrySet() ) {
      put( eachEntry.getKey(), eachEntry.getValue() );
    }
  }

  @Override
  public Set<Map.Entry<String, V>> entrySet() {
    // Each entry is a fresh wrapper. Its key spelling is looked up at call time.
    final Set<Map.Entry<String,V>> result = new HashSet<Map.Entry<String, V>>( size() );
    for ( final Entry< String, V > eachLowerEntry : lower.entrySet() ) {
      result.add( new CaseInsensitiveEntry( eachLowerEntry ) );
    }
    return result;
  }

  // Entry view that reports the original key name and writes values back through the map
  private class CaseInsensitiveEntry implements Map.Entry<String,V> {

    private final Map.Entry<String, V> lowerEntry;

    public CaseInsensitiveEntry( final Entry<String, V> lowerEntry ) {
      this.lowerEntry = lowerEntry;
    }

    public String getKey() {
      return originalKeyNameByLowercaseName.get( lowerEntry.getKey() );
    }

    public V getValue() {
      return lowerEntry.getValue();
    }

    public V setValue( final V value ) {
      // Writing through put keeps both maps in step and returns the previous value.
      return put( getKey(), value );
    }
  }

  /**
   * Creates a case insensitive map holding a copy of all entries of the given map.
   */
  public static <V> CaseInsensitiveMap<V> of( Map<String,V> otherMap ) {
    // If otherMap has keys that differ only in case, they collapse into one entry, and its
    // iteration order decides which value and spelling remain.
    CaseInsensitiveMap<V> result = new CaseInsensitiveMap<V>( otherMap.size() );
    result.putAll( otherMap );
    return result;
  }
}
