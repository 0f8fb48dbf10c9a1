/*
 * Pager adapter whose page count and fragments both come from the shared AppUtils instance: there
 * are tabCount pages, and page i is tabs[i]. For that reason tabs must hold at least tabCount
 * entries.
 */
package app.adapter;

import app.core.ui.AppUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return AppUtils.getInstance().tabCount;
    }

    @Override
    public Fragment getItem(int i) {
        return AppUtils.getInstance().tabs[i];
    }

    /**
     * Returns POSITION_UNCHANGED for every object, whatever super.getItemPosition returned.
     */
    @Override
    public int getItemPosition(Object object) {
        super.getItemPosition(object);
        return POSITION_UNCHANGED;
    }
}
