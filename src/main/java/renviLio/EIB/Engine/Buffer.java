/*
 * Wraps a Hashtable as a keyed store; the engine uses one instance to park orders and another to
 * hold server handlers, each under a hex-string key.
 */
package renviLio.EIB.Engine;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

public class Buffer<K, V> {
	private Map<K, V> buffer = null;

	public Buffer() {
		// Hashtable synchronizes each call and rejects null keys and values, so put, get and take
		// throw on null.
		buffer = new Hashtable<K, V>();
	}

	public V get(K key) {
		return buffer.get(key);
	}
	
	public V take(K key) {
		return buffer.remove(key);
	}
	
	public void remove(K key)
	{
		buffer.remove(key);
	}

	public void put(K key, V value) {
		buffer.put(key, value);
	}
	
	public void clear() {
		buffer.clear();
	}
	
	public Collection<V> values() {
		return buffer.values();
	}

}
