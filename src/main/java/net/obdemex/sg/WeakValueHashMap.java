/*
 * Holds each value behind a WeakReference in a HashMap, so a value reachable only through this map
 * can be collected and its entry then dropped. Get, size, isEmpty and keySet purge cleared entries
 * first, so they report only live values.
 */
package net.obdemex.sg;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map class that contains weak reference values. This means that entries in this
 * map can be removed if they are only held by this map.
 */
public class WeakValueHashMap<K,V> implements Map<K, V>
{
  private final Map<K, WeakReference<V>> map = new HashMap<K, WeakReference<V>>();

  @Override
  public void clear()
  {
    map.clear();
  }

  @Override
  public boolean containsKey( Object key )
  {
    // A key whose value was collected, or was put as null, counts as absent.
    return get( key ) != null;
  }

  @Override
  public boolean containsValue( Object value )
  {
    throw new UnsupportedOperationException( "Not supported in WeakValueHashMap" );
  }

  @Override
  public Set<Entry<K, V>> entrySet()
  {
    throw new UnsupportedOperationException( "Not supported in WeakValueHashMap" );
  }

  @Override
  public V get( Object key )
  {
    cleanRefs();
    return getRefObject( key );
  }

  @Override
  public boolean isEmpty()
  {
    cleanRefs();
    return map.isEmpty();
  }

  @Override
  public Set<K> keySet()
  {
    cleanRefs();
    // Keys are purged just before returning, but a later collection can leave keys whose values
    // are gone.
    return map.keySet();
  }

  @Override
  public V put( K key, V value )
  {
    // Reads through get so the prior live value is returned and stale entries are purged first.
    V old = get( key );
    map.put( key, new WeakReference<V>( value ) );
    return old;
  }

  @Override
  public void putAll( Map<? extends K, ? extends V> values )
  {
    throw new UnsupportedOperationException( "Not supported in WeakValueHashMap" );
  }

  @Override
  public V remove( Object key )
  {
    V old = get( key );
    map.remove( key );
    return old;
  }
  
  @Override
  public int size()
  {
    cleanRefs();
    return map.size();
  }

  @Override
  public Collection<V> values()
  {
    throw new UnsupportedOperationException( "Not supported in WeakValueHashMap" );
  }
  
  private void cleanRefs()
  {
    CollectionsExt.removeAll( map.entrySet(), new CollectionsExt.Predicate<Entry<K, WeakReference<V>>>()
    {
      @Override
      public boolean matches( Entry<K, WeakReference<V>> value )
      {
        // Never null itself, because put always wraps the value, even null, in a new reference.
        return value.getValue().get() == null;
      }
    } );
  }
  
  private V getRefObject( Object key )
  {
    WeakReference<V> wr = map.get( key );
    return wr != null ? wr.get() : null;
  }

}
