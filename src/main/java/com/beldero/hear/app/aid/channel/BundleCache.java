/*
 * Two-level store of bundles, indexed first by one of the keys given to the constructor and then
 * by an int name. Only constructor keys get buckets, so a put for any other key is dropped and a
 * get returns null. clearAll empties every bucket but keeps it. The first reset empties and drops
 * everything, after which puts do nothing and gets return null.
 */
package com.beldero.hear.app.aid.channel;

import android.os.Bundle;
import android.util.SparseArray;

import com.beldero.hear.lib.codec.Resettable;

class BundleCache implements Resettable {
    private boolean disposed;
    private SparseArray<SparseArray<Bundle>> cache;
    private int[] keys;

    BundleCache(int... keys)
    {
        // The array is kept by reference; a duplicate key maps to one bucket, because the later
        // put replaces the earlier empty one.
        this.keys = keys;
        cache = new SparseArray<>();

        for ( int key : this.keys )
        {
            cache.put(key, new SparseArray<Bundle>());
        }
    }

    private void clearKey(int key)
    {
        SparseArray<Bundle> array = getBucket(key);
        if ( null == array ) return;

        array.clear();
    }

    private SparseArray<Bundle> getBucket(int key)
    {
        SparseArray<SparseArray<Bundle>> box = cache;

        return (null == box ? null : box.get(key));
    }

    Bundle getBundle(int key, int name)
    {
        SparseArray<Bundle> array = getBucket(key);

        return (null == array ? null : array.get(name));
    }


    void clearAll()
    {
        if ( null == cache ) return;
        if ( null == keys ) return;

        for ( int key : keys )
        {
            clearKey(key);
        }
    }

    void putBundle(int key, int name, Bundle bundle)
    {
        SparseArray<Bundle> array = getBucket(key);

        if ( null == array ) return;

        // A second put under the same key and name replaces the earlier bundle.
        array.put(name, bundle);
    }

    @Override
    public void reset() {
        // Only the first reset does any work; later calls return at once.
        if ( disposed ) return;

        disposed = true;

        clearAll();

        if ( null != cache )
        {
            cache.clear();
        }

        cache = null;
        keys = null;
    }
}
