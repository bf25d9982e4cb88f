// Stand-in for the LoopView wheel widget's selection callback, which no registry serves.
package com.weigan.loopview;

/** Told the index of the item a wheel settled on after a drag. */
public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
