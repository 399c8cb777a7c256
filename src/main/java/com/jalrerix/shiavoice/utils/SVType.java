/*
 * Holds one list entry's text, image and page fields, tagged by type as a category, tape or file.
 * The image getters turn null into an empty string, putDescription copies the descriptive fields
 * into an Intent's extras, and toString joins the four titles into the text that SVAdapter's
 * filter searches.
 */
package com.jalrerix.shiavoice.utils;

import android.content.Intent;

public class SVType {

    /**
     * Kind codes compared against type; the adapter treats only SV_FILE differently.
     */
    public static int SV_CATEGORY = 0;
    public static int SV_TAPE = 1;
    public static int SV_FILE = 2;

    public int type = SV_TAPE; // SV_CATEGORY, SV_TAPE, SV_FILE
    public String file, category, image, title, title2, title3, title4, tape_image, page;

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return title2;
    }

    public String getImageURL() {
        if(image == null || image.length() == 0) {
            return "";
        } else {
            return image;
        }
    }

    public String getTapeImageURL() {
        if(tape_image == null || tape_image.length() == 0) {
            return "";
        } else {
            return tape_image;
        }
    }

    /**
     * Puts the track's description, all but the file, under the keys that the player's
     * receivers read back.
     */
    public Intent putDescription(Intent intent) {
        intent.putExtra("title", title);
        intent.putExtra("title2", title2);
        intent.putExtra("title3", title3);
        intent.putExtra("page", page);
        intent.putExtra("image", image);
        intent.putExtra("category", category);
        intent.putExtra("tape_image", tape_image);
        return intent;
    }

    @Override
    public String toString() {
        // Each non-null title is added after a space, so the result starts with a space, or is
        // empty when all four titles are null.
        String allText = "";
        if (title != null) allText = allText.concat(" ").concat(title);
        if (title2 != null) allText = allText.concat(" ").concat(title2);
        if (title3 != null) allText = allText.concat(" ").concat(title3);
        if (title4 != null) allText = allText.concat(" ").concat(title4);
        return allText;
    }

}
