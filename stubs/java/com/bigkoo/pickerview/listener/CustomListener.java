// Stand-in for the date picker dialog's custom-layout callback (the picker library is served by no registry).
package com.bigkoo.pickerview.listener;

import android.view.View;

/** Given the app's own layout, inflated at the top of the picker, to wire up its buttons. */
public interface CustomListener {
    void customLayout(View v);
}
