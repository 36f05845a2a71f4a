package com.dallelor.janoslib.datastructures;

import java.util.LinkedList;

/**
 * A first in, first out queue of objects.
 */
public class Queue
{
	/**
	 * Every access goes through a synchronized method, so this queue's monitor guards the list.
	 */
	private final LinkedList<Object> items = new LinkedList<Object>();

	/**
	 * Null items are accepted, but dequeue and peek then cannot tell them apart from an empty
	 * queue.
	 */
	public synchronized void enqueue(Object item)
	{
		items.addLast(item);
	}

	/**
	 * Removes and returns the oldest item, or null when the queue is empty.
	 */
	public synchronized Object dequeue()
	{
		return items.isEmpty() ? null : items.removeFirst();
	}

	/**
	 * Returns the oldest item without removing it, or null when the queue is empty.
	 */
	public synchronized Object peek()
	{
		return items.peekFirst();
	}

	public synchronized boolean isEmpty()
	{
		return items.isEmpty();
	}

	public synchronized int size()
	{
		return items.size();
	}
}
