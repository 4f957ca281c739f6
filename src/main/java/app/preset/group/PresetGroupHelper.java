/*
 * Keeps which of three preset groups are marked as a bit mask in the "PresetGroupSet" int
 * preference: 0x1 for group one, 0x2 for group two and 0x4 for group three. loadPresetGroups
 * decodes the mask, and markPresetGroup sets one bit in it.
 */
package app.preset.group;

import android.content.Context;

import app.telvivex.db.PreferenceStore;

public class PresetGroupHelper {
    public static class PresetGroupState {
        public boolean groupOne;
        public boolean groupTwo;
        public boolean groupThree;
    }

    public static PresetGroupState loadPresetGroups(Context context) {
        PresetGroupState result = new PresetGroupState();

        if (null == context) {
            // Without a context, all three groups read as unmarked.
            return result;
        }

        int presetGroups = PreferenceStore.getInt2("PresetGroupSet", context);

        result.groupOne = (presetGroups & 0x1) == 0x1;
        result.groupTwo = (presetGroups & 0x2) == 0x2;
        result.groupThree = (presetGroups & 0x4) == 0x4;

        return result;
    }

    // sets the bit of the given group (1 to 3) in the stored flags
    public static void markPresetGroup(Context context, int whichGroup) {
        if (null == context) {
            return;
        }

        // Reading the stored value first keeps the other groups' bits, so a stored 0x1 becomes 0x5
        // when group 3 is marked. Bits are only ever set here, and marking a group that is already
        // marked stores the same value.
        int state = PreferenceStore.getInt2("PresetGroupSet", context);

        switch (whichGroup) {
            case 1:
                state |= 0x1;
                break;

            case 2:
                state |= 0x2;
                break;

            case 3:
                state |= 0x4;
                break;

            default:
                // Any other group number returns without writing.
                return;
        }

        PreferenceStore.putInt2("PresetGroupSet", state, context);
    }
}
