/*
 * Contact entry with a number, a display name and an optional photo URI, ordered
 * case-insensitively by name; a null name falls back to the number.
 */
package com.dallavan.callrecorder.model;

import com.dallavan.callrecorder.storage.AppUtils;

public class SortableContact implements Comparable<SortableContact> {
    public String name;
    public String number;
    public String photoUri;
    public int sortKey;
    public boolean selected = false;

    public SortableContact(String tel, String name) {
        super();
        this.number = tel;
        if (name == null)
            this.name = tel;
        else
            this.name = name;
        // sortKey is computed once here from AppUtils.getNumberKey with 5 and is not updated if
        // number changes later.
        sortKey = AppUtils.getNumberKey(number, 5);
    }

    public SortableContact(String tel, String name, String photoUri) {
        super();
        this.number = tel;
        if (name == null)
            this.name = tel;
        else
            this.name = name;
        this.photoUri = photoUri;
        sortKey = AppUtils.getNumberKey(number, 5);
    }

    @Override
    public int compareTo(SortableContact another) {
        return compareByName(another);
    }

    /**
     * Lowercases both names and compares them with String.compareTo, so "anna" sorts before "Bob"
     * and "ANNA" ties with "anna" at 0.
     */
    public int compareByName(SortableContact o) {
        String itemName = name.toLowerCase();
        String aname = o.name.toLowerCase();
        int result = itemName.compareTo(aname);
        if (result != 0)
            return result;
        else {
            return 0;
        }
    }
}
