/*
 * Sparse, growable array from non-negative int indexes to objects, where a null slot means no
 * entry. findNext and the read-only iterator both visit non-null slots in ascending index order.
 * get returns null beyond the current length instead of failing.
 */
package com.m7.wide.appserver;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class IntLineMap {
    private static final int INITIAL_SIZE = 50;
    private Object mArray[] = new Object[INITIAL_SIZE];
    
    public Iterator iterator() {
        return new Iterator() {
            // Starting from -1 makes the first search begin at slot 0.
            int index = findNext(-1);
            
            public void remove() {
                throw new IllegalStateException();
            }
            
            public boolean hasNext() {
                return (index != -1);
            }
            public Object next() {
                if (index == -1) {
                    throw new NoSuchElementException();
                }
                
                Object obj = mArray[index];
                index = findNext(index);
                return obj;
            }    
        };
    }
    
    /**
     * Returns the first non-null index greater than pos, or -1 when there is none.
     */
    public int findNext(int pos) {
        int len = mArray.length;
        for (int i = pos + 1; i < len; i++) {
            if (null != mArray[i]) {
                return i;
            }
        }
        return -1;
    }
    
    public Object get(int i) {
        assert i >= 0;
        if (i < mArray.length) {
            return mArray[i];
        } else {
            return null;
        }
    }
    
    public void put(int i, Object obj) {
        ensureSize(i);
        // Storing null clears the slot; the array never shrinks.
        mArray[i] = obj;
    }
    
    public void ensureSize(int i) {
        if (i < mArray.length) {
            return;
        }
        
        // Grows to 10 past the index or by INITIAL_SIZE, whichever is larger: from length 50,
        // index 60 gives 100 and index 120 gives 130.
        int newSize = Math.max(i+10, INITIAL_SIZE + mArray.length);
        Object[] temp = new Object[newSize];
        System.arraycopy(mArray, 0, temp, 0, mArray.length);
        mArray = temp;
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        
        for (int i = 0, len = mArray.length; i < len; i++) {
            if (null != mArray[i]) {
                sb.append(i).append(" -> ").append(mArray[i]).append("\n");
            }
        }
        return sb.toString();
    }
}
