/*
 * Turns a pager position into a page fragment in two steps. First it shifts the position according
 * to AdvancedVerSetActivity.pageLimit, so that shorter pagers skip some page types. Then it maps
 * the shifted value to a fragment class, and types 2 to 5 receive that value as the "Mode"
 * argument.
 */
package ui.hidemode.fragment;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.util.AppInstallUtil;

import ws.cysano.im.ui.others.advancedversion.AdvancedVerSetActivity;

public class FragmentFactory {

    public static Fragment createFragment(Context context, int position) {

        // map the page position to a fragment type for the current page count
        switch (AdvancedVerSetActivity.pageLimit) {
            case 3:
                if (position > 0)
                    position = position + 3;
                break;
            case 4:
                if (AppInstallUtil.isVaultPackage(context)) {
                    if (position > 1)
                        position = position + 2;
                } else {
                    if (position > 0)
                        position = position + 3;
                }

                break;
            case 6:
                if (position > 0)
                    position = position + 1;
                break;
            default:
                break;
        }

        Fragment fragment = null;

        Bundle bundle = null;
        switch (position) {
            case 0:
                fragment = new LockScreenSettingsFragment();
                break;
            case 1:
                fragment = new AdvancedDisguiseFragment();
                break;
            case 2:
            case 3:
                bundle = new Bundle();
                fragment = new TelviVexFragment();
                // The mode stored is the remapped type, 2 or 3, which TelviVexFragment reads in
                // onCreate.
                bundle.putInt("Mode", position);
                fragment.setArguments(bundle);
                break;
            case 4:
            case 5:
                bundle = new Bundle();
                fragment = new HideModeFragment();
                bundle.putInt("Mode", position);
                fragment.setArguments(bundle);
                break;
            case 6:
                fragment = new StickerDownloadFragment();
                break;
            default:
                break;
        }

        // The result is null for any type outside 0 to 6.
        return fragment;
    }
}
