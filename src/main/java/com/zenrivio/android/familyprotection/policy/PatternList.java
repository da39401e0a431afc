package com.zenrivio.android.familyprotection.policy;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the allowed and blocked pattern lists from the policy. Constructor defaults are always
 * re-added to the allowed list and never to the blocked list.
 */
class PatternList 
{   
    // copy-on-write lists so iterating them does not block updates
    final CopyOnWriteArrayList allowedList = new CopyOnWriteArrayList();
    final CopyOnWriteArrayList blockedList = new CopyOnWriteArrayList();
    
    /**
     * Plain list, written only in the constructor, so it needs no copy-on-write protection.
     */
    final ArrayList defaultEntries = new ArrayList();  
    
    /**
     * A null or empty varargs array leaves no defaults.
     */
    public PatternList(String ... defaults) {
        if (defaults != null && defaults.length > 0) {
            for (String s : defaults) {
                defaultEntries.add(s);
            }
        }
    }
    
    public ListIterator allowedIterator() {
        return allowedList.listIterator();
    }
    
    /**
     * Null keeps the current list, while an empty list resets it to the defaults alone. Clear and
     * each addAll are separate writes, so an iterator may briefly see an empty or partial list.
     */
    public void setAllowed(final ArrayList entries) {        
        if (entries != null) {
            // reset the allowed list
            allowedList.clear();
            // add the default allowed entries
            allowedList.addAll(defaultEntries);
            // add the entries from the policy settings
            allowedList.addAll(entries);
        }        
    }
    
    public ListIterator blockedIterator() {
        return blockedList.listIterator();
    }    
    
    /**
     * Null keeps the current list; an empty list clears it.
     */
    public void setBlocked(final ArrayList entries) {
        if (entries != null) {
            // reset the blocked list
            blockedList.clear();
            // add the entries from the policy settings
            blockedList.addAll(entries);
        }        
    }    
}
