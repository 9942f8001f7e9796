/*
 * Stand-in for androidx.viewbinding (no registry serves it): the interface that generated
 * bindings such as ActivityMainBinding implement, with only the member they call.
 */
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
  @NonNull
  View getRoot();
}
