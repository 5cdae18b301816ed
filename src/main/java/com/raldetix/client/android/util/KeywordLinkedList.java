/*
 * Through put, holds at most the three newest strings, removing the oldest first.
 */
package com.raldetix.client.android.util;

import java.util.LinkedList;

public class KeywordLinkedList extends LinkedList<String> {
	public void put(String item) {
		if (size() > 2) {
			removeFirst();
		}
		add(item);
	}
}
