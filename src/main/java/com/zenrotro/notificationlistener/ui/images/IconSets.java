package com.zenrotro.notificationlistener.ui.images;

import com.zenrotro.notificationlistener.R;

/**
 * Built-in icon packs as drawable resource ids: 0 is the material pack, 1 the legacy pack. Each
 * array keeps the order and length of its name array (image_names_material, image_names_legacy).
 */
public class IconSets {

    private static final Integer[] MATERIAL = {
            R.drawable.material_box,
            R.drawable.material_circle,
            R.drawable.material_dot,
            R.drawable.material_square,
            R.drawable.material_triangle
    };

    // Legacy drawable names start with "legacy": before Lollipop only those are looked up by name.
    private static final Integer[] LEGACY = {
            R.drawable.legacy_circle,
            R.drawable.legacy_dot,
            R.drawable.legacy_square,
            R.drawable.legacy_triangle
    };

    public static Integer[] getIcons(int pack) {
        return (pack == 0 ? MATERIAL : LEGACY).clone();
    }
}
