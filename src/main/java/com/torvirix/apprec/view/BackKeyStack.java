/*
 * Keeps a last-in, first-out stack of back-key callbacks that can be pushed, popped, peeked by
 * action id, or removed by action id.
 */
package com.torvirix.apprec.view;

import java.util.Iterator;
import java.util.LinkedList;

public class BackKeyStack {
	public interface Runnable {
		public boolean run();
	}

	public interface Callback {
		public int getActionId();

		public boolean go();
	}

	private LinkedList<Callback> mStack;

	public BackKeyStack() {
		mStack = new LinkedList<Callback>();
	}

	public void push(Callback callback) {
		mStack.addLast(callback);
	}

	/**
	 * Removes only the oldest callback with a matching id, and the loop stops right after that
	 * removal so the iterator is never advanced again.
	 */
	public void remove(int actionId) {
		Iterator<Callback> itr = mStack.iterator();
		while (itr.hasNext()) {
			Callback c = itr.next();
			if (c.getActionId() == actionId) {
				mStack.remove(c);
				break;
			}
		}
	}

	// returns the most recently pushed callback, or null if the stack is empty
	public Callback pop() {
		return (mStack.isEmpty() ? null : mStack.removeLast());
	}

	/**
	 * Returns 0 for an empty stack, which looks the same as a top callback whose id is 0.
	 */
	public int getTopActionId() {
		return (mStack.isEmpty() ? 0 : mStack.peekLast().getActionId());
	}

	public int size() {
		return (mStack.size());
	}
}
