package com.raldetix.client.android.http;

import com.raldetix.client.android.yiyouhui.http.KeyValue;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Parallel arrays where only slots 0..length-1 are live. Insertion order is kept, and duplicate
 * and null keys are allowed. Lookups scan from the end, so the last match wins.
 */
public class SimpleHeader implements Header {
	protected String[] keys;
	protected String[] values;
	protected int length;
	
	public SimpleHeader(){
		grow();
	}
	
	/**
	 * Adds one additional header to the set of headers.
	 */
	@Override
	public synchronized void add(String key, String value){
		// Ensures slot keys[length] exists before writing to it.
		grow();
		keys[length]= key;
		values[length]= value;
		length++;
	}

	/**
	 * Finds a header with the specified name, and returns its value. If the key 
	 * is null, the value of the last header with a null key is returned.
	 * The name lookup is case-insensitive. 
	 * If more than one header with the specified name is present, 
	 * the last one is found.
	 * @return The header value, or null if no header with the specified name found.
	 */
	@Override
	public synchronized String findValue(String key){
		 // A null key can only match null keys, compared by identity.
		 if(key == null){
			 for(int i = length; --i >= 0;)
				 if(keys[i] == null)
					 return values[i];
			 return null;
		 }else{
			for(int i = length; --i >= 0;){
				if(key.equalsIgnoreCase(keys[i]))
					return values[i];
			}
			return null;
		 }
	}

	/**Returns the number of headers stored in this header set. 
	 * A return value of zero indicates an empty header set.
	 * @return the number of headers in this header set.
	 */
	@Override
	public int size(){
		return length;
	}

	
	/**
	 * Gets the key for the specified index.
	 * @param index an index.
	 * @return the key for the specified index, or null if the index is out of range.
	 */
	@Override
	public synchronized String getKey(int index){
		return index < 0 || index >= length ? null: keys[index];
	}
	
	/**
	 * Looks up a header by name and return its index, or -1 if not found. 
	 * If more than one header with the specified name is present, 
	 * the last one is found.
	 * The name lookup is case-insensitive.
	 * @param key a header key
	 * @return the index of a header, or -1 if not found.
	 */
	@Override
	public synchronized int getKey(String key){
		// The identity test lets getKey(null) find the last entry with a null key.
		for(int i = length;--i >= 0;)
			if(keys[i] == key || (key != null && key.equalsIgnoreCase(keys[i])))
				return i;
		return -1;
	}

	/**
	 * Gets the value for the specified index.
	 * @param index an index.
	 * @return the value for the specified index.
	 */
	@Override
	public synchronized String getValue(int index){
		return index < 0 || index >= length ? null : values[index];	
	}
	
	/** Increases the pair arrays that hold headers. */
	protected void grow(){
		grow(4);
	}
	
	/**
	 * Increases the pair arrays that hold headers when they are full.
	 * @param incr how many additional headers the new arrays shall support.
	 */
	protected synchronized void grow(int incr){
		// Reallocates only when full. Capacity rises by incr each time, e.g. 4, 8, 12. Only the
		// live entries are copied.
		if(keys == null || length >= keys.length){
			String[] newKeys= new String[length + incr];
			String[] newValues= new String[length + incr];
			
			if(keys != null){
				System.arraycopy(keys, 0, newKeys, 0,
						length < keys.length ? length : keys.length);
			}
			if(values != null){
				System.arraycopy(values, 0, newValues, 0, 
						length < values.length ? length : values.length);
			}
			this.keys= newKeys;
			this.values= newValues;
		}
	}
	
	/**
	 * Removes any headers with the  specified name.
	 * @param key a header name. null will clear and
	 * 		  compact all headers with a null key. 
	 */
	@Override
	public synchronized void remove(String key){
		if(key == null){
			for(int i = 0; i < length; i++){
				// The while re-examines slot i after each shift, so adjacent matching entries are
				// all removed.
				while(keys[i] == null && i < length){
					for(int j= i; j < length - 1; j++){
						keys[j]= keys[j + 1];
						values[j]= values[j + 1];
					}
					length--;
				}
			}	
			return;
		}
	
		for(int i = 0; i < length; i++) {
			while(key.equalsIgnoreCase(keys[i]) && i < length){
				for(int j= i; j < length - 1; j++){
					keys[j]= keys[j + 1];
					values[j]= values[j + 1];
				}
				length--;
			}
		}
	}
	
	/**
	 * Clears this header set.
     * This implementation sets size() to 0, drops the current arrays
     * and allocates new empty ones.
	 */
	@Override
	public synchronized void reset(){
		// Leaves a fresh, empty pair of arrays with room for 4.
		keys= null;
		values= null;
		length= 0;
		grow();
	}
	
	/**
	 * Sets the value pair at the specified index. If any header previously occupied this index, 
	 * it is discarded. 
	 * If a header with this name already exists, then both headers (the existing and the header
	 * to be set) will end up in the set. 
	 * If the specified index is after the last header, then the pair will be added, just like
	 * add() would have done it.
	 * If the index is negative, it will be ignored.
	 * @param index an index.
	 * @param key a header key.
	 * @param value a header value.
	 */
	@Override
	public synchronized void set(int index, String key, String value){
		// An index past the end appends at position length, not at index. For example, with length
		// 2, set(5, k, v) lands at 2.
		grow();
		if(index >= 0){
			if(index >= length){
				add(key, value);
			}else{
				keys[index]= key;
				values[index]= value;
			}
		}
	}
	
	/**
	 * Replaces the value of the last header with the given key
	 * (case-insensitive), or adds a new pair if there is none.
	 * @param key a header key
	 * @param value a header value
	 */
	@Override
	public synchronized void set(String key, String value){
		// key must not be null here, because equalsIgnoreCase is called on it.
		for(int i = length; --i >= 0;){
			if(key.equalsIgnoreCase(keys[i])){
				values[i] = value;
				return;
			}
		}
		add(key, value);
	}
	
	/**
	 * Adds a header pair if the key does not exist in the header set yet.
	 */
	@Override
	public synchronized void setIfNotSet(String key, String value) {
		// An existing header whose value is null counts as unset, so a second pair is added.
		String oValue= findValue(key);
		if(oValue == null){
			add(key, value);
		}	
	}

	/**
	 * @return an iterator over all headers, used to iterate this header set.
	 */
	@Override
	public Iterator<KeyValue> headersIterator() {
		return new HeaderKeyValueIterator(this);
	}
	
	@Override
	public synchronized String toString(){
		String ret= super.toString() + length + " pairs: ";
		for(int i = 0; i < keys.length && i < length; i++)
			ret+= "{" + keys[i] + ": " + values[i] + "}";
		return ret;
	}
	
	/**
	 * next copies an entry while holding the header's lock. Entries are read by the current index,
	 * so changes to the set made during iteration appear in later calls.
	 */
	class HeaderKeyValueIterator implements Iterator<KeyValue>{
		//thread-safety provided by synchronized block on header

		Object lock;
		
		volatile int index = 0;
		volatile int last = -1;
		public HeaderKeyValueIterator(Object lock){
			this.lock= lock;
		}
		
		@Override
		public boolean hasNext() {
			return index != SimpleHeader.this.size();
		}

		
		@Override
		public KeyValue next() {
			KeyValue header;
			synchronized (lock) {
				if (hasNext() == false) {
					throw new NoSuchElementException("No more elements");
				}
				header= new KeyValue(keys[index], values[index]);
				last= index++;
			}
			return header;
		}
		
		@Override
		public void remove() {
			throw new UnsupportedOperationException("remove not allowed");
		}
	};
}
