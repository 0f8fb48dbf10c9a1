package app.adapter;

import app.core.ui.AppController;

import b.j.a.e_2;
import b.j.a.j;
import b.j.a.q;

public class MainPagerAdapter extends q {

    public MainPagerAdapter(j fm) {
        super(fm);
    }

    @Override
    public int a() {
        return AppController.getInstance().selectedTab;
    }

    @Override
    public e_2 a(int i) {
        return AppController.getInstance().tabs[i];
    }

    /**
     * Returns -1 for every object, whatever super.a returned.
     */
    @Override
    public int a(Object object) {
        super.a(object);
        return -1;
    }
}
