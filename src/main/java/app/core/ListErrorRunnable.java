/*
 * When run, shows an "Unable to get list" snackbar on the given Subscribe screen, anchored to its
 * recycler view.
 */
package app.core;

import wyse.cis.visi.Subscribe;

public class ListErrorRunnable implements Runnable {
    public final Subscribe subscribe;

    @Override
    public void run() {
        subscribe.showSnackbar("Unable to get list", subscribe.recyclerView);
    }

    public ListErrorRunnable(Subscribe subscribe){
        this.subscribe = subscribe;
    }
}
