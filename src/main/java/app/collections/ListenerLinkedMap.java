/*
 * Keeps key-value entries in insertion order as a doubly linked chain with linear key lookup, and
 * keeps its iterators usable when entries are removed mid-traversal. Each iterator handed out is
 * registered in a weak-keyed listener map. remove calls every registered listener with the node
 * before unlinking it, so iterators can step past that node using its still-intact links. Entries
 * are only ever appended at the tail.
 */
package app.collections;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class ListenerLinkedMap<K, V> implements Iterable<Map.Entry<K, V>>
{
	LinkedEntry<K, V> head;
	private LinkedEntry<K, V> tail;

	/**
	 * Only the keys matter here. Every iterator created is added, including those made inside
	 * equals, hashCode and toString.
	 */
	private WeakHashMap<NodeRemovalListener<K, V>, Boolean> listeners =
			new WeakHashMap<NodeRemovalListener<K, V>, Boolean>();

	private int count = 0;
	
	public Map.Entry<K, V> getFirst()
	{
		return head;
	}
	
	protected LinkedEntry<K, V> findNode(K key)
	{
		// Linear scan from head that returns the first node whose key equals the argument, or null
		// when none does.
		var node = head;

		while (node != null && !node.key.equals(key))
			node = node.next;

		return node;
	}
	
	public ForwardIterator forwardIterator()
	{
		var iterator = new ForwardIterator();
		listeners.put(iterator, false);
		return iterator;
	}

	public Map.Entry<K, V> getLast()
	{
		return tail;
	}
	
	public Iterator<Map.Entry<K, V>> descendingIterator()
	{
		var iterator = new DescendingIterator<K, V>(tail, head);
		listeners.put(iterator, false);
		return iterator;
	}
	
	protected LinkedEntry<K, V> appendNode(K key, V value)
	{
		var node = new LinkedEntry<K, V>(key, value);
		// No duplicate check happens here; putIfAbsent looks the key up first, which keeps keys
		// added through it unique.
		count++;

		if (tail == null)
		{
			head = node;
		}
		else
		{
			tail.next = node;
			node.prev = tail;
		}

		tail = node;
		return node;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		
		if (!(o instanceof ListenerLinkedMap<?, ?>))
			return false;
		
		// Comparison is order-sensitive: maps holding the same entries in a different insertion
		// order are unequal, since entries are matched pairwise.
		var other = (ListenerLinkedMap<K, V>) o;
		
		if (size() != other.size())
			return false;
		
		var thisIterator = iterator();
		var thatIterator = other.iterator();
		
		while (thisIterator.hasNext() && thatIterator.hasNext())
		{
			var entry = thisIterator.next();
			var otherEntry = thatIterator.next();
			
			if (entry == null && otherEntry != null || entry != null && !entry.equals(otherEntry))
				return false;
		}
		
		return !(thisIterator.hasNext() || thatIterator.hasNext());
	}
	
	public V putIfAbsent(K key, V value)
	{
		var node = findNode(key);

		if (node != null)
			return node.value;

		appendNode(key, value);
		return null;
	}

	public V remove(K key) 
	{
		var node = findNode(key);

		if (node == null)
			return null;
		
		// Listeners run before unlinking, so the node's prev and next are still valid while
		// iterators reposition around it.
		count--;

		if (!listeners.isEmpty())
		{
			for (NodeRemovalListener<K, V> listener : listeners.keySet())
			{
				listener.onNodeRemoved(node);
			}
		}
		
		var prev = node.prev;
		var next = node.next;
		
		if (prev != null)
			prev.next = next;
		else
			head = next;
		
		if (node.next != null)
			node.next.prev = prev;
		else
			tail = prev;
		
		node.next = null;
		node.prev = null;
		
		return node.value;
	}
	
	@Override
	public int hashCode()
	{
		var hashCode = 0;
		
		// Sums key-XOR-value hashes, so the result ignores order and equal maps give the same sum.
		for (var entry : this)
			hashCode += entry.hashCode();
		
		return hashCode;
	}

	@Override
	public Iterator<Map.Entry<K, V>> iterator()
	{
		AscendingIterator<K, V> iterator = new AscendingIterator<>(head, tail);
		listeners.put(iterator, false);
		return iterator;
	}

	public int size()
	{
		return count;
	}

	@Override
	public String toString()
	{
		var builder = new StringBuilder();

		builder.append("[");
		final Iterator<Map.Entry<K, V>> iterator = iterator();

		while (iterator.hasNext())
		{
			builder.append(iterator.next().toString());
			
			if (iterator.hasNext())
				builder.append(", ");
		}

		builder.append("]");
		return builder.toString();
	}

	interface NodeRemovalListener<K, V>
	{
		void onNodeRemoved(LinkedEntry<K, V> node);
	}

	/**
	 * Entry that is also the list node; setValue always throws, so a value changes only by
	 * removing the entry and adding it again.
	 */
	static class LinkedEntry<K, V> implements Map.Entry<K, V>
	{
		LinkedEntry<K, V> prev;
		LinkedEntry<K, V> next;
		
		final K key;
		final V value;
		
		LinkedEntry(K key, V value)
		{
			this.key = key;
			this.value = value;
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (o == this)
				return true;
			
			if (!(o instanceof LinkedEntry<?, ?>))
				return false;
			
			var entry = (LinkedEntry<K, V>) o;
			return key.equals(entry.key) && value.equals(entry.value);
		}
		
		@Override
		public K getKey()
		{
			return key;
		}

		@Override
		public V getValue()
		{
			return value;
		}
		
		@Override
		public int hashCode()
		{
			return key.hashCode() ^ value.hashCode();
		}

		@Override
		public V setValue(V object)
		{
			throw new UnsupportedOperationException("An entry modification is not supported");
		}

		@Override
		public String toString()
		{
			return key + "=" + value;
		}
	}

	/**
	 * retreat follows next links, so traversal runs from head toward tail; advance goes back one
	 * node and is used only to pull end back when end itself is removed.
	 */
	static class AscendingIterator<K, V> extends LinkedIterator<K, V>
	{
		AscendingIterator(LinkedEntry<K, V> nextNode, LinkedEntry<K, V> end)
		{
			super(nextNode, end);
		}

		@Override
		LinkedEntry<K, V> advance(LinkedEntry<K, V> node)
		{
			return node.prev;
		}

		@Override
		LinkedEntry<K, V> retreat(LinkedEntry<K, V> node)
		{
			return node.next;
		}
	}
	
	private static class DescendingIterator<K, V> extends LinkedIterator<K, V>
	{
		DescendingIterator(LinkedEntry<K, V> nextNode, LinkedEntry<K, V> end)
		{
			super(nextNode, end);
		}

		@Override
		LinkedEntry<K, V> advance(LinkedEntry<K, V> node)
		{
			return node.next;
		}

		@Override
		LinkedEntry<K, V> retreat(LinkedEntry<K, V> node)
		{
			return node.prev;
		}
	}

	/**
	 * nextNode is the entry the next call to next() returns, and end is the last entry to return.
	 * Once nextNode is null, next() returns null instead of throwing.
	 */
	private static abstract class LinkedIterator<K, V> implements Iterator<Map.Entry<K, V>>,
			NodeRemovalListener<K, V>
	{
		LinkedEntry<K, V> end;
		LinkedEntry<K, V> nextNode;
		
		LinkedIterator(LinkedEntry<K, V> nextNode, LinkedEntry<K, V> end)
		{
			this.end = end;
			this.nextNode = nextNode;
		}
		
		abstract LinkedEntry<K, V> advance(LinkedEntry<K, V> node);
		abstract LinkedEntry<K, V> retreat(LinkedEntry<K, V> node);

		private LinkedEntry<K, V> computeNext()
		{
			var node = nextNode;

			// For entries A,B iterated ascending from A to B, next() returns A and computeNext
			// gives B. next() then returns B, computeNext sees B == end and gives null, and
			// hasNext turns false.
			if (node != end && end != null)
				return retreat(node);

			return null;
		}

		@Override
		public void onNodeRemoved(LinkedEntry<K, V> node)
		{
			// Removing the one entry that is both pending and last ends iteration; the checks
			// below then match nothing.
			if (end == node && node == nextNode)
			{
				nextNode = null;
				end = null;
			}

			if (end == node)
				end = advance(end);

			// Runs before the map unlinks the node, so retreat still reaches the removed node's
			// successor.
			if (nextNode == node)
				nextNode = computeNext();
		}

		@Override
		public Map.Entry<K, V> next()
		{
			var node = nextNode;
			nextNode = computeNext();
			return node;
		}
		
		@Override
		public boolean hasNext()
		{
			return nextNode != null;
		}

		
	}
	
	/**
	 * Tracks the last returned node instead of a pending one, and reads head only on the first
	 * next(), so entries appended after creation are still visited.
	 */
	private class ForwardIterator implements Iterator<Map.Entry<K, V>>,
			NodeRemovalListener<K, V>
	{
		private boolean atStart = true;
		private LinkedEntry<K, V> current;
		
		@Override
		public void onNodeRemoved(LinkedEntry<K, V> node)
		{
			if (node == current)
				atStart = (current = current.prev) == null;
		}

		@Override
		public Map.Entry<K, V> next()
		{
			LinkedEntry<K, V> next;
			
			if (atStart)
			{
				atStart = false;
				next = head;
			}
			else
			{
				next = current != null ? current.next : null;
			}
			
			current = next;
			return current;
		}

		@Override
		public boolean hasNext()
		{
			if (atStart)
				return head != null;

			return current != null && current.next != null;
		}
	}
}
